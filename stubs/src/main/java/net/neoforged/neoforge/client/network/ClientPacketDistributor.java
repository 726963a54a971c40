// Stand-in for NeoForge's ClientPacketDistributor (host, not rebuilt): client -> server sending, in one process.
package net.neoforged.neoforge.client.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

public class ClientPacketDistributor {
    /** Encodes, decodes and runs the server handler with the local player's ServerPlayer (see PacketDistributor). */
    public static void sendToServer(CustomPacketPayload payload) {
        PacketDistributor.deliverToServer(payload);
    }
}
