// Stand-in for Minecraft's ClientboundContainerSetSlotPacket (host, not rebuilt): only what this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

/** Sets one slot of a container on the client (container -1, slot -1: the carried stack). */
public record ClientboundContainerSetSlotPacket(int containerId, int stateId, int slot, ItemStack item) implements Packet {
}
