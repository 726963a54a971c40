// Stand-in for Minecraft's ServerGamePacketListenerImpl (host, not rebuilt): a player's connection.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;

/** Vanilla packets are accepted and dropped (no client renders them here); mod payloads go through PacketDistributor. */
public class ServerGamePacketListenerImpl {
    public void send(Packet packet) {
    }
}
