/*
 * Carries the outcome of a dust reroll of an item's sub-stats to the client and shows it there. A
 * successful result holds the item name, rarity colour, main stat, level and max level, the
 * sub-stat lists before and after the reroll, the new reroll count and a pity flag; a failed one
 * is acted on only through its error message. encode and decode share one fixed field order, with
 * the two sub-stat lists last through writeSnapshots and readSnapshots. handle forwards the
 * decoded packet to DustRerollOverlay only on the client side.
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

public class DustRerollResultPacket implements CustomPacketPayload {

    /**
     * Both sides find the payload by this namespace and path pair, so it has to be identical on
     * client and server.
     */
    public static final Type<DustRerollResultPacket> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("solsrelicsystem", "dust_reroll_result"));

    /**
     * Built from the two private static methods below; a new field has to be written in encode and
     * read in decode at the same position.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DustRerollResultPacket> STREAM_CODEC =
            NetworkCodecUtil.codec(DustRerollResultPacket::decode, DustRerollResultPacket::encode);

    private final boolean success;
    private final Component itemName;
    private final int rarityColor;

    private final String mainStatName;
    private final String mainStatIcon;
    private final double mainStatValue;
    private final int level;
    private final int maxLevel;

    private final List<MilestoneUpgradePacket.SubStatSnapshot> oldSubStats;
    private final List<MilestoneUpgradePacket.SubStatSnapshot> newSubStats;

    private final int newRerollCount;
    private final boolean pityTriggered;
    /**
     * Written in every packet, success or not, so it needs a non-null string even when the reroll
     * succeeded; the wire caps it at 256 characters.
     */
    private final String errorMessage;

    public DustRerollResultPacket(
            boolean success, Component itemName, int rarityColor,
            String mainStatName, String mainStatIcon, double mainStatValue,
            int level, int maxLevel,
            List<MilestoneUpgradePacket.SubStatSnapshot> oldSubStats,
            List<MilestoneUpgradePacket.SubStatSnapshot> newSubStats,
            int newRerollCount, boolean pityTriggered, String errorMessage) {
        this.success = success;
        this.itemName = itemName;
        this.rarityColor = rarityColor;
        this.mainStatName = mainStatName;
        this.mainStatIcon = mainStatIcon;
        this.mainStatValue = mainStatValue;
        this.level = level;
        this.maxLevel = maxLevel;
        this.oldSubStats = oldSubStats;
        this.newSubStats = newSubStats;
        this.newRerollCount = newRerollCount;
        this.pityTriggered = pityTriggered;
        this.errorMessage = errorMessage;
    }

    public boolean isSuccess() { return success; }
    /**
     * Returns only the plain text of the component, so any styling on the name is lost to callers;
     * the colour travels separately in rarityColor.
     */
    public String getItemName() { return itemName.getString(); }
    public int getRarityColor() { return rarityColor; }
    public String getMainStatName() { return mainStatName; }
    public String getMainStatIcon() { return mainStatIcon; }
    public double getMainStatValue() { return mainStatValue; }
    public int getLevel() { return level; }
    public int getMaxLevel() { return maxLevel; }
    public List<MilestoneUpgradePacket.SubStatSnapshot> getOldSubStats() { return oldSubStats; }
    public List<MilestoneUpgradePacket.SubStatSnapshot> getNewSubStats() { return newSubStats; }
    public int getNewRerollCount() { return newRerollCount; }
    public boolean isPityTriggered() { return pityTriggered; }
    public String getErrorMessage() { return errorMessage; }

    /**
     * Wire order is not the constructor order: the two sub-stat lists go last, after errorMessage.
     * The string limits (32 for the stat name, 8 for the icon, 256 for the error) are checked on
     * write, so a longer string makes encoding fail rather than being cut.
     */
    private static void encode(RegistryFriendlyByteBuf buf, DustRerollResultPacket pkt) {
        buf.writeBoolean(pkt.success);
        ComponentSerialization.STREAM_CODEC.encode(buf, pkt.itemName);
        buf.writeInt(pkt.rarityColor);
        buf.writeUtf(pkt.mainStatName, 32);
        buf.writeUtf(pkt.mainStatIcon, 8);
        buf.writeDouble(pkt.mainStatValue);
        buf.writeInt(pkt.level);
        buf.writeInt(pkt.maxLevel);
        buf.writeInt(pkt.newRerollCount);
        buf.writeBoolean(pkt.pityTriggered);
        buf.writeUtf(pkt.errorMessage, 256);
        writeSnapshots(buf, pkt.oldSubStats);
        writeSnapshots(buf, pkt.newSubStats);
    }

    /**
     * Reads in exactly the order encode writes; swapping any two reads shifts every later field.
     * The read limits match the write limits.
     */
    private static DustRerollResultPacket decode(RegistryFriendlyByteBuf buf) {
        boolean success = buf.readBoolean();
        Component itemName = ComponentSerialization.STREAM_CODEC.decode(buf);
        int rarityColor = buf.readInt();
        String mainStatName = buf.readUtf(32);
        String mainStatIcon = buf.readUtf(8);
        double mainStatValue = buf.readDouble();
        int level = buf.readInt();
        int maxLevel = buf.readInt();
        int newRerollCount = buf.readInt();
        boolean pityTriggered = buf.readBoolean();
        String errorMessage = buf.readUtf(256);
        List<MilestoneUpgradePacket.SubStatSnapshot> oldSubStats = readSnapshots(buf);
        List<MilestoneUpgradePacket.SubStatSnapshot> newSubStats = readSnapshots(buf);

        return new DustRerollResultPacket(
                success, itemName, rarityColor,
                mainStatName, mainStatIcon, mainStatValue,
                level, maxLevel,
                oldSubStats, newSubStats,
                newRerollCount, pityTriggered, errorMessage);
    }

    /**
     * Layout is a VarInt count, then per entry the type name (up to 32 chars), the icon (up to 8),
     * the value as an 8-byte double and upgrades as a 4-byte int. A list of two entries writes
     * count 2 and two such groups; an empty list writes only the count 0.
     */
    private static void writeSnapshots(RegistryFriendlyByteBuf buf, List<MilestoneUpgradePacket.SubStatSnapshot> snapshots) {
        buf.writeVarInt(snapshots.size());
        for (MilestoneUpgradePacket.SubStatSnapshot snapshot : snapshots) {
            buf.writeUtf(snapshot.typeName, 32);
            buf.writeUtf(snapshot.icon, 8);
            buf.writeDouble(snapshot.value);
            buf.writeInt(snapshot.upgrades);
        }
    }

    private static List<MilestoneUpgradePacket.SubStatSnapshot> readSnapshots(RegistryFriendlyByteBuf buf) {
        int count = buf.readVarInt();
        List<MilestoneUpgradePacket.SubStatSnapshot> snapshots = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Java evaluates constructor arguments left to right, so the four reads happen in the
            // order writeSnapshots wrote them.
            snapshots.add(new MilestoneUpgradePacket.SubStatSnapshot(
                    buf.readUtf(32),
                    buf.readUtf(8),
                    buf.readDouble(),
                    buf.readInt()));
        }
        return snapshots;
    }

    /**
     * Does nothing unless running on the physical client; the overlay is reached only through the
     * nested ClientAccess class, which is loaded only when this call happens.
     */
    public static void handle(DustRerollResultPacket pkt, IPayloadContext context) {
        if (FMLEnvironment.getDist() == Dist.CLIENT) {
            ClientAccess.handle(pkt);
        }
    }

    private static final class ClientAccess {
        private static void handle(DustRerollResultPacket pkt) {
            // A failed reroll only cancels the overlay with the server's message; the stat fields
            // are not read in that case.
            if (pkt.success) {
                DustRerollOverlay.showRerollResult(pkt);
            } else {
                DustRerollOverlay.cancel(pkt.errorMessage);
            }
        }
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
