/*
 * Server-side handling of the Aster Table's relic slot and material slot. Once both slots are
 * filled, it starts one of three flows depending on the material: a dust reroll, a resonance
 * ascension, or an Aster Core XP upgrade. For Aster Cores it simulates adding XP to find how many
 * cores to spend, then either commits at once or stores a PendingUpgradeState and sends a preview
 * packet. handleUpgradeConfirm re-checks the live slots against that stored preview before calling
 * executeUpgrade. executeUpgrade writes the new data onto a copy of the relic, consumes the inputs
 * through storeOutputAndConsumeAsterTable and sends the milestone popup. All per-player state sits
 * in static collections keyed by UUID, which are cleared on logout and partly by clearDedup.
 */
package com.velrovel.handler;

import com.itemrarity.rarity.ItemRarityTier;
import com.velrovel.VelroVelMod;
import com.velrovel.config.RelicConfig;
import com.velrovel.core.DustRerollManager;
import com.velrovel.core.RelicData;
import com.velrovel.core.RelicDataManager;
import com.velrovel.core.StatType;
import com.velrovel.core.SubStat;
import com.velrovel.item.AsterCoreItem;
import com.velrovel.item.DustOfEnlightenmentItem;
import com.velrovel.item.ResonanceCoreItem;
import com.velrovel.menu.AsterTableMenu;
import com.velrovel.network.AsterCorePreviewPacket;
import com.velrovel.network.MilestoneUpgradePacket;
import com.velrovel.util.RelicStatDisplay;
import com.velrovel.util.RelicText;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Tracks per-player pending state for Aster Core / Resonance / Dust flows
 * opened from the dedicated Aster Table menu.
 */
public class AnvilHandler {

    /**
     * Outcomes of storeOutputAndConsumeAsterTable. executeUpgrade shows the inventory-full message
     * only for NO_SPACE_OR_INVALID and returns silently on SNAPSHOT_MISMATCH.
     */
    enum CommitResult {
        SUCCESS,
        NO_SPACE_OR_INVALID,
        SNAPSHOT_MISMATCH
    }

    // Anti-double-processing guard
    private static final Set<UUID> processingPlayers = new HashSet<>();

    // Upgrade seed of each player's last successful upgrade.
    private static final Map<UUID, Long> lastUpgradedSeed = new HashMap<>();

    // Previews waiting for the player's confirmation
    private static final Map<UUID, PendingUpgradeState> pendingUpgrades = new HashMap<>();

    // Players whose next Aster Core preview is committed without confirmation
    private static final Set<UUID> skipNextConfirmation = new HashSet<>();

    /**
     * Register a player to have their next Aster Core preview auto-committed.
     */
    public static void addSkipConfirmation(UUID playerUUID) {
        // Adding a UUID that is already present changes nothing. The flag is consumed only when
        // initiateAsterCoreUpgrade reaches its commit-or-preview branch, so an earlier return
        // leaves it set for a later attempt.
        skipNextConfirmation.add(playerUUID);
    }

    /**
     * Stores the full upgrade preview state until the player confirms or
     * cancels it.
     */
    static class PendingUpgradeState {
        /**
         * Relic data as it was when the preview was built; handleUpgradeConfirm compares its level
         * and upgrade seed against the live relic.
         */
        final RelicData originalData;
        /**
         * Simulated post-upgrade data, saved onto a copy of the relic when the upgrade commits.
         */
        final RelicData previewData;
        final List<MilestoneUpgradePacket.MilestoneStep> milestoneSteps;
        final Component itemName;
        final int rarityColorValue;
        /**
         * Number of cores to consume; confirmation fails with a message if the material slot now
         * holds fewer.
         */
        final int coreCost;
        /**
         * Always xpPerCore multiplied by coreCost, as computed in initiateAsterCoreUpgrade.
         */
        final int totalXP;
        final boolean canUpgradeMore;
        final int maxLevel;
        final ItemRarityTier rarity; // rarity the preview was computed with
        /**
         * Compared with the XP value of the core in the material slot at confirm time, so swapping
         * to another core tier cancels the commit.
         */
        final int xpPerCore;         // XP granted by each core
        /**
         * Milliseconds at construction; the only field that is not final.
         */
        long timestamp;

