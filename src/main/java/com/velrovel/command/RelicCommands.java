/*
 * Registers two identical command roots that let a player inspect a held relic, total relic stats
 * across equipment, recycle a relic into aster cores, and let operators edit or clear relic data
 * and reload config. Most handlers read the main-hand stack, check it through RelicDataManager and
 * reply with translated RelicText components, returning 1 on success and 0 on failure. Recycling
 * takes two steps that share the pendingRecycles map keyed by player UUID. cmdRecycle computes a
 * refund, stores a PendingRecycle and sends a preview packet without changing the item.
 * handleRecycleConfirm then consumes that entry, re-checks the player's state and swaps the relic
 * for tier-3 cores.
 */
package com.velrovel.command;

import com.itemrarity.rarity.ItemRarityTier;
import com.itemrarity.rarity.RarityManager;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.velrovel.config.RelicConfig;
import com.velrovel.core.MaterialTier;
import com.velrovel.core.RelicData;
import com.velrovel.core.RelicDataManager;
import com.velrovel.core.SetBonusManager;
import com.velrovel.core.StatType;
import com.velrovel.core.SubStat;
import com.velrovel.handler.PhantomSlotHandler;
import com.velrovel.item.ModItems;
import com.velrovel.network.RecyclePreviewPacket;
import com.velrovel.util.RelicStatDisplay;
import com.velrovel.util.RelicText;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Commands for checking relic information.
 *
 * /velrovel info - Show held relic stats
 * /velrovel stats - Show total bonus stats from equipped relics
 */
public class RelicCommands {

    /**
     * Stores pending recycle data for confirmation.
     * Includes slot/registry validation to prevent race conditions.
     */
    private static final Map<UUID, PendingRecycle> pendingRecycles = new ConcurrentHashMap<>();

    /**
     * Pending recycle data with anti-race condition fields.
     */
    private static class PendingRecycle {
        final int coresReturned;
        /**
         * Taken from the wall clock when the entry is built; handleRecycleConfirm refuses a
         * confirmation that arrives more than 30000 ms later.
         */
        final long timestamp;
        /**
         * Hotbar index selected when the preview was made; the confirmation is refused if the
         * player has since selected a different slot.
         */
        final int mainhandSlot;
        /**
         * Registry key of the previewed item, such as "minecraft:diamond_sword"; a different item
         * type in the same slot cancels the confirmation.
         */
        final String itemRegistryName;
        /**
         * Relic level at preview time; if the relic gains or loses a level before confirming, the
         * confirmation is refused with the "modified" message.
         */
        final int relicLevel;

        /**
         * The timestamp is captured here rather than passed in, so the 30-second window starts
         * when the entry is created and stored.
         */
        PendingRecycle(int coresReturned, int mainhandSlot, String itemRegistryName, int relicLevel) {
            this.coresReturned = coresReturned;
            this.timestamp = System.currentTimeMillis();
            this.mainhandSlot = mainhandSlot;
            this.itemRegistryName = itemRegistryName;
            this.relicLevel = relicLevel;
        }
    }

