/*
 * Carries the player's yes-or-no answer to a Resonance Ascension preview from client to server as
 * a single boolean. On receipt it hands that answer, together with the sending player, to
 * ResonanceAscensionManager.handleConfirm.
 */
package com.velrovel.network;

import com.velrovel.handler.ResonanceAscensionManager;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client -> Server packet to confirm or cancel Resonance Ascension.
 */
public class ResonanceAscensionConfirmPacket implements CustomPacketPayload {
    /**
     * The namespace and path form this payload's wire identifier, and both sides must use the same
     * pair.
     */
    public static final Type<ResonanceAscensionConfirmPacket> TYPE = new Type<>(Identifier.fromNamespaceAndPath("solsrelicsystem", "resonance_ascension_confirm"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ResonanceAscensionConfirmPacket> STREAM_CODEC = NetworkCodecUtil.codec(ResonanceAscensionConfirmPacket::decode, ResonanceAscensionConfirmPacket::encode);
    
    private final boolean confirmed;
    
    public ResonanceAscensionConfirmPacket(boolean confirmed) {
        this.confirmed = confirmed;
    }
    
    public boolean isConfirmed() {
        return confirmed;
    }
    
    /**
     * The whole payload is one boolean byte, so encode and decode stay symmetric by writing and
     * reading exactly that byte.
     */
    private static void encode(RegistryFriendlyByteBuf buf, ResonanceAscensionConfirmPacket pkt) {
        buf.writeBoolean(pkt.confirmed);
    }
    
    private static ResonanceAscensionConfirmPacket decode(RegistryFriendlyByteBuf buf) {
        return new ResonanceAscensionConfirmPacket(buf.readBoolean());
    }
    
    public static void handle(ResonanceAscensionConfirmPacket pkt, IPayloadContext context) {
        // Only a ServerPlayer sender is acted on, and any other context player is ignored without
        // a reply. Both true and false are forwarded, so the manager also handles cancellation.
        if (context.player() instanceof ServerPlayer player) {
            ResonanceAscensionManager.handleConfirm(player, pkt.confirmed);
        }
    }
    
    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
