/*
 * Carries a player's answer to a recycle confirmation to the server, where handle passes it
 * straight to RelicCommands.handleRecycleConfirm. The body is a single boolean, so encode and
 * decode are one write and one read.
 */
package com.velrovel.network;

import com.velrovel.command.RelicCommands;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class RecycleConfirmResponsePacket implements CustomPacketPayload {
    public static final Type<RecycleConfirmResponsePacket> TYPE = new Type<>(Identifier.fromNamespaceAndPath("solsrelicsystem", "recycle_confirm_response"));
    public static final StreamCodec<RegistryFriendlyByteBuf, RecycleConfirmResponsePacket> STREAM_CODEC = NetworkCodecUtil.codec(
            RecycleConfirmResponsePacket::decode,
            RecycleConfirmResponsePacket::encode
    );

    /**
     * Forwarded unchanged as the second argument of handleRecycleConfirm.
     */
    private final boolean confirmed;

    public RecycleConfirmResponsePacket(boolean confirmed) {
        this.confirmed = confirmed;
    }

    private static void encode(RegistryFriendlyByteBuf buf, RecycleConfirmResponsePacket pkt) {
        buf.writeBoolean(pkt.confirmed);
    }

    private static RecycleConfirmResponsePacket decode(RegistryFriendlyByteBuf buf) {
        return new RecycleConfirmResponsePacket(buf.readBoolean());
    }

    public static void handle(RecycleConfirmResponsePacket pkt, IPayloadContext context) {
        // Acts only when the sender is a server player, so a copy arriving on a client does
        // nothing.
        if (context.player() instanceof ServerPlayer player) {
            RelicCommands.handleRecycleConfirm(player, pkt.confirmed);
        }
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