    /**
     * Because this handler is an instance method, it only runs once an instance of this class is
     * registered with the event bus.
     */
    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        // In both trees the "level" argument is limited to 0..24 by IntegerArgumentType, so
        // Brigadier rejects other values before cmdSetLevel runs. The requires(...) checks hide
        // setlevel, resetrelic and reload from sources below gamemaster permission. A bare root
        // with no subcommand runs cmdHelp.
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // The /velrovel and /srs trees must be kept identical; a change to one has to be copied
        // to the other.
        dispatcher.register(
            Commands.literal("velrovel")
                .then(Commands.literal("info")
                    .executes(this::cmdInfo))
                .then(Commands.literal("stats")
                    .executes(this::cmdStats))
                .then(Commands.literal("recycle")
                    .executes(this::cmdRecycle))
                .then(Commands.literal("setlevel")
                    .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                    .then(Commands.argument("level", IntegerArgumentType.integer(0, 24))
                        .executes(this::cmdSetLevel)))
                .then(Commands.literal("resetrelic")
                    .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                    .executes(this::cmdResetRelic))
                .then(Commands.literal("reload")
                    .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                    .executes(this::cmdReload))
                .then(Commands.literal("help")
                    .executes(this::cmdHelp))
                .executes(this::cmdHelp)  // Default to help
        );
        // /srs alias — same tree, shorter to type
        dispatcher.register(
            Commands.literal("srs")
                .then(Commands.literal("info")
                    .executes(this::cmdInfo))
                .then(Commands.literal("stats")
                    .executes(this::cmdStats))
                .then(Commands.literal("recycle")
                    .executes(this::cmdRecycle))
                .then(Commands.literal("setlevel")
                    .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                    .then(Commands.argument("level", IntegerArgumentType.integer(0, 24))
                        .executes(this::cmdSetLevel)))
                .then(Commands.literal("resetrelic")
                    .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                    .executes(this::cmdResetRelic))
                .then(Commands.literal("reload")
                    .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                    .executes(this::cmdReload))
                .then(Commands.literal("help")
                    .executes(this::cmdHelp))
                .executes(this::cmdHelp)  // Default to help
        );
    }

    /**
     * Prints the held relic's name, rarity, level against its rarity cap, main stat, XP progress
     * and sub stats. Any exception, including getPlayerOrException failing for a non-player source
     * such as the console, is caught and reported as command.error with a 0 result.
     */
    private int cmdInfo(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();

        try {
            ServerPlayer player = source.getPlayerOrException();
            ItemStack held = player.getMainHandItem();

            if (held.isEmpty()) {
                source.sendFailure(RelicText.component("command.must_hold_item"));
                return 0;
            }

            // Two separate checks give two messages: no relic data at all, versus data that exists
            // but getRelicData could not turn into a RelicData.
            if (!RelicDataManager.hasRelicData(held)) {
                source.sendFailure(RelicText.component("command.no_relic_data"));
                return 0;
            }

            RelicData data = RelicDataManager.getRelicData(held);
            if (data == null) {
                source.sendFailure(RelicText.component("command.read_failed"));
                return 0;
            }

            ItemRarityTier rarityResult = RarityManager.getRarityForDisplay(held);
            // A null rarity falls back to COMMON, so the level cap shown is COMMON's. The final
            // copy lets the message lambdas below capture it.
            final ItemRarityTier rarity = rarityResult != null ? rarityResult : ItemRarityTier.COMMON;

            // The false argument keeps these replies from being broadcast to operators; only the
            // sender sees them.
            source.sendSuccess(() -> RelicText.component("command.info.heading"), false);
            source.sendSuccess(() -> RelicText.component("command.info.item", held.getHoverName()), false);
            source.sendSuccess(() -> RelicText.component("command.info.rarity", RelicText.rarity(rarity.name())), false);
            source.sendSuccess(() -> RelicText.component("command.info.level", data.getLevel(), RelicData.getMaxLevel(rarity)), false);

            if (data.getMainStat() != null) {
                source.sendSuccess(() -> RelicText.component("command.info.main_stat",
                    RelicStatDisplay.formatBonus(held, data.getMainStat(), data.getMainStatValue(), EquipmentSlot.MAINHAND),
                    RelicText.statName(data.getMainStat().name())), false);
            }

            // Progress is measured against the next level's requirement, e.g. a level-3 relic
            // shows its current XP out of getXPForLevel(4).
            int xpNeeded = RelicData.getXPForLevel(data.getLevel() + 1);
            source.sendSuccess(() -> RelicText.component("command.info.xp", data.getCurrentXP(), xpNeeded), false);

            if (!data.getSubStats().isEmpty()) {
                source.sendSuccess(() -> RelicText.component("command.info.sub_stats"), false);
                for (SubStat sub : data.getSubStats()) {
                    // Built once per sub stat so each lambda captures its own value; an upgrade
                    // count of 2 gives " (+2)", and 0 gives an empty suffix.
                    String upgradeStr = sub.getUpgradeCount() > 0 ? " (+" + sub.getUpgradeCount() + ")" : "";
                    source.sendSuccess(() -> RelicText.component("command.info.sub_stat",
                        RelicStatDisplay.formatBonus(held, sub.getType(), sub.getValue(), EquipmentSlot.MAINHAND),
                        RelicText.statName(sub.getType().name()),
                        upgradeStr), false);
                }
            }

            return 1;
        } catch (Exception e) {
            source.sendFailure(RelicText.component("command.error", e.getMessage()));
            return 0;
        }
    }

    /**
     * Adds each relic stat over every equipment slot, then any set bonuses, and prints one line
     * per stat group. Crit lines always print; the other groups print only when their total is
     * above zero.
     */
    private int cmdStats(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();

        try {
            ServerPlayer player = source.getPlayerOrException();

            source.sendSuccess(() -> RelicText.component("command.stats.heading"), false);

            // Gather stats from all equipped relics (including phantom slot stats)
            double totalCritRate = RelicConfig.getBaseCritRate();
            // Only the two crit totals start from configured base values; every other total starts
            // at 0.
            double totalCritDmg = RelicConfig.getBaseCritDamage();
            double totalAtkFlat = 0;
            double totalAtkPct = 0;
            double totalDefFlat = 0;
            double totalDefPct = 0;
            double totalHpFlat = 0;
            double totalHpPct = 0;
            double totalMoveSpd = 0;
            double totalAtkSpd = 0;
            double totalJumpSpd = 0;
            double totalLuck = 0;

            // Each slot's stack comes from PhantomSlotHandler.getEffectiveItemForStats instead of
            // the slot itself, so what counts for stats is decided there.
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack stack = PhantomSlotHandler.getEffectiveItemForStats(player, slot);
                if (!stack.isEmpty() && RelicDataManager.hasRelicData(stack)) {
                    RelicData data = RelicDataManager.getRelicData(stack);
                    if (data != null) {
                        // The offhand is scaled by the configured efficiency, every other slot by
                        // 1.0, and the result is multiplied by the material tier multiplier.
                        // Example: efficiency 0.5, tier multiplier 1.2 and 10 crit rate on the
                        // offhand relic add 10 × 0.6 = 6.0.
                        double offhandMult = (slot == EquipmentSlot.OFFHAND) ? RelicConfig.OFFHAND_STAT_EFFICIENCY.get() : 1.0;
                        double tierMult = MaterialTier.fromItem(stack).getStatMultiplier() * offhandMult;
                        totalCritRate += data.getTotalStatValue(StatType.CRIT_RATE) * tierMult;
                        totalCritDmg += data.getTotalStatValue(StatType.CRIT_DAMAGE) * tierMult;
                        totalAtkFlat += data.getTotalStatValue(StatType.ATK_FLAT) * tierMult;
                        totalAtkPct += data.getTotalStatValue(StatType.ATK_PERCENT) * tierMult;
                        totalDefFlat += data.getTotalStatValue(StatType.DEF_FLAT) * tierMult;
                        totalDefPct += data.getTotalStatValue(StatType.DEF_PERCENT) * tierMult;
                        totalHpFlat += data.getTotalStatValue(StatType.HP_FLAT) * tierMult;
                        totalHpPct += data.getTotalStatValue(StatType.HP_PERCENT) * tierMult;
                        totalMoveSpd += data.getTotalStatValue(StatType.MOVEMENT_SPEED) * tierMult;
                        totalAtkSpd += data.getTotalStatValue(StatType.ATTACK_SPEED) * tierMult;
                        totalJumpSpd += data.getTotalStatValue(StatType.JUMP_SPEED) * tierMult;
                        totalLuck += data.getTotalStatValue(StatType.LUCK_PERCENT) * tierMult;
                    }
                }
            }

            // Add set bonus stats if enabled
            if (RelicConfig.areSetBonusesEnabled()) {
                // Set bonuses are added without any tier or offhand scaling, and only for these
                // seven stats; flat ATK, DEF and HP, attack speed and jump speed get no set bonus
                // here.
                totalCritRate += SetBonusManager.getSetStatBonus(player, StatType.CRIT_RATE);
                totalCritDmg += SetBonusManager.getSetStatBonus(player, StatType.CRIT_DAMAGE);
                totalAtkPct += SetBonusManager.getSetStatBonus(player, StatType.ATK_PERCENT);
                totalDefPct += SetBonusManager.getSetStatBonus(player, StatType.DEF_PERCENT);
                totalHpPct += SetBonusManager.getSetStatBonus(player, StatType.HP_PERCENT);
                totalMoveSpd += SetBonusManager.getSetStatBonus(player, StatType.MOVEMENT_SPEED);
                totalLuck += SetBonusManager.getSetStatBonus(player, StatType.LUCK_PERCENT);
            }

            // Display total stats with colored icons
            final double fCritRate = totalCritRate, fCritDmg = totalCritDmg;
            // Formatted to one decimal with a percent sign, e.g. 12.345 shows as "12.3%".
            source.sendSuccess(() -> RelicText.component("command.stats.single", "\u2726", RelicText.get("stat.crit_rate.short"), String.format("%.1f%%", fCritRate)), false);
            source.sendSuccess(() -> RelicText.component("command.stats.single", "\u2727", RelicText.get("stat.crit_damage.short"), String.format("%.1f%%", fCritDmg)), false);

            final double fAtkF = totalAtkFlat, fAtkP = totalAtkPct;
            final double fDefF = totalDefFlat, fDefP = totalDefPct;
            final double fHpF = totalHpFlat, fHpP = totalHpPct;
            final double fMoveSpd = totalMoveSpd, fAtkSpd = totalAtkSpd, fJumpSpd = totalJumpSpd, fLuck = totalLuck;

            // A mixed line appears when either its flat or its percent total is positive, e.g.
            // flat 5 with percent 0 prints "5.0" and "0.0%". A group with both values at zero or
            // below is not shown.
            if (fAtkF > 0 || fAtkP > 0) {
                source.sendSuccess(() -> RelicText.component("command.stats.mixed", "\u2694", RelicText.get("stat.atk_flat.short"),
                    String.format("%.1f", fAtkF), String.format("%.1f%%", fAtkP)), false);
            }
            if (fDefF > 0 || fDefP > 0) {
                source.sendSuccess(() -> RelicText.component("command.stats.mixed", "\u26E8", RelicText.get("stat.def_flat.short"),
                    String.format("%.1f", fDefF), String.format("%.1f%%", fDefP)), false);
            }
            if (fHpF > 0 || fHpP > 0) {
                source.sendSuccess(() -> RelicText.component("command.stats.mixed", "\u2764", RelicText.get("stat.hp_flat.short"),
                    String.format("%.1f", fHpF), String.format("%.1f%%", fHpP)), false);
            }
            // These single-value lines carry an explicit "+" and are skipped unless the total is
            // above zero.
            if (fMoveSpd > 0) {
                source.sendSuccess(() -> RelicText.component("command.stats.single", "\u27A4", RelicText.get("stat.movement_speed.short"), String.format("+%.1f%%", fMoveSpd)), false);
            }
            if (fAtkSpd > 0) {
                source.sendSuccess(() -> RelicText.component("command.stats.single", "\u26A1", RelicText.get("stat.attack_speed.short"), String.format("+%.1f%%", fAtkSpd)), false);
            }
            if (fJumpSpd > 0) {
                source.sendSuccess(() -> RelicText.component("command.stats.single", "\u2191", RelicText.get("stat.jump_speed.short"), String.format("+%.1f%%", fJumpSpd)), false);
            }
            if (fLuck > 0) {
                // Luck is labelled with the stat's ".name" key, while the other lines use ".short"
                // keys.
                source.sendSuccess(() -> RelicText.component("command.stats.single", "\u2618", RelicText.get("stat.luck_percent.name"), String.format("+%.1f%%", fLuck)), false);
            }

            return 1;
        } catch (Exception e) {
            source.sendFailure(RelicText.component("command.error", e.getMessage()));
            return 0;
        }
    }

    /**
     * First step of recycling: validates the held relic, works out how many tier-3 cores it would
     * return, records a PendingRecycle for the player and sends a RecyclePreviewPacket. Nothing in
     * the inventory changes here.
     */
    private int cmdRecycle(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();

        // Checked before resolving the player, so the disabled message is returned even for a
        // non-player source.
        if (!RelicConfig.isRecyclingEnabled()) {
            source.sendFailure(RelicText.component("command.recycle.disabled"));
            return 0;
        }

        try {
            ServerPlayer player = source.getPlayerOrException();
            ItemStack held = player.getMainHandItem();

            if (held.isEmpty()) {
                source.sendFailure(RelicText.component("command.recycle.must_hold"));
                source.sendFailure(RelicText.component("command.recycle.hold_tip"));
                return 0;
            }

            if (!RelicDataManager.hasRelicData(held)) {
                source.sendFailure(RelicText.component("command.recycle.no_data"));
                source.sendFailure(RelicText.component("command.recycle.data_tip"));
                return 0;
            }

            RelicData data = RelicDataManager.getRelicData(held);
            if (data == null) {
                source.sendFailure(RelicText.component("command.read_failed"));
                return 0;
            }

            // A relic at level 0 or lower is refused even if it holds partial XP toward level 1.
            if (data.getLevel() <= 0) {
                source.sendFailure(RelicText.component("command.recycle.no_levels"));
                source.sendFailure(RelicText.component("command.recycle.level_tip"));
                return 0;
            }

            // Prevent creative mode exploit
            if (player.isCreative()) {
                source.sendFailure(RelicText.component("command.recycle.creative_disabled"));
                return 0;
            }

            // Calculate total XP invested
            int totalXPInvested = RelicData.getTotalXPToLevel(data.getLevel()) + data.getCurrentXP();
            // Refund is the XP invested up to the current level plus the XP toward the next level,
            // times the configured percent. With integer division into cores and a floor of one,
            // e.g. 1000 + 200 invested at 50% gives 600 XP, and a core worth 250 XP gives 600 /
            // 250 = 2 cores. Any refund below one core's value still yields 1. A core XP value of
            // 0 throws ArithmeticException, which is reported as command.error.
            double refundPercent = RelicConfig.RECYCLE_REFUND_PERCENT.get() / 100.0;
            int refundXP = (int)(totalXPInvested * refundPercent);
            int tier3XP = RelicConfig.ASTER_CORE_T3_XP.get();
            int coresReturned = Math.max(1, refundXP / tier3XP);

            // Store slot and registry name to prevent race condition
            int mainhandSlot = player.getInventory().getSelectedSlot();
            // Storing a new entry replaces any earlier pending recycle for the same player, so
            // only the most recent preview can be confirmed.
            String itemRegistryName = BuiltInRegistries.ITEM
                .getKey(held.getItem()).toString();

            // Store pending recycle data with validation info for confirmation
            pendingRecycles.put(player.getUUID(), new PendingRecycle(coresReturned, mainhandSlot, itemRegistryName, data.getLevel()));

            // Get item name for display
            var rarity = RarityManager.getRarityForDisplay(held);
            // Falls back to COMMON for the preview's colour, rarity name and level cap when no
            // rarity is found.
            if (rarity == null) rarity = ItemRarityTier.COMMON;

            // Encode preview data and send to client GUI instead of chat
            Component itemName = held.getHoverName();
            int rarityColor = rarity.getBaseColor();
            String rarityName = rarity.name();
            int maxLevel = RelicData.getMaxLevel(rarity);
            // Without a main stat, the preview gets the placeholder name "MAIN", the icon "?" and
            // the raw stored value. Otherwise the value goes through
            // RelicStatDisplay.effectiveValue, as each sub stat does below.
            String mainStatName = data.getMainStat() != null
                ? data.getMainStat().name() : "MAIN";
            String mainStatIcon = data.getMainStat() != null
                ? data.getMainStat().getIcon() : "?";
            double mainStatValue = data.getMainStat() != null
                ? RelicStatDisplay.effectiveValue(held, data.getMainStat(), data.getMainStatValue())
                : data.getMainStatValue();

            List<RecyclePreviewPacket.SubStatEntry> subEntries = new ArrayList<>();
            for (SubStat ss : data.getSubStats()) {
                subEntries.add(new RecyclePreviewPacket.SubStatEntry(
                    ss.getType().name(), ss.getType().getIcon(),
                    RelicStatDisplay.effectiveValue(held, ss.getType(), ss.getValue()),
                    ss.getUpgradeCount()));
            }

            // The core count shown here is what handleRecycleConfirm pays out only if the config
            // and the relic's level and XP are the same at confirmation, since that method
            // recomputes it.
            RecyclePreviewPacket pkt = new RecyclePreviewPacket(
                itemName, getRecycleTargetItemTypeLabel(held), rarityColor, rarityName, data.getLevel(), maxLevel, mainStatName, mainStatIcon,
                mainStatValue, subEntries, coresReturned, data.getRerollCount());
            // The preview goes only to the requesting player; recycling happens later, when
            // handleRecycleConfirm receives the player's answer.
            PacketDistributor.sendToPlayer(player, pkt);

            return 1;
        } catch (Exception e) {
            source.sendFailure(RelicText.component("command.error", e.getMessage()));
            return 0;
        }
    }

    /**
     * Checks run in order and the first match wins: armor, then weapon (including bows, crossbows
     * and tridents), then tool (including fishing rods), then shield. A null, empty or unmatched
     * stack gives "item". The labels are plain English strings, not translation keys.
     */
    private static String getRecycleTargetItemTypeLabel(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return "item";
        }

        Item item = stack.getItem();
        if (RelicDataManager.isArmor(stack)) {
            return "armor piece";
        }
        if (RelicDataManager.isWeapon(stack)
            || item instanceof BowItem
            || item instanceof CrossbowItem
            || item instanceof TridentItem) {
            return "weapon";
        }
        if (RelicDataManager.isUtilityTool(stack)
            || item instanceof FishingRodItem) {
            return "tool";
        }
        if (item instanceof ShieldItem) {
            return "shield";
        }
        return "item";
    }

    /**
     * Handles the actual recycling when player confirms.
     */
    public static void handleRecycleConfirm(ServerPlayer player, boolean confirmed) {
        // The entry is removed before any check, so each preview can be answered once; a declined,
        // expired or failed confirmation needs a new /recycle. With no pending entry the call does
        // nothing.
        PendingRecycle pending = pendingRecycles.remove(player.getUUID());
        if (pending == null) {
            return;
        }

        // A declined recycle is dropped silently, without a message.
        if (!confirmed) {
            return;
        }

        // Check if recycle is still valid (not too old)
        if (System.currentTimeMillis() - pending.timestamp > 30000) {
            player.sendSystemMessage(RelicText.component("command.recycle.expired"));
            return;
        }

        // Verify player still has same item in mainhand
        if (player.getInventory().getSelectedSlot() != pending.mainhandSlot) {
            player.sendSystemMessage(RelicText.component("command.recycle.slot_changed"));
            return;
        }

        // Re-checked because the stack in the remembered slot may have been used up or replaced by
        // an item without relic data since the preview.
        ItemStack held = player.getMainHandItem();
        if (held.isEmpty() || !RelicDataManager.hasRelicData(held)) {
            player.sendSystemMessage(RelicText.component("command.recycle.invalid_relic"));
            return;
        }

        // Verify it's the same item type
        String currentRegistryName = BuiltInRegistries.ITEM
            .getKey(held.getItem()).toString();
        if (!currentRegistryName.equals(pending.itemRegistryName)) {
            player.sendSystemMessage(RelicText.component("command.recycle.item_changed"));
            return;
        }

        RelicData data = RelicDataManager.getRelicData(held);
        // Data that no longer reads, or a level that has dropped to 0 or lower, stops the recycle
        // before the level comparison.
        if (data == null || data.getLevel() <= 0) {
            player.sendSystemMessage(RelicText.component("command.recycle.invalid_data"));
            return;
        }

        // Verify level hasn't changed (to prevent level-up exploits)
        if (data.getLevel() != pending.relicLevel) {
            player.sendSystemMessage(RelicText.component("command.recycle.modified"));
            return;
        }

        // Prevent creative mode exploit
        if (player.isCreative()) {
            player.sendSystemMessage(RelicText.component("command.recycle.creative_disabled"));
            return;
        }

        // Calculate total XP invested
        int totalXPInvested = RelicData.getTotalXPToLevel(data.getLevel()) + data.getCurrentXP();
        // The refund uses the current config and relic data with the same formula as cmdRecycle;
        // the two must stay in step or the preview and the payout will differ.
        double refundPercent = RelicConfig.RECYCLE_REFUND_PERCENT.get() / 100.0;
        int refundXP = (int)(totalXPInvested * refundPercent);
        int tier3XP = RelicConfig.ASTER_CORE_T3_XP.get();
        int coresReturned = Math.max(1, refundXP / tier3XP);

        // Create aster cores first, then delete the relic
        // Spawn overflow instead of discarding if inventory is full
        List<ItemStack> coreStacks = new ArrayList<>();
        // Cores are split into stacks of at most 64, e.g. 150 cores become 64, 64 and 22.
        int remaining = coresReturned;
        while (remaining > 0) {
            int stackSize = Math.min(remaining, 64);
            ItemStack cores = new ItemStack(ModItems.ASTER_CORE_TIER3.get(), stackSize);
            // Every stack is built and checked before the relic is touched, so this abort leaves
            // the relic in place and pays nothing.
            if (cores.isEmpty()) {
                player.sendSystemMessage(RelicText.component("command.recycle.internal_error"));
                return;
            }
            coreStacks.add(cores);
            remaining -= stackSize;
        }
        // Removes one item from the held stack, and only after all core stacks exist, so the relic
        // is never consumed without cores ready to give.
        held.shrink(1);
        for (ItemStack cores : coreStacks) {
            // A stack the inventory cannot take is spawned as an item entity at the player's
            // position, so no cores are lost.
            if (!player.addItem(cores)) {
                ItemEntity drop = new ItemEntity(
                    player.level(), player.getX(), player.getY(), player.getZ(), cores);
                player.level().addFreshEntity(drop);
            }
        }

        // The success message reports the count computed during this confirmation.
        player.sendSystemMessage(RelicText.component("command.recycle.success", coresReturned));
    }

    /**
     * Operator command that sets the held relic's level to the argument, bounded by the relic's
     * rarity cap, and resets its XP to 0.
     */
    private int cmdSetLevel(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        // Read before the try block; Brigadier has already held it to the range 0..24.
        int targetLevel = IntegerArgumentType.getInteger(ctx, "level");

        try {
            ServerPlayer player = source.getPlayerOrException();
            ItemStack held = player.getMainHandItem();

            if (held.isEmpty()) {
                source.sendFailure(RelicText.component("command.must_hold_item"));
                return 0;
            }

            if (!RelicDataManager.hasRelicData(held)) {
                source.sendFailure(RelicText.component("command.no_relic_data"));
                return 0;
            }

            RelicData data = RelicDataManager.getRelicData(held);
            if (data == null) {
                source.sendFailure(RelicText.component("command.read_failed"));
                return 0;
            }

            // Get rarity and check max level
            ItemRarityTier rarity = RarityManager.getRarityForDisplay(held);
            // The rarity cap can be lower than the argument bound of 24; a null rarity uses
            // COMMON's cap.
            if (rarity == null) rarity = ItemRarityTier.COMMON;
            int maxLevel = RelicData.getMaxLevel(rarity);

            // A target over the cap is refused with no change, e.g. a target of 20 on a relic
            // whose rarity caps at 12.
            if (targetLevel > maxLevel) {
                source.sendFailure(RelicText.component("command.setlevel.max", RelicText.rarity(rarity.name()), maxLevel));
                return 0;
            }

            // Set the level
            int oldLevel = data.getLevel();
            // Raising the level steps through each intermediate level, so every upgrade milestone
            // crossed triggers its own sub-stat upgrade, e.g. going from 3 to 8 runs levels 4
            // through 8 in turn. Lowering only sets the level and main stat value and leaves
            // sub-stat upgrades already applied untouched.
            if (targetLevel > oldLevel) {
                // Leveling up - use level system to handle upgrades
                for (int l = oldLevel + 1; l <= targetLevel; l++) {
                    data.setLevel(l);
                    data.recalculateMainStatValue();
                    if (RelicData.isUpgradeMilestone(l)) {
                        RelicDataManager.processSubStatUpgrade(data);
                    }
                }
            } else {
                // Setting lower - just set the level directly
                data.setLevel(targetLevel);
                data.recalculateMainStatValue();
            }
            // XP is cleared in both directions, including when the target equals the current
            // level. These changes reach the item only through saveRelicData.
            data.setCurrentXP(0); // Reset XP for current level

            // Save the data
            RelicDataManager.saveRelicData(held, data);

            source.sendSuccess(() -> RelicText.component("command.setlevel.success", targetLevel), false);

            return 1;
        } catch (Exception e) {
            source.sendFailure(RelicText.component("command.error", e.getMessage()));
            return 0;
        }
    }

    /**
     * Operator command that strips the whole "VelroVelData" compound from the held item's custom
     * data.
     */
    private int cmdResetRelic(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();

        try {
            ServerPlayer player = source.getPlayerOrException();
            ItemStack held = player.getMainHandItem();

            if (held.isEmpty()) {
                source.sendFailure(RelicText.component("command.must_hold_item"));
                return 0;
            }

            // Check for any data
            var customData = held.get(DataComponents.CUSTOM_DATA);
            // Checks the raw custom data component for the key instead of using hasRelicData, so
            // even data that getRelicData cannot read can still be cleared.
            if (customData == null || !customData.contains("VelroVelData")) {
                source.sendFailure(RelicText.component("command.no_relic_data"));
                return 0;
            }

            // Remove ALL Sol's Relic data from the item
            CustomData.update(DataComponents.CUSTOM_DATA, held, tag -> {
                // Only this key is removed; any other entries in the item's custom data tag are
                // kept.
                tag.remove("VelroVelData");
            });

            source.sendSuccess(() -> RelicText.component("command.reset.success"), false);

            return 1;
        } catch (Exception e) {
            source.sendFailure(RelicText.component("command.error", e.getMessage()));
            return 0;
        }
    }

    /**
     * Reloads the JSON configs through RelicConfig. It needs no player, so it also works from the
     * console, and any exception is reported with reload.failed.
     */
    private int cmdReload(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();

        try {
            RelicConfig.loadJsonConfigs();
            source.sendSuccess(() -> RelicText.component("command.reload.success"), false);
            return 1;
        } catch (Exception e) {
            source.sendFailure(RelicText.component("command.reload.failed", e.getMessage()));
            return 0;
        }
    }

    /**
     * Lists the player commands for everyone, and the admin section only for sources that pass the
     * gamemaster check the admin subcommands also require. It has no try block and needs no
     * player.
     */
    private int cmdHelp(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();

        source.sendSuccess(() -> RelicText.component("command.help.heading"), false);
        source.sendSuccess(() -> RelicText.component("command.help.info"), false);
        source.sendSuccess(() -> RelicText.component("command.help.stats"), false);
        source.sendSuccess(() -> RelicText.component("command.help.recycle"), false);
        source.sendSuccess(() -> RelicText.component("command.help.help"), false);

        // Admin commands (only for OPs)
        if (Commands.LEVEL_GAMEMASTERS.check(source.permissions())) {
            source.sendSuccess(() -> RelicText.component("command.help.admin_heading"), false);
            source.sendSuccess(() -> RelicText.component("command.help.setlevel"), false);
            source.sendSuccess(() -> RelicText.component("command.help.reset"), false);
            source.sendSuccess(() -> RelicText.component("command.help.reload"), false);
        }

        return 1;
    }
}