        PendingUpgradeState(RelicData originalData, RelicData previewData,
                            List<MilestoneUpgradePacket.MilestoneStep> milestoneSteps,
                            Component itemName, int rarityColorValue,
                            int coreCost, int totalXP, boolean canUpgradeMore, int maxLevel,
                            ItemRarityTier rarity, int xpPerCore) {
            this.originalData = originalData;
            this.previewData = previewData;
            this.milestoneSteps = milestoneSteps;
            this.itemName = itemName;
            this.rarityColorValue = rarityColorValue;
            this.coreCost = coreCost;
            this.totalXP = totalXP;
            this.canUpgradeMore = canUpgradeMore;
            this.maxLevel = maxLevel;
            this.rarity = rarity;
            this.xpPerCore = xpPerCore;
            this.timestamp = System.currentTimeMillis();
        }
    }

    /**
     * Does nothing when the relic system is disabled, when either slot is empty, or when the
     * material is none of the three handled item types.
     */
    public static void handleAsterTableSlotsChanged(AsterTableMenu menu, ServerPlayer player) {
        if (!RelicConfig.isRelicSystemEnabled()) return;

        ItemStack left = menu.getRelicStack();
        ItemStack right = menu.getMaterialStack();
        if (left.isEmpty() || right.isEmpty()) return;

        // Each branch returns or is last, so at most one flow starts per call.
        if (right.getItem() instanceof DustOfEnlightenmentItem) {
            initiateDustReroll(player, left, right);
            return;
        }

        if (right.getItem() instanceof ResonanceCoreItem) {
            ResonanceAscensionManager.initiate(player, left, right);
            return;
        }

        if (right.getItem() instanceof AsterCoreItem) {
            initiateAsterCoreUpgrade(player, left, right);
        }
    }

    // ========== DUST OF ENLIGHTENMENT ==========
    private static void initiateDustReroll(ServerPlayer player, ItemStack left, ItemStack right) {
        // Special relics that refuse dust rerolls get an action-bar message and the flow stops
        // before any data is assigned.
        var specialRelic = RelicDataManager.getSpecialRelicItem(left);
        if (specialRelic != null && !specialRelic.allowsDustReroll(left)) {
            player.displayClientMessage(RelicText.component("validation.special_no_sub_stats"), true);
            return;
        }

        // An eligible item without relic data is turned into a relic here: first it gets a rarity,
        // then relic data. An ineligible item still has no data afterwards and the next check
        // returns.
        if (!RelicDataManager.hasRelicData(left) && RelicDataManager.isRelicEligible(left)) {
            com.itemrarity.rarity.RarityManager.assignRarityIfNeeded(left);
            RelicDataManager.assignRelicData(left);
        }
        if (!RelicDataManager.hasRelicData(left)) return;

        RelicData dustCheckData = RelicDataManager.getRelicData(left);
        if (dustCheckData == null) return;
        // A missing rarity counts as COMMON. The ordinal check means only EPIC and tiers declared
        // after it can be rerolled.
        com.itemrarity.rarity.ItemRarityTier dustRarity = com.itemrarity.rarity.RarityManager.getRarityForDisplay(left);
        if (dustRarity == null) dustRarity = com.itemrarity.rarity.ItemRarityTier.COMMON;
        if (dustRarity.ordinal() < com.itemrarity.rarity.ItemRarityTier.EPIC.ordinal()) return;

        int dustMaxLevel = RelicDataManager.getMaxLevel(left, dustRarity);
        // A reroll starts only at max level with at least one sub-stat, and not while the player
        // is already in a reroll flow, so repeated slot updates do not restart it.
        if (dustCheckData.getLevel() >= dustMaxLevel && !dustCheckData.getSubStats().isEmpty()) {
            if (DustRerollManager.isInRerollFlow(player.getUUID())) return;
            DustRerollManager.initiateReroll(player, left, right);
        }
    }

