/*
 * Carries one yes/no answer about an aster core upgrade from the client to the server. The codec
 * writes and reads a single boolean. On arrival the handler passes that flag, with the sending
 * player, to AnvilHandler.handleUpgradeConfirm, which decides what the answer applies to.
 */
package com.velrovel.network;

import com.velrovel.handler.AnvilHandler;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class AsterCoreConfirmResponsePacket implements CustomPacketPayload {

    /**
     * The identifier names this payload on the wire, so client and server must register the same
     * type for the packet to be matched.
     */
    public static final Type<AsterCoreConfirmResponsePacket> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("solsrelicsystem", "aster_core_confirm_response"));

    public static final StreamCodec<RegistryFriendlyByteBuf, AsterCoreConfirmResponsePacket> STREAM_CODEC = NetworkCodecUtil
            .codec(AsterCoreConfirmResponsePacket::decode, AsterCoreConfirmResponsePacket::encode);

    private final boolean confirmed;

    public AsterCoreConfirmResponsePacket(boolean confirmed) { this.confirmed = confirmed; }

    public boolean isConfirmed() { return confirmed; }

    private static void encode(RegistryFriendlyByteBuf buf, AsterCoreConfirmResponsePacket pkt) {
        buf.writeBoolean(pkt.confirmed);
    }

    private static AsterCoreConfirmResponsePacket decode(RegistryFriendlyByteBuf buf) {
        return new AsterCoreConfirmResponsePacket(buf.readBoolean());
    }

    public static void handle(AsterCoreConfirmResponsePacket pkt, IPayloadContext context) {
        // Only a server-side player can be acted on. Any other context player makes the packet a
        // silent no-op.
        if (!(context.player() instanceof ServerPlayer serverPlayer)) return;
        AnvilHandler.handleUpgradeConfirm(serverPlayer, pkt.confirmed);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
