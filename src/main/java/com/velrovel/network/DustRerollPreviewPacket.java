/*
 * Sends the client a snapshot of an item before a dust reroll, with reroll tracking data alongside
 * it. The item data is the name, rarity colour, main stat, level and sub-stats; the tracking data
 * is the reroll count, whether pity is pending, and the pity bonus. On the client, ClientAccess
 * passes the packet to DustRerollOverlay.showConfirmation. Encode and decode share one fixed field
 * order, with the sub-stat list last behind a VarInt count. Each sub-stat entry is laid out as in
 * the aster core preview, and only the client dist acts on the packet.
 */
package com.velrovel.network;

import com.velrovel.client.DustRerollOverlay;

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
 * Server -> Client: sends reroll preview data for the confirm overlay.
 */
public class DustRerollPreviewPacket implements CustomPacketPayload {

    public static final Type<DustRerollPreviewPacket> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("solsrelicsystem", "dust_reroll_preview"));

    public static final StreamCodec<RegistryFriendlyByteBuf, DustRerollPreviewPacket> STREAM_CODEC = NetworkCodecUtil
            .codec(DustRerollPreviewPacket::decode, DustRerollPreviewPacket::encode);

    /**
     * Travels as a full Component, but getItemName flattens it to plain text for the overlay.
     */
    private final Component itemName;
    private final int rarityColor;
    private final String mainStatName;
    private final String mainStatIcon;
    private final double mainStatValue;
    private final int level;
    private final int maxLevel;
    /**
     * Stored as given and returned by reference. Decode always supplies a new ArrayList.
     */
    private final List<MilestoneUpgradePacket.SubStatSnapshot> subStats;

    // Tracking data
    private final int currentRerollCount;
    /**
     * A plain flag forwarded to the overlay. This packet does nothing else with it.
     */
    private final boolean pityPending;
    private final int pityBonusAmount;

    public DustRerollPreviewPacket(Component itemName, int rarityColor,
                                   String mainStatName, String mainStatIcon, double mainStatValue,
                                   int level, int maxLevel,
                                   List<MilestoneUpgradePacket.SubStatSnapshot> subStats,
                                   int currentRerollCount, boolean pityPending, int pityBonusAmount) {
        this.itemName = itemName;
        this.rarityColor = rarityColor;
        this.mainStatName = mainStatName;
        this.mainStatIcon = mainStatIcon;
        this.mainStatValue = mainStatValue;
        this.level = level;
        this.maxLevel = maxLevel;
        this.subStats = subStats;
        this.currentRerollCount = currentRerollCount;
        this.pityPending = pityPending;
        this.pityBonusAmount = pityBonusAmount;
    }

    // Getters
    public String getItemName() { return itemName.getString(); }
    public int getRarityColor() { return rarityColor; }
    public String getMainStatName() { return mainStatName; }
    public String getMainStatIcon() { return mainStatIcon; }
    public double getMainStatValue() { return mainStatValue; }
    public int getLevel() { return level; }
    public int getMaxLevel() { return maxLevel; }
    public List<MilestoneUpgradePacket.SubStatSnapshot> getSubStats() { return subStats; }
    public int getCurrentRerollCount() { return currentRerollCount; }
    public boolean isPityPending() { return pityPending; }
    public int getPityBonusAmount() { return pityBonusAmount; }

    /**
     * This order defines the wire format and must match decode exactly. The tracking fields go
     * before the sub-stats, and each string keeps its 32- or 8-character cap.
     */
    private static void encode(RegistryFriendlyByteBuf buf, DustRerollPreviewPacket pkt) {
        ComponentSerialization.STREAM_CODEC.encode(buf, pkt.itemName);
        buf.writeInt(pkt.rarityColor);
        buf.writeUtf(pkt.mainStatName, 32);
        buf.writeUtf(pkt.mainStatIcon, 8);
        buf.writeDouble(pkt.mainStatValue);
        buf.writeInt(pkt.level);
        buf.writeInt(pkt.maxLevel);
        buf.writeInt(pkt.currentRerollCount);
        buf.writeBoolean(pkt.pityPending);
        // pityBonusAmount is a VarInt while currentRerollCount is a fixed int, so decode must call
        // readVarInt here or every later field shifts. A VarInt is compact for small values: 5
        // takes one byte, but a negative value takes five.
        buf.writeVarInt(pkt.pityBonusAmount);
        // The VarInt count tells decode how many four-field sub-stat records follow. A count of
        // zero ends the packet here.
        buf.writeVarInt(pkt.subStats.size());
        for (MilestoneUpgradePacket.SubStatSnapshot ss : pkt.subStats) {
            buf.writeUtf(ss.typeName, 32);
            buf.writeUtf(ss.icon, 8);
            buf.writeDouble(ss.value);
            buf.writeInt(ss.upgrades);
        }
    }

    private static DustRerollPreviewPacket decode(RegistryFriendlyByteBuf buf) {
        Component name = ComponentSerialization.STREAM_CODEC.decode(buf);
        int color = buf.readInt();
        String mainStatName = buf.readUtf(32);
        String mainStatIcon = buf.readUtf(8);
        double mainStatValue = buf.readDouble();
        int level = buf.readInt();
        int maxLevel = buf.readInt();
        int currentRerollCount = buf.readInt();
        boolean pityPending = buf.readBoolean();
        int pityBonusAmount = buf.readVarInt();
        int count = buf.readVarInt();
        List<MilestoneUpgradePacket.SubStatSnapshot> subStats = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Arguments are evaluated left to right, so the reads land in typeName, icon, value
            // and upgrades as encode wrote them.
            subStats.add(new MilestoneUpgradePacket.SubStatSnapshot(buf.readUtf(32), buf.readUtf(8), buf.readDouble(), buf.readInt()));
        }
        return new DustRerollPreviewPacket(name, color, mainStatName, mainStatIcon, mainStatValue, level, maxLevel, subStats, currentRerollCount, pityPending, pityBonusAmount);
    }

    public static void handle(DustRerollPreviewPacket pkt, IPayloadContext context) {
        // On a dedicated server this check fails and the packet is ignored.
        if (FMLEnvironment.getDist() == Dist.CLIENT) {
            ClientAccess.handle(pkt);
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * Isolates the DustRerollOverlay reference so the client-only class loads only when this
     * branch runs on the client.
     */
    private static final class ClientAccess {
        private static void handle(DustRerollPreviewPacket pkt) {
            DustRerollOverlay.showConfirmation(pkt);
        }
    }
}