    // ========== ASTER CORE UPGRADE ==========
    private static void initiateAsterCoreUpgrade(ServerPlayer player, ItemStack left, ItemStack right) {
        // Reached only after the caller's instanceof AsterCoreItem check, so the cast holds.
        AsterCoreItem asterCore = (AsterCoreItem) right.getItem();
        UUID playerUUID = player.getUUID();
        var specialRelic = RelicDataManager.getSpecialRelicItem(left);
        boolean isSpecialRelic = specialRelic != null;

        // No new preview is built while one is being computed or one still awaits confirmation.
        // clearPendingUpgrade, clearDedup or a confirm/cancel answer must clear it first.
        if (processingPlayers.contains(playerUUID) || pendingUpgrades.containsKey(playerUUID)) return;

        // Special relics skip rarity assignment, but ensureRelicData runs for them on every call,
        // even when data already exists.
        if (!RelicDataManager.hasRelicData(left) && RelicDataManager.isRelicEligible(left)) {
            if (!isSpecialRelic) {
                com.itemrarity.rarity.RarityManager.assignRarityIfNeeded(left);
            }
            RelicDataManager.assignRelicData(left);
        }
        if (isSpecialRelic) {
            specialRelic.ensureRelicData(left);
        }
        if (!RelicDataManager.hasRelicData(left)) return;

        RelicData currentData = RelicDataManager.getRelicData(left);
        if (currentData == null) return;

        com.itemrarity.rarity.ItemRarityTier rarity = com.itemrarity.rarity.RarityManager.getRarityForDisplay(left);
        if (rarity == null) rarity = com.itemrarity.rarity.ItemRarityTier.COMMON;
        int maxLevel = RelicDataManager.getMaxLevel(left, rarity);
        // A relic already at or above max level consumes nothing and gets no preview.
        if (currentData.getLevel() >= maxLevel) return;

        // Added before the try so that the finally block removes it on every exit, including the
        // return after a failed fallback preview and any exception.
        processingPlayers.add(playerUUID);
        try {
            // ============================================================================
            // Find the minimum number of cores that produces at least one milestone step.
            // ============================================================================
            int xpPerCore = asterCore.getXPValue();
            int stackCount = right.getCount();
            int coresToUse = 0;
            int totalXPToUse = 0;
            RelicData previewData = null;
            List<MilestoneUpgradePacket.MilestoneStep> milestoneSteps = java.util.Collections.emptyList();

            if (!isSpecialRelic) {
                // Tries 1, 2, … up to the stack size and keeps the first core count whose
                // simulation reaches a milestone level. Example: with 100 XP per core and a
                // milestone 250 XP away, counts 1 and 2 give no step and 3 wins with 300 XP.
                // Special relics skip this search entirely.
                for (int testCores = 1; testCores <= stackCount; testCores++) {
                    int testXP = xpPerCore * testCores;
                    RelicData testPreview = RelicDataManager.previewXPAdd(left, testXP);
                    if (testPreview == null) continue;
                    List<MilestoneUpgradePacket.MilestoneStep> testSteps = computeMilestoneSteps(currentData, left, testXP, rarity);
                    if (!testSteps.isEmpty()) {
                        coresToUse = testCores;
                        totalXPToUse = testXP;
                        previewData = testPreview;
                        milestoneSteps = testSteps;
                        break;
                    }
                }
            }

            // Fallback when no core count reaches a milestone, or for special relics. The target
            // is max level, or just the next level for one-level-step special relics.
            if (coresToUse <= 0 || previewData == null || milestoneSteps.isEmpty()) {
                // No milestone reachable (or special relic): spend cores toward max level,
                // or toward the next level for relics that upgrade one level at a time.
                int targetLevel = isSpecialRelic && specialRelic.shouldUseOneLevelUpgradeSteps(left)
                        ? Math.min(maxLevel, currentData.getLevel() + 1) : maxLevel;
                int totalXPNeeded = 0;
                // Sums the XP cost of each level above the current one up to the target, then
                // subtracts XP already banked. Example: level 3 with 40 XP, where levels 4 and 5
                // cost 100 and 150, needs 210 XP.
                for (int lvl = currentData.getLevel() + 1; lvl <= targetLevel; lvl++) {
                    totalXPNeeded += RelicData.getXPForLevel(lvl);
                }
                totalXPNeeded -= currentData.getCurrentXP();
                // Ceiling division through double, floored at one core. With 210 XP needed and 100
                // per core this gives 3, and it is then capped at the stack size, so a stack of 2
                // spends 2 cores for 200 XP.
                int coresNeeded = Math.max(1, (int) Math.ceil((double) totalXPNeeded / xpPerCore));
                coresToUse = Math.min(stackCount, coresNeeded);
                totalXPToUse = xpPerCore * coresToUse;
                previewData = RelicDataManager.previewXPAdd(left, totalXPToUse);
                if (previewData == null) return;
                milestoneSteps = new java.util.ArrayList<>();
                // The fallback produces a single summary step: main stat first, then every
                // sub-stat, before and after.
                milestoneSteps.add(buildMainStatStep(currentData, previewData, left));
            }

            Component itemName = left.getHoverName();
            int rarityColorValue = rarity.getBaseColor();
            // Whether the leftover cores are enough for at least one more level.
            int leftover = stackCount - coresToUse;
            boolean canUpgradeMore = false;
            // canUpgradeMore is true when the unused cores cover the XP still missing for the
            // preview's next level. Example: a preview at level 4 holding 30 XP, with level 5
            // costing 150, needs 120 XP; two leftover 100-XP cores give 200, so it is true.
            if (leftover > 0 && previewData.getLevel() < maxLevel) {
                int xpToNextLevel = RelicData.getXPForLevel(previewData.getLevel() + 1) - previewData.getCurrentXP();
                if (xpPerCore * leftover >= xpToNextLevel) canUpgradeMore = true;
            }

            // remove returns true only if the flag was present, consuming it. That path commits
            // immediately with no pending state and no preview packet.
            if (skipNextConfirmation.remove(playerUUID)) {
                executeUpgrade(player, left, right, currentData, previewData, milestoneSteps,
                        itemName, rarityColorValue, coresToUse, canUpgradeMore, maxLevel);
            } else {
                // Store pending state until the player confirms
                PendingUpgradeState pending = new PendingUpgradeState(currentData, previewData,
                        milestoneSteps, itemName, rarityColorValue, coresToUse, totalXPToUse, canUpgradeMore, maxLevel, rarity, xpPerCore);
                // While this entry exists, the guard at the top rejects further previews for this
                // player.
                pendingUpgrades.put(playerUUID, pending);

                int previewMilestoneCount = 0;
                for (MilestoneUpgradePacket.MilestoneStep step : milestoneSteps) {
                    // Counts steps landing on a positive multiple of the sub-stat upgrade
                    // interval. Example: with an interval of 4, steps ending at levels 4 and 8
                    // count 2. The count is always 0 for special relics.
                    if (!isSpecialRelic && step.newLevel > 0 && step.newLevel % RelicData.getSubStatUpgradeInterval() == 0) previewMilestoneCount++;
                }

                // The preview packet carries only the current sub-stats plus the main stat before
                // and after; the full step lists are sent later in the milestone packet.
                List<MilestoneUpgradePacket.SubStatSnapshot> currentSubStats = buildSubStatSnapshots(currentData, left);
                StatType mainStatType = currentData.getMainStat();
                String mainStatName = mainStatType != null ? mainStatType.name() : "MAIN";
                // With no main stat type, a placeholder name and icon are used and raw values are
                // sent in place of effective ones.
                String mainStatIcon = mainStatType != null ? mainStatType.getIcon() : "\u2726";

                AsterCorePreviewPacket previewPkt = new AsterCorePreviewPacket(
                        itemName, rarityColorValue, currentData.getLevel(), previewData.getLevel(), maxLevel,
                        mainStatName, mainStatIcon,
                        mainStatType != null
                                ? com.velrovel.util.RelicStatDisplay.effectiveValue(left, mainStatType, currentData.getMainStatValue())
                                : currentData.getMainStatValue(),
                        mainStatType != null
                                ? com.velrovel.util.RelicStatDisplay.effectiveValue(left, mainStatType, previewData.getMainStatValue())
                                : previewData.getMainStatValue(),
                        currentSubStats, coresToUse, totalXPToUse, previewMilestoneCount, canUpgradeMore);
                PacketDistributor.sendToPlayer(player, previewPkt);
            }
        } finally {
            // Runs whether the upgrade committed, was stored for confirmation or returned early,
            // so the guard never outlives this call.
            processingPlayers.remove(playerUUID);
        }
    }

