// Stand-in for Minecraft's ClientboundSetHeldSlotPacket (host, not rebuilt): only what this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** Tells the client which hotbar slot is selected. */
public record ClientboundSetHeldSlotPacket(int slot) implements Packet {
}
