// Stand-in for Minecraft's Packet (host, not rebuilt): marker for what ServerGamePacketListenerImpl.send accepts.
package net.minecraft.network.protocol;

public interface Packet {
}