    /**
     * Handles the player's answer to a pending Aster Core upgrade preview.
     */
    public static void handleUpgradeConfirm(ServerPlayer player, boolean confirmed) {
        UUID uuid = player.getUUID();
        // The pending entry is removed before any check. Any failure below discards the preview,
        // and a new one has to be built.
        PendingUpgradeState pending = pendingUpgrades.remove(uuid);
        if (pending == null) {
            VelroVelMod.LOGGER.debug("Aster Core confirm ignored for {} - no pending upgrade", player.getName().getString());
            return;
        }

        // A cancel only discards the preview; the slots are not touched.
        if (!confirmed) {
            VelroVelMod.LOGGER.debug("Player {} cancelled upgrade for '{}'", player.getName().getString(), pending.itemName);
            return;
        }

        // Verify Aster Table and its inputs are still the same state from preview time.
        if (!(player.containerMenu instanceof AsterTableMenu asterMenu)) {
            VelroVelMod.LOGGER.debug("Aster Core confirm: No Aster Table open for {}", player.getName().getString());
            return;
        }

        // Reads the live slots by index from whichever Aster Table the player currently has open.
        ItemStack left = asterMenu.getSlot(AsterTableMenu.RELIC_SLOT).getItem();
        ItemStack right = asterMenu.getSlot(AsterTableMenu.MATERIAL_SLOT).getItem();
        if (left.isEmpty() || right.isEmpty()) {
            VelroVelMod.LOGGER.debug("Aster Core confirm: Items removed from Aster Table for {}", player.getName().getString());
            return;
        }

        if (!(right.getItem() instanceof AsterCoreItem)) {
            VelroVelMod.LOGGER.debug("Aster Core confirm: Right slot is not Aster Core for {}", player.getName().getString());
            return;
        }

        if (!RelicDataManager.hasRelicData(left)) {
            VelroVelMod.LOGGER.debug("Aster Core confirm: Left slot is not a relic for {}", player.getName().getString());
            return;
        }

        RelicData currentData = RelicDataManager.getRelicData(left);
        // Matching level and upgrade seed show the relic is the same one the preview was built for
        // and has not been levelled since.
        if (currentData == null || currentData.getLevel() != pending.originalData.getLevel()) {
            VelroVelMod.LOGGER.debug("Aster Core confirm: Relic data changed for {}", player.getName().getString());
            return;
        }

        if (currentData.getUpgradeSeed() != pending.originalData.getUpgradeSeed()) {
            VelroVelMod.LOGGER.debug("Aster Core confirm: Relic seed mismatch for {} (swap detected)", player.getName().getString());
            return;
        }

        // The preview was computed for one core tier and rarity; cores or a relic swapped in since
        // then would get its result.
        ItemRarityTier currentRarity = com.itemrarity.rarity.RarityManager.getRarityForDisplay(left);
        // A missing rarity is normalised to COMMON the same way as when the preview was built, so
        // both sides compare like for like.
        if (((AsterCoreItem) right.getItem()).getXPValue() != pending.xpPerCore
                || (currentRarity == null ? ItemRarityTier.COMMON : currentRarity) != pending.rarity) {
            VelroVelMod.LOGGER.debug("Aster Core confirm: Core tier or rarity changed for {}", player.getName().getString());
            return;
        }

        // Having more cores than coreCost is accepted; only the stored cost is consumed.
        if (right.getCount() < pending.coreCost) {
            VelroVelMod.LOGGER.debug("Aster Core confirm: Not enough cores for {} (need {}, have {})",
                    player.getName().getString(), pending.coreCost, right.getCount());
            player.displayClientMessage(RelicText.component("validation.not_enough_cores", pending.coreCost), true);
            return;
        }

        // The stacks just read from the slots are passed as the expected snapshot for the commit
        // checks.
        executeUpgrade(player, left, right, pending.originalData, pending.previewData,
                pending.milestoneSteps, pending.itemName, pending.rarityColorValue,
                pending.coreCost, pending.canUpgradeMore, pending.maxLevel);
    }

