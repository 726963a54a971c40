/*
 * Carries from server to client everything the Resonance Ascension confirmation overlay displays:
 * the item's name, source and target rarity labels with their colors, the current, max and core
 * levels, and two lists of stat snapshots, one for before and one for after. The codec writes the
 * fixed fields first, then writes each list as a VarInt count followed by its entries, and decode
 * reads them back in the same order. On the client, handle routes the decoded packet through a
 * nested class to ResonanceAscensionOverlay.showConfirmation.
 */
package com.velrovel.network;

import com.velrovel.client.ResonanceAscensionOverlay;

import java.util.ArrayList;
import java.util.List;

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
 * Server -> Client packet carrying all data needed for the Resonance Ascension confirmation overlay.
 */
public class ResonanceAscensionPreviewPacket implements CustomPacketPayload {
    public static final Type<ResonanceAscensionPreviewPacket> TYPE = new Type<>(Identifier.fromNamespaceAndPath("solsrelicsystem", "resonance_ascension_preview"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ResonanceAscensionPreviewPacket> STREAM_CODEC = NetworkCodecUtil.codec(ResonanceAscensionPreviewPacket::decode, ResonanceAscensionPreviewPacket::encode);
    
    private final Component itemName;
    private final String sourceRarityName;
    private final int sourceRarityColor;
    private final String targetRarityName;
    private final int targetRarityColor;
    private final int currentLevel;
    private final int maxLevel;
    private final int coreLevel;
    /**
     * The before and after lists are sent separately, each with its own count, so they may differ
     * in length.
     */
    private final List<StatSnapshot> beforeStats;
    private final List<StatSnapshot> afterStats;
    
    /** Immutable stat entry for the confirmation overlay. */
    public record StatSnapshot(String typeName, String icon, double value, int upgrades, boolean main) {}
    
    public ResonanceAscensionPreviewPacket(
            Component itemName, String sourceRarityName, int sourceRarityColor,
            String targetRarityName, int targetRarityColor,
            int currentLevel, int maxLevel, int coreLevel,
            List<StatSnapshot> beforeStats, List<StatSnapshot> afterStats) {
        this.itemName = itemName;
        this.sourceRarityName = sourceRarityName;
        this.sourceRarityColor = sourceRarityColor;
        this.targetRarityName = targetRarityName;
        this.targetRarityColor = targetRarityColor;
        this.currentLevel = currentLevel;
        this.maxLevel = maxLevel;
        this.coreLevel = coreLevel;
        this.beforeStats = beforeStats;
        this.afterStats = afterStats;
    }
    
    /**
     * Flattens the component to its plain string, so any styling on the item name is not available
     * to callers.
     */
    public String getItemName() { return itemName.getString(); }
    public String getSourceRarityName() { return sourceRarityName; }
    public int getSourceRarityColor() { return sourceRarityColor; }
    public String getTargetRarityName() { return targetRarityName; }
    public int getTargetRarityColor() { return targetRarityColor; }
    public int getCurrentLevel() { return currentLevel; }
    public int getMaxLevel() { return maxLevel; }
    public int getCoreLevel() { return coreLevel; }
    /**
     * Returns the list the packet itself holds; on the client this is the ArrayList built in
     * readSnapshots.
     */
    public List<StatSnapshot> getBeforeStats() { return beforeStats; }
    public List<StatSnapshot> getAfterStats() { return afterStats; }
    
    /**
     * The field order here must mirror decode exactly, because the buffer carries no field tags.
     */
    private static void encode(RegistryFriendlyByteBuf buf, ResonanceAscensionPreviewPacket pkt) {
        ComponentSerialization.STREAM_CODEC.encode(buf, pkt.itemName);
        // writeUtf throws if the string is longer than the given limit, so a rarity name over 32
        // characters stops the whole packet from encoding.
        buf.writeUtf(pkt.sourceRarityName, 32);
        buf.writeInt(pkt.sourceRarityColor);
        buf.writeUtf(pkt.targetRarityName, 32);
        buf.writeInt(pkt.targetRarityColor);
        buf.writeInt(pkt.currentLevel);
        buf.writeInt(pkt.maxLevel);
        buf.writeInt(pkt.coreLevel);
        
        // Write before stats
        writeSnapshots(buf, pkt.beforeStats);
        
        // Write after stats
        writeSnapshots(buf, pkt.afterStats);
    }
    
    private static ResonanceAscensionPreviewPacket decode(RegistryFriendlyByteBuf buf) {
        Component itemName = ComponentSerialization.STREAM_CODEC.decode(buf);
        String sourceRarity = buf.readUtf(32);
        int sourceColor = buf.readInt();
        String targetRarity = buf.readUtf(32);
        int targetColor = buf.readInt();
        int currentLevel = buf.readInt();
        int maxLevel = buf.readInt();
        int coreLevel = buf.readInt();
        
        // Read before stats
        List<StatSnapshot> beforeStats = readSnapshots(buf);
        
        // Read after stats
        List<StatSnapshot> afterStats = readSnapshots(buf);
        
        return new ResonanceAscensionPreviewPacket(itemName, sourceRarity, sourceColor, targetRarity, targetColor,
                currentLevel, maxLevel, coreLevel, beforeStats, afterStats);
    }
    
    private static void writeSnapshots(RegistryFriendlyByteBuf buf, List<StatSnapshot> snapshots) {
        // The count goes first as a VarInt; for example, 3 stats take one byte. An empty list
        // writes just that single zero byte and decodes back to an empty list.
        buf.writeVarInt(snapshots.size());
        for (StatSnapshot snapshot : snapshots) {
            buf.writeUtf(snapshot.typeName(), 32);
            buf.writeUtf(snapshot.icon(), 8);
            buf.writeDouble(snapshot.value());
            buf.writeInt(snapshot.upgrades());
            buf.writeBoolean(snapshot.main());
        }
    }
    
    private static List<StatSnapshot> readSnapshots(RegistryFriendlyByteBuf buf) {
        int count = buf.readVarInt();
        List<StatSnapshot> snapshots = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Java evaluates constructor arguments left to right, so these reads take the fields
            // in the same order writeSnapshots wrote them.
            snapshots.add(new StatSnapshot(
                    buf.readUtf(32), buf.readUtf(8),
                    buf.readDouble(), buf.readInt(), buf.readBoolean()));
        }
        return snapshots;
    }
    
    public static void handle(ResonanceAscensionPreviewPacket pkt, IPayloadContext context) {
        // The dist check, together with the nested ClientAccess class, keeps the client-only
        // overlay class from loading unless the code runs on a client.
        if (FMLEnvironment.getDist() == Dist.CLIENT) {
            ClientAccess.handle(pkt);
        }
    }
    
    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
    
    private static final class ClientAccess {
        private static void handle(ResonanceAscensionPreviewPacket pkt) {
            ResonanceAscensionOverlay.showConfirmation(pkt);
        }
    }
}
