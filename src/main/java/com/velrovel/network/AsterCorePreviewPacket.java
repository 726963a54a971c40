/*
 * Carries a snapshot of an aster core upgrade to the client: item name, rarity colour, level
 * before and after, main stat before and after, sub-stats, core cost, XP gain and milestone count.
 * There, ClientAccess hands it to AsterCoreConfirmOverlay.showConfirmation. Encode and decode walk
 * the fields in one fixed order that differs from the constructor's order: all scalars come first,
 * then a VarInt count, then each sub-stat record. The handler reaches the overlay only when
 * running on the client dist.
 */
package com.velrovel.network;

import com.velrovel.client.AsterCoreConfirmOverlay;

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
 * Server -> Client: sends aster core upgrade preview data for the confirm overlay.
 */
public class AsterCorePreviewPacket implements CustomPacketPayload {

    public static final Type<AsterCorePreviewPacket> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("solsrelicsystem", "aster_core_preview"));

    public static final StreamCodec<RegistryFriendlyByteBuf, AsterCorePreviewPacket> STREAM_CODEC = NetworkCodecUtil
            .codec(AsterCorePreviewPacket::decode, AsterCorePreviewPacket::encode);

    /**
     * Sent as a full chat Component through ComponentSerialization. However, getItemName returns
     * only its plain string, so overlay code sees no styling.
     */
    private final Component itemName;
    /**
     * Written as a full 32-bit int, so any packed colour value round-trips unchanged.
     */
    private final int rarityColor;
    private final int currentLevel;
    private final int newLevel;
    private final int maxLevel;
    private final String mainStatName;
    private final String mainStatIcon;
    private final double currentMainStatValue;
    private final double newMainStatValue;
    /**
     * Stored as the list passed in, and getSubStats returns that same list. Decoding builds a
     * fresh ArrayList for it.
     */
    private final List<MilestoneUpgradePacket.SubStatSnapshot> subStats;
    private final int coreCost;
    private final int xpGain;
    private final int milestoneCount;
    private final boolean canUpgradeMore;

    public AsterCorePreviewPacket(Component itemName, int rarityColor, int currentLevel, int newLevel, int maxLevel,
                                  String mainStatName, String mainStatIcon,
                                  double currentMainStatValue, double newMainStatValue,
                                  List<MilestoneUpgradePacket.SubStatSnapshot> subStats,
                                  int coreCost, int xpGain, int milestoneCount, boolean canUpgradeMore) {
        this.itemName = itemName;
        this.rarityColor = rarityColor;
        this.currentLevel = currentLevel;
        this.newLevel = newLevel;
        this.maxLevel = maxLevel;
        this.mainStatName = mainStatName;
        this.mainStatIcon = mainStatIcon;
        this.currentMainStatValue = currentMainStatValue;
        this.newMainStatValue = newMainStatValue;
        this.subStats = subStats;
        this.coreCost = coreCost;
        this.xpGain = xpGain;
        this.milestoneCount = milestoneCount;
        this.canUpgradeMore = canUpgradeMore;
    }

    // Getters
    public String getItemName() { return itemName.getString(); }
    public int getRarityColor() { return rarityColor; }
    public int getCurrentLevel() { return currentLevel; }
    public int getNewLevel() { return newLevel; }
    public int getMaxLevel() { return maxLevel; }
    public String getMainStatName() { return mainStatName; }
    public String getMainStatIcon() { return mainStatIcon; }
    public double getCurrentMainStatValue() { return currentMainStatValue; }
    public double getNewMainStatValue() { return newMainStatValue; }
    public List<MilestoneUpgradePacket.SubStatSnapshot> getSubStats() { return subStats; }
    public int getCoreCost() { return coreCost; }
    public int getXpGain() { return xpGain; }
    public int getMilestoneCount() { return milestoneCount; }
    public boolean canUpgradeMore() { return canUpgradeMore; }

    /**
     * This order defines the wire format and must match decode field for field. Note that
     * coreCost, xpGain, milestoneCount and canUpgradeMore are written before the sub-stat list,
     * unlike the constructor order.
     */
    private static void encode(RegistryFriendlyByteBuf buf, AsterCorePreviewPacket pkt) {
        ComponentSerialization.STREAM_CODEC.encode(buf, pkt.itemName);
        buf.writeInt(pkt.rarityColor);
        buf.writeInt(pkt.currentLevel);
        buf.writeInt(pkt.newLevel);
        buf.writeInt(pkt.maxLevel);
        // writeUtf caps the stat name at 32 characters and the icon at 8. A longer string makes
        // encoding throw instead of truncating, and decode applies the same limits.
        buf.writeUtf(pkt.mainStatName, 32);
        buf.writeUtf(pkt.mainStatIcon, 8);
        buf.writeDouble(pkt.currentMainStatValue);
        buf.writeDouble(pkt.newMainStatValue);
        buf.writeInt(pkt.coreCost);
        buf.writeInt(pkt.xpGain);
        buf.writeInt(pkt.milestoneCount);
        buf.writeBoolean(pkt.canUpgradeMore);
        // The sub-stat count goes out as a VarInt, so a small list costs one byte. For example,
        // three sub-stats write a single count byte and then three records of name, icon, value
        // and upgrades.
        buf.writeVarInt(pkt.subStats.size());
        for (MilestoneUpgradePacket.SubStatSnapshot ss : pkt.subStats) {
            buf.writeUtf(ss.typeName, 32);
            buf.writeUtf(ss.icon, 8);
            buf.writeDouble(ss.value);
            buf.writeInt(ss.upgrades);
        }
    }

    private static AsterCorePreviewPacket decode(RegistryFriendlyByteBuf buf) {
        Component name = ComponentSerialization.STREAM_CODEC.decode(buf);
        int color = buf.readInt();
        int currentLevel = buf.readInt();
        int newLevel = buf.readInt();
        int max = buf.readInt();
        String mainStatName = buf.readUtf(32);
        String mainStatIcon = buf.readUtf(8);
        double currentMainStatValue = buf.readDouble();
        double newMainStatValue = buf.readDouble();
        int coreCost = buf.readInt();
        int xp = buf.readInt();
        int milestoneCount = buf.readInt();
        boolean canUpgradeMore = buf.readBoolean();
        int count = buf.readVarInt();
        // Always a new mutable list, even when the count is zero.
        List<MilestoneUpgradePacket.SubStatSnapshot> subStats = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Java evaluates arguments left to right, so the four reads fill typeName, icon, value
            // and upgrades in the order encode wrote them.
            subStats.add(new MilestoneUpgradePacket.SubStatSnapshot(buf.readUtf(32), buf.readUtf(8), buf.readDouble(), buf.readInt()));
        }
        return new AsterCorePreviewPacket(name, color, currentLevel, newLevel, max, mainStatName, mainStatIcon, currentMainStatValue, newMainStatValue, subStats, coreCost, xp, milestoneCount, canUpgradeMore);
    }

    public static void handle(AsterCorePreviewPacket pkt, IPayloadContext context) {
        // On a dedicated server this check fails and the packet does nothing.
        if (FMLEnvironment.getDist() == Dist.CLIENT) {
            ClientAccess.handle(pkt);
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * Keeps the AsterCoreConfirmOverlay reference out of the outer class. The client-only class is
     * then loaded only when this path runs on the client.
     */
    private static final class ClientAccess {
        private static void handle(AsterCorePreviewPacket pkt) {
            AsterCoreConfirmOverlay.showConfirmation(pkt);
        }
    }
}
