/*
 * Carries the outcome of a Resonance Ascension from server to client: a success flag, the item
 * name, source and target rarity labels with colors, the core level and a message. The client
 * passes the decoded packet to ResonanceAscensionOverlay.showResult. Encode and decode use one
 * fixed field order with no tags, so the two must change together.
 */
package com.velrovel.network;

import com.velrovel.client.ResonanceAscensionOverlay;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server -> Client packet carrying the result of a Resonance Ascension.
 */
public class ResonanceAscensionResultPacket implements CustomPacketPayload {
    public static final Type<ResonanceAscensionResultPacket> TYPE = new Type<>(Identifier.fromNamespaceAndPath("solsrelicsystem", "resonance_ascension_result"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ResonanceAscensionResultPacket> STREAM_CODEC = NetworkCodecUtil.codec(ResonanceAscensionResultPacket::decode, ResonanceAscensionResultPacket::encode);
    
    private final boolean success;
    private final Component itemName;
    private final String sourceRarityName;
    private final int sourceRarityColor;
    private final String targetRarityName;
    private final int targetRarityColor;
    private final int coreLevel;
    /**
     * Sent with a 256-character limit, unlike the 32-character limit on the rarity names.
     */
    private final String message;
    
    public ResonanceAscensionResultPacket(boolean success, Component itemName,
            String sourceRarityName, int sourceRarityColor,
            String targetRarityName, int targetRarityColor,
            int coreLevel, String message) {
        this.success = success;
        this.itemName = itemName;
        this.sourceRarityName = sourceRarityName;
        this.sourceRarityColor = sourceRarityColor;
        this.targetRarityName = targetRarityName;
        this.targetRarityColor = targetRarityColor;
        this.coreLevel = coreLevel;
        this.message = message;
    }
    
    public boolean isSuccess() { return success; }
    /**
     * Returns only the plain text of the name component.
     */
    public String getItemName() { return itemName.getString(); }
    public String getSourceRarityName() { return sourceRarityName; }
    public int getSourceRarityColor() { return sourceRarityColor; }
    public String getTargetRarityName() { return targetRarityName; }
    public int getTargetRarityColor() { return targetRarityColor; }
    public int getCoreLevel() { return coreLevel; }
    public String getMessage() { return message; }
    
    /**
     * The success flag leads the wire layout, followed by the name, the source pair, the target
     * pair, the core level and the message. Within each pair the rarity name comes before its
     * color.
     */
    private static void encode(RegistryFriendlyByteBuf buf, ResonanceAscensionResultPacket pkt) {
        buf.writeBoolean(pkt.success);
        ComponentSerialization.STREAM_CODEC.encode(buf, pkt.itemName);
        buf.writeUtf(pkt.sourceRarityName, 32);
        buf.writeInt(pkt.sourceRarityColor);
        buf.writeUtf(pkt.targetRarityName, 32);
        buf.writeInt(pkt.targetRarityColor);
        buf.writeInt(pkt.coreLevel);
        // A message longer than 256 characters makes writeUtf throw, and the packet fails to
        // encode.
        buf.writeUtf(pkt.message, 256);
    }
    
    private static ResonanceAscensionResultPacket decode(RegistryFriendlyByteBuf buf) {
        // Relies on Java's left-to-right argument evaluation: each read below takes the next field
        // in exactly the order encode wrote it.
        return new ResonanceAscensionResultPacket(
                buf.readBoolean(),
                ComponentSerialization.STREAM_CODEC.decode(buf),
                buf.readUtf(32), buf.readInt(),
                buf.readUtf(32), buf.readInt(),
                buf.readInt(),
                buf.readUtf(256));
    }
    
    public static void handle(ResonanceAscensionResultPacket pkt, IPayloadContext context) {
        // The nested ClientAccess class is touched only on the client, so the overlay class does
        // not load on a dedicated server.
        if (FMLEnvironment.getDist() == Dist.CLIENT) {
            ClientAccess.handle(pkt);
        }
    }
    
    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
    
    private static final class ClientAccess {
        private static void handle(ResonanceAscensionResultPacket pkt) {
            ResonanceAscensionOverlay.showResult(pkt);
        }
    }
}
