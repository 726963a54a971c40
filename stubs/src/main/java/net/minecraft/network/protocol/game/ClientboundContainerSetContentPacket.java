// Stand-in for Minecraft's ClientboundContainerSetContentPacket (host, not rebuilt): only what this mod calls.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

/** Sets every slot of a container and the carried stack on the client. */
public record ClientboundContainerSetContentPacket(int containerId, int stateId, List<ItemStack> items, ItemStack carried)
        implements Packet {
}
