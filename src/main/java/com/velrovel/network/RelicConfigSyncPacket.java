/*
 * Copies the server's relic settings to clients. currentSnapshot reads each setting from
 * RelicConfig at call time, sendToPlayer and sendToAll deliver that snapshot to one player or to
 * all, and handle on the receiving side hands every value to RelicConfig.syncFromServer. The 19
 * values travel in one fixed order shared by the constructor, encode, decode, the handler and the
 * snapshot.
 */
package com.velrovel.network;

import com.velrovel.config.RelicConfig;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class RelicConfigSyncPacket implements CustomPacketPayload {

    public static final Type<RelicConfigSyncPacket> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("solsrelicsystem", "relic_config_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RelicConfigSyncPacket> STREAM_CODEC =
            NetworkCodecUtil.codec(RelicConfigSyncPacket::decode, RelicConfigSyncPacket::encode);

    /**
     * Six booleans, three ints and ten doubles; encoded that is 6×1 + 3×4 + 10×8 = 98 bytes per
     * packet.
     */
    private final boolean enabled;
    private final double baseCritRate;
    private final double baseCritDamage;
    private final boolean critSystemEnabled;
    private final boolean setBonusesEnabled;
    private final boolean showLevelInName;
    private final boolean recycleEnabled;
    private final boolean phantomSlotsEnabled;
    /**
     * baseXpPerLevel, subStatUpgradeInterval and maxSubStats go as 4-byte ints and the other
     * numbers as 8-byte doubles, so no precision is lost in transit.
     */
    private final int baseXpPerLevel;
    private final double xpScalingFactor;
    private final int subStatUpgradeInterval;
    private final int maxSubStats;
    private final double offhandStatEfficiency;
    private final double hpFlatScaling;
    private final double hpPercentScaling;
    private final double defFlatScaling;
    private final double defPercentScaling;
    private final double atkFlatScaling;
    private final double atkPercentScaling;

    /**
     * Parameter order here defines the order encode writes and decode reads.
     */
    public RelicConfigSyncPacket(
            boolean enabled,
            double baseCritRate,
            double baseCritDamage,
            boolean critSystemEnabled,
            boolean setBonusesEnabled,
            boolean showLevelInName,
            boolean recycleEnabled,
            boolean phantomSlotsEnabled,
            int baseXpPerLevel,
            double xpScalingFactor,
            int subStatUpgradeInterval,
            int maxSubStats,
            double offhandStatEfficiency,
            double hpFlatScaling,
            double hpPercentScaling,
            double defFlatScaling,
            double defPercentScaling,
            double atkFlatScaling,
            double atkPercentScaling
    ) {
        this.enabled = enabled;
        this.baseCritRate = baseCritRate;
        this.baseCritDamage = baseCritDamage;
        this.critSystemEnabled = critSystemEnabled;
        this.setBonusesEnabled = setBonusesEnabled;
        this.showLevelInName = showLevelInName;
        this.recycleEnabled = recycleEnabled;
        this.phantomSlotsEnabled = phantomSlotsEnabled;
        this.baseXpPerLevel = baseXpPerLevel;
        this.xpScalingFactor = xpScalingFactor;
        this.subStatUpgradeInterval = subStatUpgradeInterval;
        this.maxSubStats = maxSubStats;
        this.offhandStatEfficiency = offhandStatEfficiency;
        this.hpFlatScaling = hpFlatScaling;
        this.hpPercentScaling = hpPercentScaling;
        this.defFlatScaling = defFlatScaling;
        this.defPercentScaling = defPercentScaling;
        this.atkFlatScaling = atkFlatScaling;
        this.atkPercentScaling = atkPercentScaling;
    }

    /**
     * Each field is written at fixed width with no tags or lengths, so the byte stream has meaning
     * only through this order.
     */
    private static void encode(RegistryFriendlyByteBuf buf, RelicConfigSyncPacket packet) {
        buf.writeBoolean(packet.enabled);
        buf.writeDouble(packet.baseCritRate);
        buf.writeDouble(packet.baseCritDamage);
        buf.writeBoolean(packet.critSystemEnabled);
        buf.writeBoolean(packet.setBonusesEnabled);
        buf.writeBoolean(packet.showLevelInName);
        buf.writeBoolean(packet.recycleEnabled);
        buf.writeBoolean(packet.phantomSlotsEnabled);
        buf.writeInt(packet.baseXpPerLevel);
        buf.writeDouble(packet.xpScalingFactor);
        buf.writeInt(packet.subStatUpgradeInterval);
        buf.writeInt(packet.maxSubStats);
        buf.writeDouble(packet.offhandStatEfficiency);
        buf.writeDouble(packet.hpFlatScaling);
        buf.writeDouble(packet.hpPercentScaling);
        buf.writeDouble(packet.defFlatScaling);
        buf.writeDouble(packet.defPercentScaling);
        buf.writeDouble(packet.atkFlatScaling);
        buf.writeDouble(packet.atkPercentScaling);
    }

    private static RelicConfigSyncPacket decode(RegistryFriendlyByteBuf buf) {
        // Arguments are read positionally in encode's order; swapping two doubles here would still
        // compile and decode, but would put each value in the other setting.
        return new RelicConfigSyncPacket(
                buf.readBoolean(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readInt(),
                buf.readDouble(),
                buf.readInt(),
                buf.readInt(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble()
        );
    }

    /**
     * The handler does not check the side or the sender; whichever side receives the packet
     * overwrites its values through syncFromServer.
     */
    public static void handle(RelicConfigSyncPacket packet, IPayloadContext context) {
        // Values are passed in decode order, so this call must follow syncFromServer's parameter
        // order.
        RelicConfig.syncFromServer(
                packet.enabled,
                packet.baseCritRate,
                packet.baseCritDamage,
                packet.critSystemEnabled,
                packet.setBonusesEnabled,
                packet.showLevelInName,
                packet.recycleEnabled,
                packet.phantomSlotsEnabled,
                packet.baseXpPerLevel,
                packet.xpScalingFactor,
                packet.subStatUpgradeInterval,
                packet.maxSubStats,
                packet.offhandStatEfficiency,
                packet.hpFlatScaling,
                packet.hpPercentScaling,
                packet.defFlatScaling,
                packet.defPercentScaling,
                packet.atkFlatScaling,
                packet.atkPercentScaling
        );
    }

    /**
     * Builds a fresh snapshot per call, so the player gets the values current at that moment.
     */
    public static void sendToPlayer(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, currentSnapshot());
    }

    public static void sendToAll() {
        // One snapshot is built and sent to every connected player, so all receive the same
        // values.
        PacketDistributor.sendToAllPlayers(currentSnapshot());
    }

    private static RelicConfigSyncPacket currentSnapshot() {
        // Reads each config value through get() at call time; adding a setting means extending
        // this call, the fields, constructor, encode, decode and handle at the same position.
        return new RelicConfigSyncPacket(
                RelicConfig.ENABLED.get(),
                RelicConfig.BASE_CRIT_RATE.get(),
                RelicConfig.BASE_CRIT_DAMAGE.get(),
                RelicConfig.CRIT_SYSTEM_ENABLED.get(),
                RelicConfig.SET_BONUSES_ENABLED.get(),
                RelicConfig.SHOW_LEVEL_IN_NAME.get(),
                RelicConfig.RECYCLE_ENABLED.get(),
                RelicConfig.PHANTOM_SLOTS_ENABLED.get(),
                RelicConfig.BASE_XP_PER_LEVEL.get(),
                RelicConfig.XP_SCALING_FACTOR.get(),
                RelicConfig.SUB_STAT_UPGRADE_INTERVAL.get(),
                RelicConfig.MAX_SUB_STATS.get(),
                RelicConfig.OFFHAND_STAT_EFFICIENCY.get(),
                RelicConfig.HP_FLAT_SCALING.get(),
                RelicConfig.HP_PERCENT_SCALING.get(),
                RelicConfig.DEF_FLAT_SCALING.get(),
                RelicConfig.DEF_PERCENT_SCALING.get(),
                RelicConfig.ATK_FLAT_SCALING.get(),
                RelicConfig.ATK_PERCENT_SCALING.get()
        );
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
