/*
 * Sends the player's choice of whether to keep a new dust reroll result to the server as one
 * boolean. The handler passes keepNew and the sending ServerPlayer to
 * DustRerollManager.handleChoice. Packets whose context player is not a server player are ignored.
 */
package com.velrovel.network;

import com.velrovel.core.DustRerollManager;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class DustRerollChoicePacket implements CustomPacketPayload {

    public static final Type<DustRerollChoicePacket> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("solsrelicsystem", "dust_reroll_choice"));

    public static final StreamCodec<RegistryFriendlyByteBuf, DustRerollChoicePacket> STREAM_CODEC = NetworkCodecUtil
            .codec(DustRerollChoicePacket::decode, DustRerollChoicePacket::encode);

    /**
     * The whole payload, encoded as one byte by writeBoolean.
     */
    private final boolean keepNew;

    public DustRerollChoicePacket(boolean keepNew) { this.keepNew = keepNew; }

    public boolean isKeepNew() { return keepNew; }

    private static void encode(RegistryFriendlyByteBuf buf, DustRerollChoicePacket pkt) {
        buf.writeBoolean(pkt.keepNew);
    }

    private static DustRerollChoicePacket decode(RegistryFriendlyByteBuf buf) {
        return new DustRerollChoicePacket(buf.readBoolean());
    }

    public static void handle(DustRerollChoicePacket pkt, IPayloadContext context) {
        // Dropped silently unless the sender is a ServerPlayer, so client-side contexts never
        // reach the manager.
        if (!(context.player() instanceof ServerPlayer serverPlayer)) return;
        DustRerollManager.handleChoice(serverPlayer, pkt.keepNew);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
