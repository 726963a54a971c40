/*
 * Runs a two-step relic ascension at the Aster table. initiate checks the relic against a
 * resonance core, builds a repeatable preview of the ascended data, stores it per player in
 * PENDING and sends a preview packet. handleConfirm takes that entry out of PENDING, reads the
 * table slots again, re-checks them and makes sure the core level, upgrade seed and relic level
 * are unchanged. It then writes the previewed rarity and data onto a copy and commits it through
 * AnvilHandler. A player can hold only one pending ascension at a time, so handleConfirm or clear
 * must run before another preview can start.
 */
package com.velrovel.handler;

import com.itemrarity.config.RarityConfig;
import com.itemrarity.rarity.ItemRarityTier;
import com.itemrarity.rarity.RarityManager;
import com.velrovel.VelroVelMod;
import com.velrovel.core.RelicData;
import com.velrovel.core.RelicDataManager;
import com.velrovel.core.StatType;
import com.velrovel.core.SubStat;
import com.velrovel.item.ResonanceCoreItem;
import com.velrovel.menu.AsterTableMenu;
import com.velrovel.network.ResonanceAscensionPreviewPacket;
import com.velrovel.network.ResonanceAscensionResultPacket;
import com.velrovel.util.RelicStatDisplay;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ResonanceAscensionManager {
    /**
     * Keyed by player UUID. An entry lives from initiate until handleConfirm removes it or clear
     * is called.
     */
    private static final Map<UUID, PendingAscension> PENDING = new ConcurrentHashMap<>();

    private ResonanceAscensionManager() {}

    public static boolean hasPending(UUID playerUUID) {
        return PENDING.containsKey(playerUUID);
    }

    /**
     * Drops the pending preview without sending any result packet. Until this or handleConfirm
     * runs, initiate returns early for this player.
     */
    public static void clear(UUID playerUUID) {
        PENDING.remove(playerUUID);
    }

    public static void initiate(ServerPlayer player, ItemStack relicStack, ItemStack coreStack) {
        UUID uuid = player.getUUID();
        // A second initiate while a preview is open is ignored without a message, so the preview
        // the player already saw stays the one that gets committed.
        if (PENDING.containsKey(uuid)) return;
        if (!(coreStack.getItem() instanceof ResonanceCoreItem core)) return;

        // An eligible relic that has no data yet gets a rarity and then relic data here. Without
        // this, it would fail validate's no_data check on its first visit to the table.
        if (!RelicDataManager.hasRelicData(relicStack) && RelicDataManager.isRelicEligible(relicStack)) {
            RarityManager.assignRarityIfNeeded(relicStack);
            RelicDataManager.assignRelicData(relicStack);
        }

        Validation validation = validate(relicStack, core);
        if (!validation.valid()) {
            player.displayClientMessage(Component.translatable(validation.message()), true);
            return;
        }

        RelicData current = validation.data();
        // The seed depends only on the item id, set key, upgrade seed, both rarities, core level,
        // ascension level and stat names. Reopening the preview for the same relic and core
        // therefore yields the same preview data.
        long ascensionSeed = computeStableAscensionSeed(relicStack, current, validation.currentRarity(), core.getTargetRarity(), core.getLevel());
        RelicData preview = RelicDataManager.createAscendedData(current, core.getTargetRarity(), ascensionSeed, core.getLevel());
        // The copied relic and core stacks are later handed to the commit call. That call reports
        // SNAPSHOT_MISMATCH when the table contents no longer match them.
        PendingAscension pending = new PendingAscension(
            relicStack.copy(),
            coreStack.copy(),
            current,
            preview,
            core.getLevel(),
            validation.currentRarity(),
            core.getTargetRarity(),
            relicStack.getHoverName()
        );
        PENDING.put(uuid, pending);

        PacketDistributor.sendToPlayer(player, new ResonanceAscensionPreviewPacket(
            pending.itemName,
            pending.currentRarity.name(),
            pending.currentRarity.getBaseColor(),
            pending.targetRarity.name(),
            pending.targetRarity.getBaseColor(),
            current.getLevel(),
            RelicData.getMaxLevel(pending.currentRarity),
            core.getLevel(),
            snapshot(current, relicStack),
            snapshot(preview, relicStack)
        ));
    }

    public static void handleConfirm(ServerPlayer player, boolean confirmed) {
        UUID uuid = player.getUUID();
        // Removing the entry first means it is used up on cancel and on every failure path, so
        // each preview can be confirmed at most once.
        PendingAscension pending = PENDING.remove(uuid);
        if (pending == null) return;
        if (!confirmed) return;
        // The menu may have been closed between the preview and the confirm. In that case nothing
        // is consumed.
        if (!(player.containerMenu instanceof AsterTableMenu menu)) {
            sendResult(player, false, pending, "solsrelicsystem.validation.ascension.table_closed");
            return;
        }

        ItemStack relic = menu.getSlot(AsterTableMenu.RELIC_SLOT).getItem();
        ItemStack coreStack = menu.getSlot(AsterTableMenu.MATERIAL_SLOT).getItem();
        if (!(coreStack.getItem() instanceof ResonanceCoreItem core)) {
            sendResult(player, false, pending, "solsrelicsystem.validation.ascension.core_removed");
            return;
        }
        // A core of a different level would not match the stored preview, which was built using
        // pending.coreLevel.
        if (core.getLevel() != pending.coreLevel || coreStack.getCount() < 1) {
            sendResult(player, false, pending, "solsrelicsystem.validation.ascension.core_changed");
            return;
        }

        Validation validation = validate(relic, core);
        if (!validation.valid()) {
            sendResult(player, false, pending, validation.message());
            return;
        }

        RelicData current = validation.data();
        // The preview was computed from originalData, so a different upgrade seed or level means
        // the relic was swapped or changed since initiate.
        if (current == null || current.getUpgradeSeed() != pending.originalData.getUpgradeSeed() || current.getLevel() != pending.originalData.getLevel()) {
            sendResult(player, false, pending, "solsrelicsystem.validation.ascension.relic_changed");
            return;
        }

        // The output is a copy, and the table stacks are only changed through the commit call,
        // which consumes 1 core.
        ItemStack output = relic.copy();
        RarityManager.storeRarity(output, pending.targetRarity);
        RelicDataManager.saveRelicData(output, pending.previewData);
        AnvilHandler.CommitResult commit = AnvilHandler.storeOutputAndConsumeAsterTable(
            player,
            pending.relicSnapshot,
            pending.coreSnapshot,
            output,
            1
        );
        // SNAPSHOT_MISMATCH maps to contents_changed. Any other non-success result is reported as
        // inventory_full.
        if (commit != AnvilHandler.CommitResult.SUCCESS) {
            sendResult(player, false, pending,
                commit == AnvilHandler.CommitResult.SNAPSHOT_MISMATCH
                    ? "solsrelicsystem.validation.ascension.contents_changed"
                    : "solsrelicsystem.validation.ascension.inventory_full");
            return;
        }

        sendResult(player, true, pending, "");
        VelroVelMod.LOGGER.debug("Ascended relic for {}: {} {} -> {}",
            player.getName().getString(),
            pending.itemName,
            pending.currentRarity.name(),
            pending.targetRarity.name()
        );
    }

    /**
     * Checks run in order and the first failure's translation key is returned. A relic whose level
     * is below the maximum for its rarity is rejected with the max_level key, so only fully
     * levelled relics can ascend.
     */
    private static Validation validate(ItemStack relicStack, ResonanceCoreItem core) {
        if (relicStack.isEmpty()) {
            return Validation.invalid("solsrelicsystem.validation.ascension.place_relic");
        }
        if (RelicDataManager.isSpecialRelic(relicStack)) {
            return Validation.invalid("solsrelicsystem.validation.ascension.special_relic");
        }
        if (!RelicDataManager.hasRelicData(relicStack)) {
            return Validation.invalid("solsrelicsystem.validation.ascension.no_data");
        }
        String setIdKey = RarityManager.buildSetIdKey(relicStack);
        if (RarityManager.hasFixedRarity(relicStack) || RarityConfig.hasSetIdFixedRarity(setIdKey)) {
            return Validation.invalid("solsrelicsystem.validation.ascension.fixed_rarity");
        }
        RelicData data = RelicDataManager.getRelicData(relicStack);
        if (data == null) {
            return Validation.invalid("solsrelicsystem.validation.ascension.data_unavailable");
        }
        // A relic with no displayed rarity is treated as COMMON, so it can only use a core whose
        // source rarity is COMMON.
        ItemRarityTier currentRarity = RarityManager.getRarityForDisplay(relicStack);
        if (currentRarity == null) {
            currentRarity = ItemRarityTier.COMMON;
        }
        if (currentRarity != core.getSourceRarity()) {
            // The key is built from the source tier's name in lower case; a tier named EPIC would
            // give "solsrelicsystem.validation.ascension.requires_epic".
            return Validation.invalid("solsrelicsystem.validation.ascension.requires_"
                + core.getSourceRarity().name().toLowerCase(Locale.ROOT));
        }
        int maxLevel = RelicDataManager.getMaxLevel(relicStack, currentRarity);
        if (data.getLevel() < maxLevel) {
            return Validation.invalid("solsrelicsystem.validation.ascension.max_level");
        }
        if (!canReachTargetRarity(relicStack, core.getTargetRarity())) {
            return Validation.invalid("solsrelicsystem.validation.ascension.pool_cap");
        }
        return Validation.valid(data, currentRarity);
    }

    /**
     * The first pool found decides the result: the set-id pool, then a pool registered for the
     * item's registry id, then the default weapon/armor pool if the stack uses rarity pools. With
     * none of these, the target is unreachable.
     */
    private static boolean canReachTargetRarity(ItemStack stack, ItemRarityTier targetRarity) {
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        String setIdKey = RarityManager.buildSetIdKey(stack);
        RarityConfig.RarityChancePool setIdPool = RarityConfig.getSetIdRarityPool(setIdKey);
        if (setIdPool != null) return poolAllows(setIdPool, targetRarity);
        if (id != null && RarityConfig.hasRarityPool(id.toString())) {
            RarityConfig.RarityChancePool pool = RarityConfig.getRarityPoolForItem(id.toString());
            return poolAllows(pool, targetRarity);
        }
        if (RarityManager.usesRarityPool(stack)) {
            return poolAllows(RarityConfig.getDefaultWeaponArmorPool(), targetRarity);
        }
        return false;
    }

    /**
     * Only the pool's tier keys are read, not their chance values. For example, a pool holding
     * tiers of ordinal 0 to 2 rejects a target of ordinal 3 but allows a target of ordinal 2.
     */
    private static boolean poolAllows(RarityConfig.RarityChancePool pool, ItemRarityTier targetRarity) {
        if (pool == null) return false;
        for (ItemRarityTier tier : pool.getChances().keySet()) {
            if (tier.ordinal() >= targetRarity.ordinal()) return true;
        }
        return false;
    }

    /**
     * Each value is folded into the running seed in a fixed order, so reordering these lines
     * changes every preview. Sub-stats contribute only their type names, not their values.
     */
    private static long computeStableAscensionSeed(ItemStack stack, RelicData data, ItemRarityTier currentRarity, ItemRarityTier targetRarity, int coreLevel) {
        long seed = 0x6A09E667F3BCC909L;
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        seed = mix(seed, id != null ? id.toString() : "unknown");
        seed = mix(seed, RarityManager.buildSetIdKey(stack));
        seed = mix(seed, data.getUpgradeSeed());
        seed = mix(seed, currentRarity.ordinal());
        seed = mix(seed, targetRarity.ordinal());
        seed = mix(seed, coreLevel);
        seed = mix(seed, data.getAscensionLevel());
        seed = mix(seed, data.getMainStat() != null ? data.getMainStat().name() : "NONE");
        for (SubStat sub : data.getSubStats()) {
            seed = mix(seed, sub.getType() != null ? sub.getType().name() : "NONE");
        }
        // A zero result is swapped for a fixed non-zero constant, so the seed passed to
        // createAscendedData is never 0.
        return seed == 0L ? 0x2545F4914F6CDD1DL : seed;
    }

    /**
     * Each character is mixed in turn by its numeric value, so an empty string leaves the seed
     * unchanged. A null string mixes one fixed constant instead.
     */
    private static long mix(long seed, String value) {
        if (value == null) return mix(seed, 0x9E3779B97F4A7C15L);
        long result = seed;
        for (int i = 0; i < value.length(); i++) {
            result = mix(result, value.charAt(i));
        }
        return result;
    }

    /**
     * Combines the value with shifted copies of the seed, then applies alternating xor-shift and
     * multiply rounds so that every input bit affects the whole 64-bit result.
     */
    private static long mix(long seed, long value) {
        long result = seed ^ (value + 0x9E3779B97F4A7C15L + (seed << 6) + (seed >>> 2));
        result ^= (result >>> 33);
        result *= 0xFF51AFD7ED558CCDL;
        result ^= (result >>> 33);
        result *= 0xC4CEB9FE1A85EC53L;
        result ^= (result >>> 33);
        return result;
    }

    /**
     * The main stat always comes first, flagged true with an upgrade count of 0. When there is no
     * main stat, it falls back to "MAIN", "✦" and the raw main value. Sub-stats follow in their
     * stored order, with values passed through RelicStatDisplay.effectiveValue.
     */
    private static java.util.List<ResonanceAscensionPreviewPacket.StatSnapshot> snapshot(RelicData data, ItemStack stack) {
        java.util.List<ResonanceAscensionPreviewPacket.StatSnapshot> list = new java.util.ArrayList<>();
        StatType main = data.getMainStat();
        list.add(new ResonanceAscensionPreviewPacket.StatSnapshot(
            main != null ? main.name() : "MAIN",
            main != null ? main.getIcon() : "✦",
            main != null ? RelicStatDisplay.effectiveValue(stack, main, data.getMainStatValue()) : data.getMainStatValue(),
            0,
            true
        ));
        for (SubStat sub : data.getSubStats()) {
            StatType type = sub.getType();
            list.add(new ResonanceAscensionPreviewPacket.StatSnapshot(
                type.name(),
                type.getIcon(),
                RelicStatDisplay.effectiveValue(stack, type, sub.getValue()),
                sub.getUpgradeCount(),
                false
            ));
        }
        return list;
    }

    /**
     * The result packet is always sent. The action-bar message appears only on failure with a
     * non-empty key; success passes "".
     */
    private static void sendResult(ServerPlayer player, boolean success, PendingAscension pending, String message) {
        PacketDistributor.sendToPlayer(player, new ResonanceAscensionResultPacket(
            success,
            pending.itemName,
            pending.currentRarity.name(),
            pending.currentRarity.getBaseColor(),
            pending.targetRarity.name(),
            pending.targetRarity.getBaseColor(),
            pending.coreLevel,
            message
        ));
        if (!success && message != null && !message.isEmpty()) {
            player.displayClientMessage(Component.translatable(message), true);
        }
    }

    /**
     * Holds everything captured at initiate: stack copies for the commit check, the original data
     * for change detection, and the preview data that is written on success.
     */
    private record PendingAscension(
        ItemStack relicSnapshot,
        ItemStack coreSnapshot,
        RelicData originalData,
        RelicData previewData,
        int coreLevel,
        ItemRarityTier currentRarity,
        ItemRarityTier targetRarity,
        Component itemName
    ) {}

    /**
     * valid() carries the data and rarity with an empty message. invalid() carries only the
     * message key, with null data and rarity.
     */
    private record Validation(boolean valid, String message, RelicData data, ItemRarityTier currentRarity) {
        static Validation valid(RelicData data, ItemRarityTier currentRarity) {
            return new Validation(true, "", data, currentRarity);
        }

        static Validation invalid(String message) {
            return new Validation(false, message, null, null);
        }
    }
}
