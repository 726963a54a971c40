// Stand-in for Minecraft's ServerGamePacketListenerImpl (host, not rebuilt): a player's connection.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.Packet;

/** Vanilla packets are kept (readable), not delivered; mod payloads go through PacketDistributor. */
public class ServerGamePacketListenerImpl {
    private final List<Packet> sent = new ArrayList<>();

    public void send(Packet packet) {
        sent.add(packet);
    }

    public List<Packet> getSentPackets() {
        return sent;
    }
}
