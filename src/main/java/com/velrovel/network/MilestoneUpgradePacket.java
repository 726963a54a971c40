/*
 * Sends the client a report of one or more milestone upgrades on an item and starts
 * MilestoneUpgradeOverlay with it. Each MilestoneStep holds a level change plus the sub-stats
 * before and after it as SubStatSnapshot lists, a type that DustRerollResultPacket also reuses.
 * encode writes the header fields, then a VarInt step count and each step in turn; decode reads
 * them back in the same order, and handle passes the result to the overlay only on the client
 * side.
 */
package com.velrovel.network;

import com.velrovel.client.MilestoneUpgradeOverlay;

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

public class MilestoneUpgradePacket implements CustomPacketPayload {

    public static final Type<MilestoneUpgradePacket> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("solsrelicsystem", "milestone_upgrade"));

    public static final StreamCodec<RegistryFriendlyByteBuf, MilestoneUpgradePacket> STREAM_CODEC =
            NetworkCodecUtil.codec(MilestoneUpgradePacket::decode, MilestoneUpgradePacket::encode);

    private final Component itemName;
    private final int rarityColor;
    /**
     * Stored and returned as given with no copy, so the caller of the constructor and users of
     * getSteps share the same list.
     */
    private final List<MilestoneStep> steps;
    private final boolean canUpgradeMore;
    private final int currentLevel;
    private final int maxLevel;

    public MilestoneUpgradePacket(Component itemName, int rarityColor,
                                   List<MilestoneStep> steps, boolean canUpgradeMore,
                                   int currentLevel, int maxLevel) {
        this.itemName = itemName;
        this.rarityColor = rarityColor;
        this.steps = steps;
        this.canUpgradeMore = canUpgradeMore;
        this.currentLevel = currentLevel;
        this.maxLevel = maxLevel;
    }

    public String getItemName() {
        return itemName.getString();
    }

    public int getRarityColor() {
        return rarityColor;
    }

    public List<MilestoneStep> getSteps() {
        return steps;
    }

    public boolean canUpgradeMore() {
        return canUpgradeMore;
    }

    public int getCurrentLevel() {
        return currentLevel;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    /**
     * Wire order is name, colour, canUpgradeMore, currentLevel, maxLevel, step count, then the
     * steps; this differs from the constructor, which takes steps before canUpgradeMore.
     */
    private static void encode(RegistryFriendlyByteBuf buf, MilestoneUpgradePacket pkt) {
        ComponentSerialization.STREAM_CODEC.encode(buf, pkt.itemName);
        buf.writeInt(pkt.rarityColor);
        buf.writeBoolean(pkt.canUpgradeMore);
        buf.writeInt(pkt.currentLevel);
        buf.writeInt(pkt.maxLevel);
        buf.writeVarInt(pkt.steps.size());

        // Each step writes its two levels, the before list, the after list, then upgradedIndex and
        // isNewSubStat. With two steps of three sub-stats each, the packet holds count 2 and two
        // blocks, each with two snapshot lists of count 3.
        for (MilestoneStep step : pkt.steps) {
            buf.writeInt(step.oldLevel);
            buf.writeInt(step.newLevel);
            writeSnapshots(buf, step.beforeStats);
            writeSnapshots(buf, step.afterStats);
            buf.writeInt(step.upgradedIndex);
            buf.writeBoolean(step.isNewSubStat);
        }
    }

    /**
     * Mirrors encode field for field; the values are then passed to the constructor in its own
     * parameter order.
     */
    private static MilestoneUpgradePacket decode(RegistryFriendlyByteBuf buf) {
        Component name = ComponentSerialization.STREAM_CODEC.decode(buf);
        int color = buf.readInt();
        boolean canMore = buf.readBoolean();
        int curLevel = buf.readInt();
        int maxLevel = buf.readInt();
        int stepCount = buf.readVarInt();

        // A stepCount of zero yields an empty list, and the packet is still handed to the overlay.
        List<MilestoneStep> steps = new ArrayList<>();
        for (int s = 0; s < stepCount; s++) {
            int oldLevel = buf.readInt();
            int newLevel = buf.readInt();
            List<SubStatSnapshot> before = readSnapshots(buf);
            List<SubStatSnapshot> after = readSnapshots(buf);
            int upgradedIndex = buf.readInt();
            boolean isNewSubStat = buf.readBoolean();
            steps.add(new MilestoneStep(oldLevel, newLevel, before, after, upgradedIndex, isNewSubStat));
        }

        return new MilestoneUpgradePacket(name, color, steps, canMore, curLevel, maxLevel);
    }

    /**
     * Acts only when the physical side is the client; elsewhere the packet is dropped after
     * decoding.
     */
    public static void handle(MilestoneUpgradePacket pkt, IPayloadContext context) {
        if (FMLEnvironment.getDist() == Dist.CLIENT) {
            ClientAccess.handle(pkt);
        }
    }

    private static final class ClientAccess {
        private static void handle(MilestoneUpgradePacket pkt) {
            MilestoneUpgradeOverlay.trigger(pkt);
        }
    }

    /**
     * One level transition, for example oldLevel 4 to newLevel 8, with the sub-stats as they were
     * before and after it. upgradedIndex and isNewSubStat are sent as given, with no range check
     * in this class.
     */
    public static class MilestoneStep {
        public final int oldLevel;
        public final int newLevel;
        public final List<SubStatSnapshot> beforeStats;
        public final List<SubStatSnapshot> afterStats;
        public final int upgradedIndex;
        public final boolean isNewSubStat;

        public MilestoneStep(int oldLevel, int newLevel,
                             List<SubStatSnapshot> beforeStats, List<SubStatSnapshot> afterStats,
                             int upgradedIndex, boolean isNewSubStat) {
            this.oldLevel = oldLevel;
            this.newLevel = newLevel;
            this.beforeStats = beforeStats;
            this.afterStats = afterStats;
            this.upgradedIndex = upgradedIndex;
            this.isNewSubStat = isNewSubStat;
        }
    }

    /**
     * Display data for one sub-stat: its type name, icon, value and upgrade count. On the wire
     * typeName is capped at 32 characters and icon at 8.
     */
    public static class SubStatSnapshot {
        public final String typeName;
        public final String icon;
        public final double value;
        public final int upgrades;

        public SubStatSnapshot(String typeName, String icon, double value, int upgrades) {
            this.typeName = typeName;
            this.icon = icon;
            this.value = value;
            this.upgrades = upgrades;
        }
    }

    /**
     * Same layout as the writer in DustRerollResultPacket: a VarInt count, then name, icon, double
     * value and int upgrades per entry.
     */
    private static void writeSnapshots(RegistryFriendlyByteBuf buf, List<SubStatSnapshot> snapshots) {
        buf.writeVarInt(snapshots.size());
        for (SubStatSnapshot snapshot : snapshots) {
            buf.writeUtf(snapshot.typeName, 32);
            buf.writeUtf(snapshot.icon, 8);
            buf.writeDouble(snapshot.value);
            buf.writeInt(snapshot.upgrades);
        }
    }

    private static List<SubStatSnapshot> readSnapshots(RegistryFriendlyByteBuf buf) {
        int count = buf.readVarInt();
        List<SubStatSnapshot> snapshots = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Arguments are evaluated left to right, matching the write order of name, icon,
            // value, upgrades.
            snapshots.add(new SubStatSnapshot(
                    buf.readUtf(32), buf.readUtf(8), buf.readDouble(), buf.readInt()));
        }
        return snapshots;
    }

    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