    private static void executeUpgrade(ServerPlayer player, ItemStack left, ItemStack right,
                                        RelicData originalData, RelicData previewData,
                                        List<MilestoneUpgradePacket.MilestoneStep> milestoneSteps,
                                        Component itemName, int rarityColorValue, int coreCost,
                                        boolean canUpgradeMore, int maxLevel) {
        UUID playerUUID = player.getUUID();
        // Working on a copy leaves the relic in the slot unchanged if the commit is rejected.
        ItemStack output = left.copy();
        RelicDataManager.saveRelicData(output, previewData);

        CommitResult commit = storeOutputAndConsumeAsterTable(player, left, right, output, coreCost);
        if (commit != CommitResult.SUCCESS) {
            if (commit == CommitResult.NO_SPACE_OR_INVALID) {
                player.displayClientMessage(RelicText.component("validation.inventory_full_upgrade"), true);
            }
            return;
        }

        // Stores the seed from before the upgrade, and only after a successful commit;
        // getLastUpgradedSeed exposes it.
        lastUpgradedSeed.put(playerUUID, originalData.getUpgradeSeed());

        MilestoneUpgradePacket pkt = new MilestoneUpgradePacket(
                itemName, rarityColorValue, milestoneSteps, canUpgradeMore, previewData.getLevel(), maxLevel);
        PacketDistributor.sendToPlayer(player, pkt);

        VelroVelMod.LOGGER.debug("Auto-crafted relic for {}: {} +{} -> +{} ({} steps, {} cores)",
                player.getName().getString(), itemName,
                originalData.getLevel(), previewData.getLevel(),
                milestoneSteps.size(), coreCost);
    }

