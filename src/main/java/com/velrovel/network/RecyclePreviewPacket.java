/*
 * Carries a summary of an item about to be recycled to the client, where
 * RecycleConfirmOverlay.showConfirmation receives it. The fields hold the item's name, rarity,
 * level, main stat, sub-stats and core and reroll counts, and the overlay reads them through the
 * getters. encode and decode walk the fields in one fixed order, with the sub-stats written as a
 * count followed by one record each. handle forwards only on the client distribution.
 */
package com.velrovel.network;

import com.velrovel.client.RecycleConfirmOverlay;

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

public class RecyclePreviewPacket implements CustomPacketPayload {
    public static final Type<RecyclePreviewPacket> TYPE = new Type<>(Identifier.fromNamespaceAndPath("solsrelicsystem", "recycle_preview"));
    public static final StreamCodec<RegistryFriendlyByteBuf, RecyclePreviewPacket> STREAM_CODEC = NetworkCodecUtil.codec(
            RecyclePreviewPacket::decode,
            RecyclePreviewPacket::encode
    );

    /**
     * Kept as a Component so styling and translation survive the trip; getItemName flattens it
     * with getString.
     */
    private final Component itemName;
    private final String targetItemTypeLabel;
    /**
     * Written as a full four-byte int, so any packed colour value arrives unchanged.
     */
    private final int rarityColor;
    private final String rarityName;
    private final int level;
    private final int maxLevel;
    private final String mainStatName;
    private final String mainStatIcon;
    private final double mainStatValue;
    /**
     * The list passed in is stored and returned by getSubStats as is, without a copy.
     */
    private final List<SubStatEntry> subStats;
    private final int coresReturned;
    private final int rerollCount;

    public RecyclePreviewPacket(Component itemName, String targetItemTypeLabel, int rarityColor, String rarityName,
                                int level, int maxLevel, String mainStatName, String mainStatIcon, double mainStatValue,
                                List<SubStatEntry> subStats, int coresReturned, int rerollCount) {
        this.itemName = itemName;
        this.targetItemTypeLabel = targetItemTypeLabel;
        this.rarityColor = rarityColor;
        this.rarityName = rarityName;
        this.level = level;
        this.maxLevel = maxLevel;
        this.mainStatName = mainStatName;
        this.mainStatIcon = mainStatIcon;
        this.mainStatValue = mainStatValue;
        this.subStats = subStats;
        this.coresReturned = coresReturned;
        this.rerollCount = rerollCount;
    }

    public String getItemName() { return itemName.getString(); }
    public String getTargetItemTypeLabel() { return targetItemTypeLabel; }
    public int getRarityColor() { return rarityColor; }
    public String getRarityName() { return rarityName; }
    public int getLevel() { return level; }
    public int getMaxLevel() { return maxLevel; }
    public String getMainStatName() { return mainStatName; }
    public String getMainStatIcon() { return mainStatIcon; }
    public double getMainStatValue() { return mainStatValue; }
    public List<SubStatEntry> getSubStats() { return subStats; }
    public int getCoresReturned() { return coresReturned; }
    public int getRerollCount() { return rerollCount; }

    private static void encode(RegistryFriendlyByteBuf buf, RecyclePreviewPacket pkt) {
        ComponentSerialization.STREAM_CODEC.encode(buf, pkt.itemName);
        // writeUtf refuses strings longer than the given limit and decode reads with the same
        // limits, so labels over 32 characters and icons over 8 fail when sent.
        buf.writeUtf(pkt.targetItemTypeLabel, 32);
        buf.writeInt(pkt.rarityColor);
        buf.writeUtf(pkt.rarityName, 32);
        buf.writeInt(pkt.level);
        buf.writeInt(pkt.maxLevel);
        buf.writeUtf(pkt.mainStatName, 32);
        buf.writeUtf(pkt.mainStatIcon, 8);
        buf.writeDouble(pkt.mainStatValue);
        // Sub-stats go as a var-int count then four fields each; with two entries that is 2
        // followed by name, icon, value and upgrades twice.
        buf.writeVarInt(pkt.subStats.size());
        for (SubStatEntry ss : pkt.subStats) {
            buf.writeUtf(ss.typeName, 32);
            buf.writeUtf(ss.icon, 8);
            buf.writeDouble(ss.value);
            buf.writeInt(ss.upgrades);
        }
        buf.writeInt(pkt.coresReturned);
        buf.writeInt(pkt.rerollCount);
    }

    private static RecyclePreviewPacket decode(RegistryFriendlyByteBuf buf) {
        // Reads must follow encode's order exactly; a field moved in one and not the other shifts
        // every later read.
        Component itemName = ComponentSerialization.STREAM_CODEC.decode(buf);
        String targetItemTypeLabel = buf.readUtf(32);
        int rarityColor = buf.readInt();
        String rarityName = buf.readUtf(32);
        int level = buf.readInt();
        int maxLevel = buf.readInt();
        String mainStatName = buf.readUtf(32);
        String mainStatIcon = buf.readUtf(8);
        double mainStatValue = buf.readDouble();
        int count = buf.readVarInt();
        List<SubStatEntry> subStats = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            subStats.add(new SubStatEntry(buf.readUtf(32), buf.readUtf(8), buf.readDouble(), buf.readInt()));
        }
        int coresReturned = buf.readInt();
        int rerollCount = buf.readInt();
        return new RecyclePreviewPacket(itemName, targetItemTypeLabel, rarityColor, rarityName,
                level, maxLevel, mainStatName, mainStatIcon, mainStatValue, subStats,
                coresReturned, rerollCount);
    }

    public static void handle(RecyclePreviewPacket pkt, IPayloadContext context) {
        // The dist check comes before ClientAccess is referenced, so the overlay class is not
        // loaded on a dedicated server.
        if (FMLEnvironment.getDist() == Dist.CLIENT) {
            ClientAccess.handle(pkt);
        }
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * Holder for one sub-stat line, encoded field by field in the order declared here.
     */
    public static class SubStatEntry {
        public final String typeName;
        public final String icon;
        public final double value;
        public final int upgrades;

        public SubStatEntry(String typeName, String icon, double value, int upgrades) {
            this.typeName = typeName;
            this.icon = icon;
            this.value = value;
            this.upgrades = upgrades;
        }
    }

    // Keeps client-only classes out of the packet class itself
    private static final class ClientAccess {
        /**
         * Reached only after handle's client check.
         */
        private static void handle(RecyclePreviewPacket pkt) {
            RecycleConfirmOverlay.showConfirmation(pkt);
        }
    }
}
