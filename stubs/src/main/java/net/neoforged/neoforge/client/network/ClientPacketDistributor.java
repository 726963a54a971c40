// Stand-in for NeoForge's ClientPacketDistributor (host, not rebuilt): client -> server sending, in one process.
package net.neoforged.neoforge.client.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

public class ClientPacketDistributor {
    private record Sent(CustomPacketPayload payload, LocalPlayer sender) {
    }

    private static final List<Sent> QUEUE = new ArrayList<>();

    /**
     * Queues the payload on the connection, as the game does: the server handles it later, so the
     * sender's own code after this call runs first. flush() delivers it.
     */
    public static void sendToServer(CustomPacketPayload payload) {
        QUEUE.add(new Sent(payload, Minecraft.getInstance().player));
    }

    /**
     * The server handles what was sent, in order (Minecraft.renderFrame calls this first): encodes,
     * decodes and runs the server handler with the local player's ServerPlayer (see
     * PacketDistributor). A payload whose sender is no longer this client's player is dropped.
     */
    public static void flush() {
        while (!QUEUE.isEmpty()) {
            Sent sent = QUEUE.remove(0);
            if (sent.sender() != null && sent.sender() == Minecraft.getInstance().player) {
                PacketDistributor.deliverToServer(sent.payload());
            }
        }
    }
}