    /**
     * Order matters here: validate the open menu and the slots, match both slots against the
     * expected stacks, check inventory space, then consume the inputs, hand out the output and
     * resync the client. Nothing is consumed unless every check passes.
     */
    static CommitResult storeOutputAndConsumeAsterTable(ServerPlayer player,
                                                         ItemStack expectedLeft,
                                                         ItemStack expectedRight,
                                                         ItemStack output,
                                                         int coreCost) {
        // A player without an Aster Table open falls through to NO_SPACE_OR_INVALID at the end.
        if (player.containerMenu instanceof AsterTableMenu menu) {
            if (output.isEmpty()) {
                return CommitResult.NO_SPACE_OR_INVALID;
            }

            ItemStack leftIn = menu.getSlot(AsterTableMenu.RELIC_SLOT).getItem();
            ItemStack rightIn = menu.getSlot(AsterTableMenu.MATERIAL_SLOT).getItem();
            if (leftIn.isEmpty() || rightIn.isEmpty() || rightIn.getCount() < coreCost) {
                return CommitResult.NO_SPACE_OR_INVALID;
            }

            // A snapshot match requires the same item, the same components and the same count.
            boolean leftMatchesSnapshot = ItemStack.isSameItemSameComponents(leftIn, expectedLeft)
                    && leftIn.getCount() == expectedLeft.getCount();
            boolean rightMatchesSnapshot = ItemStack.isSameItemSameComponents(rightIn, expectedRight)
                    && rightIn.getCount() == expectedRight.getCount();
            if (!leftMatchesSnapshot || !rightMatchesSnapshot) {
                VelroVelMod.LOGGER.debug("Relic Aster Table commit skipped for {} due to slot snapshot mismatch",
                        player.getName().getString());
                return CommitResult.SNAPSHOT_MISMATCH;
            }

            ItemStack simOutput = output.copy();
            boolean hasSpace = false;
            // Space is found at the first empty non-equipment slot, or at a single stack of the
            // same item with room for the whole output. Room split across several partial stacks
            // does not count.
            for (ItemStack slot : player.getInventory().getNonEquipmentItems()) {
                if (slot.isEmpty()) {
                    hasSpace = true;
                    break;
                }
                if (ItemStack.isSameItemSameComponents(slot, simOutput)) {
                    int canFit = slot.getMaxStackSize() - slot.getCount();
                    if (canFit >= simOutput.getCount()) {
                        hasSpace = true;
                        break;
                    }
                }
            }
            if (!hasSpace) {
                return CommitResult.NO_SPACE_OR_INVALID;
            }

            // One relic is removed. A stack that reaches zero is replaced by ItemStack.EMPTY
            // instead of staying as a zero-count stack.
            leftIn.shrink(1);
            if (leftIn.getCount() <= 0) {
                menu.getSlot(AsterTableMenu.RELIC_SLOT).set(ItemStack.EMPTY);
            } else {
                menu.getSlot(AsterTableMenu.RELIC_SLOT).set(leftIn);
            }

            // The earlier count check guarantees at least coreCost cores, so this never goes below
            // zero.
            rightIn.shrink(coreCost);
            if (rightIn.getCount() <= 0) {
                menu.getSlot(AsterTableMenu.MATERIAL_SLOT).set(ItemStack.EMPTY);
            } else {
                menu.getSlot(AsterTableMenu.MATERIAL_SLOT).set(rightIn);
            }
            // Marks both slots changed after the set calls so the menu registers the new contents.
            menu.getSlot(AsterTableMenu.RELIC_SLOT).setChanged();
            menu.getSlot(AsterTableMenu.MATERIAL_SLOT).setChanged();

            // If adding still fails after the inputs are consumed, the output is dropped at the
            // player instead of being lost.
            if (!player.getInventory().add(output)) {
                player.drop(output, false);
                VelroVelMod.LOGGER.warn("Inventory add failed after consuming Aster Table inputs for {}, dropped item",
                        player.getName().getString());
            }

            // Broadcasts changes, then sends full content packets with fresh state ids for both
            // the table menu and the player's inventory menu, so the client's view matches the
            // server after the slot edits.
            player.containerMenu.broadcastChanges();
            player.inventoryMenu.broadcastChanges();
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket(
                    player.containerMenu.containerId,
                    player.containerMenu.incrementStateId(),
                    player.containerMenu.getItems(),
                    player.containerMenu.getCarried()));
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket(
                    player.inventoryMenu.containerId,
                    player.inventoryMenu.incrementStateId(),
                    player.inventoryMenu.getItems(),
                    player.inventoryMenu.getCarried()));
            return CommitResult.SUCCESS;
        }
        return CommitResult.NO_SPACE_OR_INVALID;
    }

    /** Compute per-level milestone steps for the popup display. */
    private static List<MilestoneUpgradePacket.MilestoneStep> computeMilestoneSteps(
            RelicData originalData, ItemStack stack, int xpToAdd, com.itemrarity.rarity.ItemRarityTier rarity) {
        // Simulates on a copy so originalData stays unchanged. All XP is added at once, then the
        // copy levels up while the banked XP covers the next level's cost. Only milestone levels
        // produce a step. Example: at level 3 with 0 XP, adding 300 with costs of 100 and 150
        // reaches level 5 with 50 XP left, and yields one step if level 4 or 5 is a milestone.
        List<MilestoneUpgradePacket.MilestoneStep> steps = new java.util.ArrayList<>();
        RelicData sim = originalData.copy();
        // The cap comes from RelicData.getMaxLevel(rarity), not from the stack-aware
        // RelicDataManager.getMaxLevel used by the callers.
        int maxLevel = RelicData.getMaxLevel(rarity);
        if (sim.getLevel() >= maxLevel) return steps;

        sim.setCurrentXP(sim.getCurrentXP() + xpToAdd);
        while (sim.getLevel() < maxLevel) {
            int nextLevel = sim.getLevel() + 1;
            int xpNeeded = RelicData.getXPForLevel(nextLevel);
            if (sim.getCurrentXP() < xpNeeded) break;

            List<MilestoneUpgradePacket.SubStatSnapshot> beforeSnap = null;
            double beforeMainStatValue = sim.getMainStatValue();
            int beforeLevel = sim.getLevel();

            // A before-snapshot is taken only for milestone levels, since only those produce a
            // step.
            if (RelicData.isUpgradeMilestone(nextLevel)) {
                beforeSnap = buildSubStatSnapshots(sim, stack);
            }

            // Level up the simulated copy
            sim.setCurrentXP(sim.getCurrentXP() - xpNeeded);
            sim.setLevel(nextLevel);
            // The main stat is recalculated after the level changes so the after value reflects
            // the new level.
            sim.recalculateMainStatValue();

            if (RelicData.isUpgradeMilestone(nextLevel) && beforeSnap != null) {
                double afterMainStatValue = sim.getMainStatValue();
                StatType mainStatType = sim.getMainStat();
                String mainName = mainStatType != null ? mainStatType.name() : "MAIN";
                String mainIcon = mainStatType != null ? mainStatType.getIcon() : "\u2726";

                // Applies the milestone's sub-stat change to the simulated copy only.
                RelicDataManager.processSubStatUpgrade(sim);

                List<MilestoneUpgradePacket.SubStatSnapshot> afterSnap = buildSubStatSnapshots(sim, stack);

                int upgradedIndex = -1;
                boolean isNewSubStat = false;

                // If the sub-stat list did not grow, the upgraded entry is the first one whose
                // value moved by more than 0.01, or -1 when none moved. If the list grew, the last
                // entry is treated as a new sub-stat.
                if (afterSnap.size() <= beforeSnap.size()) {
                    for (int i = 0; i < Math.min(beforeSnap.size(), afterSnap.size()); i++) {
                        if (Math.abs(afterSnap.get(i).value - beforeSnap.get(i).value) > 0.01) {
                            upgradedIndex = i;
                            break;
                        }
                    }
                } else {
                    upgradedIndex = afterSnap.size() - 1;
                    isNewSubStat = true;
                }

                // The main stat is inserted at index 0 of both lists with an upgrade count of 0.
                // Every sub-stat shifts down by one, so a found index is incremented, while -1
                // stays -1.
                beforeSnap.add(0, new MilestoneUpgradePacket.SubStatSnapshot(
                        mainName, mainIcon,
                        mainStatType != null ? RelicStatDisplay.effectiveValue(stack, mainStatType, beforeMainStatValue)
                                : beforeMainStatValue, 0));
                afterSnap.add(0, new MilestoneUpgradePacket.SubStatSnapshot(
                        mainName, mainIcon,
                        mainStatType != null ? RelicStatDisplay.effectiveValue(stack, mainStatType, afterMainStatValue)
                                : afterMainStatValue, 0));
                if (upgradedIndex >= 0) {
                    upgradedIndex++;
                }

                steps.add(new MilestoneUpgradePacket.MilestoneStep(
                        beforeLevel, nextLevel, beforeSnap, afterSnap, upgradedIndex, isNewSubStat));
            }
        }

        return steps;
    }

    /** Build a snapshot list of sub-stats for display. */
    private static List<MilestoneUpgradePacket.SubStatSnapshot> buildSubStatSnapshots(RelicData data, ItemStack stack) {
        // One entry per sub-stat in the data's order, with its effective value and upgrade count,
        // and no main stat. It returns a new ArrayList, which computeMilestoneSteps depends on to
        // insert the main stat entry.
        List<MilestoneUpgradePacket.SubStatSnapshot> list = new java.util.ArrayList<>();
        for (SubStat sub : data.getSubStats()) {
            StatType type = sub.getType();
            list.add(new MilestoneUpgradePacket.SubStatSnapshot(type.name(), type.getIcon(),
                    RelicStatDisplay.effectiveValue(stack, type, sub.getValue()), sub.getUpgradeCount()));
        }
        return list;
    }

    /** Build a MilestoneStep summarizing main stat value change. */
    private static MilestoneUpgradePacket.MilestoneStep buildMainStatStep(RelicData before, RelicData after, ItemStack stack) {
        // Each list holds the main stat at index 0, then that side's own sub-stats, so the two
        // lists can differ in length. The step always reports index 0 as upgraded and no new
        // sub-stat.
        List<MilestoneUpgradePacket.SubStatSnapshot> beforeStats = new java.util.ArrayList<>();
        List<MilestoneUpgradePacket.SubStatSnapshot> afterStats = new java.util.ArrayList<>();

        StatType type = before.getMainStat();
        String name = type != null ? type.name() : "MAIN";
        String icon = type != null ? type.getIcon() : "\u2726";
        beforeStats.add(new MilestoneUpgradePacket.SubStatSnapshot(name, icon,
                type != null ? RelicStatDisplay.effectiveValue(stack, type, before.getMainStatValue())
                        : before.getMainStatValue(), 0));
        afterStats.add(new MilestoneUpgradePacket.SubStatSnapshot(name, icon,
                type != null ? RelicStatDisplay.effectiveValue(stack, type, after.getMainStatValue())
                        : after.getMainStatValue(), 0));

        for (SubStat sub : before.getSubStats()) {
            StatType st = sub.getType();
            beforeStats.add(new MilestoneUpgradePacket.SubStatSnapshot(st.name(), st.getIcon(),
                    RelicStatDisplay.effectiveValue(stack, st, sub.getValue()), sub.getUpgradeCount()));
        }
        for (SubStat sub : after.getSubStats()) {
            StatType st = sub.getType();
            afterStats.add(new MilestoneUpgradePacket.SubStatSnapshot(st.name(), st.getIcon(),
                    RelicStatDisplay.effectiveValue(stack, st, sub.getValue()), sub.getUpgradeCount()));
        }

        return new MilestoneUpgradePacket.MilestoneStep(before.getLevel(), after.getLevel(), beforeStats, afterStats, 0, false);
    }

    // ========== CLEANUP ==========
    @SubscribeEvent
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Clears all five kinds of per-player state, including the skip flag and last upgraded
        // seed that clearDedup leaves in place.
        UUID uuid = event.getEntity().getUUID();
        processingPlayers.remove(uuid);
        pendingUpgrades.remove(uuid);
        ResonanceAscensionManager.clear(uuid);
        skipNextConfirmation.remove(uuid);
        lastUpgradedSeed.remove(uuid);
        VelroVelMod.LOGGER.debug("Cleaned up Aster Table upgrade state for disconnected player {}",
                event.getEntity().getName().getString());
    }

    /**
     * Releases the processing guard, any pending preview and the resonance state, but keeps
     * skipNextConfirmation and lastUpgradedSeed.
     */
    public static void clearDedup(UUID playerUUID) {
        processingPlayers.remove(playerUUID);
        pendingUpgrades.remove(playerUUID);
        ResonanceAscensionManager.clear(playerUUID);
    }

    /**
     * Returns null until the player commits an upgrade; the value is cleared only on logout.
     */
    public static Long getLastUpgradedSeed(UUID playerUUID) {
        return lastUpgradedSeed.get(playerUUID);
    }

    public static boolean hasPendingUpgrade(UUID playerUUID) {
        return pendingUpgrades.containsKey(playerUUID);
    }

    /**
     * Clearing the entry lets the next Aster Core placement build a new preview past the guard in
     * initiateAsterCoreUpgrade.
     */
    public static void clearPendingUpgrade(UUID playerUUID) {
        pendingUpgrades.remove(playerUUID);
    }
}
