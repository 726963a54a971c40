package com.velrovel.core;

import com.itemrarity.rarity.ItemRarityTier;
import com.itemrarity.rarity.RarityManager;
import com.velrovel.VelroVelMod;
import com.velrovel.config.RelicConfig;
import com.velrovel.item.DustOfEnlightenmentItem;
import com.velrovel.menu.AsterTableMenu;
import com.velrovel.network.DustRerollPreviewPacket;
import com.velrovel.network.DustRerollResultPacket;
import com.velrovel.network.MilestoneUpgradePacket;
import com.velrovel.util.RelicStatDisplay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Server-side manager for the Dust of Enlightenment reroll flow.
 * 
 * Phase 1 (AWAITING_CONFIRM):
 *   - Player puts relic + dust in Aster Table, clicks Enchant
 *   - Server validates, stores state, sends preview with pity info
 *   - Client shows confirmation dialog (pity slots if applicable)
 * 
 * Phase 2 (AWAITING_CHOICE):
 *   - Player confirms -> server consumes the relic and 1 dust, computes the reroll, sends reroll result
 *   - Client shows old vs new stats
 *   - Player chooses "Keep Old" or "Keep New"
 * 
 * Recovery: if the player disconnects or leaves the Aster Table, consumed items are returned.
 */
public class DustRerollManager {

    public enum Phase { NONE, AWAITING_CONFIRM, AWAITING_CHOICE }

    /**
     * Holds the consumed relic and dust while they are in no slot; losing this entry before
     * recovery loses the items.
     */
    public static class RerollState {
        public Phase phase = Phase.NONE;
        public ItemStack originalRelic;
        public ItemStack dustStack;
        public RelicData originalData;      // Snapshot for recovery
        public RelicData rerolledData;      // Computed reroll result
        public long timestamp = System.currentTimeMillis();
        
        // Snapshot data for confirmation UI
        public Component itemName;
        public int rarityColor;
        public ItemRarityTier rarity;
    }

    /**
     * Keyed by player UUID so one player has at most one flow; concurrent map because the logout,
     * tick and packet handlers all touch it.
     */
    private static final Map<UUID, RerollState> pendingRerolls = new ConcurrentHashMap<>();

    /**
     * Check if player is in a reroll flow.
     */
    public static boolean isInRerollFlow(UUID playerUUID) {
        RerollState state = pendingRerolls.get(playerUUID);
        return state != null && state.phase != Phase.NONE;
    }

    /**
     * Get the reroll state for a player.
     */
    public static RerollState getState(UUID playerUUID) {
        return pendingRerolls.get(playerUUID);
    }

    /**
     * Called when a player clicks Enchant with a valid relic + dust in the Aster Table.
     * Validates, stores state, sends DustRerollPreviewPacket.
     */
    public static void initiateReroll(ServerPlayer player, ItemStack relic, ItemStack dust) {
        UUID uuid = player.getUUID();
        
        // Prevent double-initiation
        if (isInRerollFlow(uuid)) return;
        
        // Validate relic
        RelicData data = RelicDataManager.getRelicData(relic);
        if (data == null) return;
        
        ItemRarityTier rarity = 
            RarityManager.getRarityForDisplay(relic);
        if (rarity == null) rarity = ItemRarityTier.COMMON;
        int maxLevel = RelicData.getMaxLevel(rarity);
        
        // Only relics at their rarity's max level may be rerolled, and the same check is repeated
        // at confirm time.
        if (data.getLevel() < maxLevel) return;
        
        Component itemName = relic.getHoverName();
        int rarityColor = rarity.getBaseColor();
        
        // Build sub-stat snapshots for display
        List<MilestoneUpgradePacket.SubStatSnapshot> subStatSnaps = buildSubStatSnapshots(data, relic);
        
        // Compute pity info
        boolean pityAvailable = false;
        int pityBonus = 0;
        int pityThreshold = RelicConfig.DUST_PITY_THRESHOLD.get();
        int nextRerollNumber = data.getRerollCount() + 1; // This will be the Nth reroll
        // Pity fires on every Nth reroll, for example with threshold 5 on rerolls 5, 10 and 15; a
        // threshold of zero or below turns it off.
        if (pityThreshold > 0 && nextRerollNumber % pityThreshold == 0) {
            pityAvailable = true;
            pityBonus = getPityBonusForRarity(rarity);
        }
        
        // Store state
        RerollState state = new RerollState();
        state.phase = Phase.AWAITING_CONFIRM;
        state.timestamp = System.currentTimeMillis();
        state.itemName = itemName;
        state.rarityColor = rarityColor;
        state.rarity = rarity;
        // Store a temporary snapshot - actual items are still in Aster Table slots
        state.originalData = data.copy();
        pendingRerolls.put(uuid, state);
        
        // Send preview packet to client
        String mainStatName = data.getMainStat() != null ? data.getMainStat().name() : "MAIN";
        String mainStatIcon = data.getMainStat() != null ? data.getMainStat().getIcon() : "\u2726";
        double mainStatValue = data.getMainStat() != null
                ? RelicStatDisplay.effectiveValue(relic, data.getMainStat(), data.getMainStatValue())
                : data.getMainStatValue();
        DustRerollPreviewPacket pkt = new DustRerollPreviewPacket(
            itemName, rarityColor,
            mainStatName, mainStatIcon, mainStatValue,
            data.getLevel(), maxLevel,
            subStatSnaps,
            data.getRerollCount(),
            pityAvailable, pityBonus);
        PacketDistributor.sendToPlayer(player, pkt);
        
        VelroVelMod.LOGGER.debug("Dust reroll preview sent to {} for item '{}' (pity={})", 
            player.getName().getString(), itemName, pityAvailable);
    }

    /**
     * Get pity bonus points for rarity.
     */
    private static int getPityBonusForRarity(ItemRarityTier rarity) {
        return switch (rarity) {
            case EPIC -> 2;
            // Rarities not listed get zero pity points, so their pity is reported but adds
            // nothing.
            case LEGENDARY, MYTHICAL, SUPREME -> 3;
            default -> 0;
        };
    }

    /**
     * Called when player confirms the reroll from the Aster Table.
     * Consumes the relic and one dust, computes the reroll, sends DustRerollResultPacket.
     * 
     * @param confirmed true to proceed with reroll, false to cancel
     * @param pityTargetA sub-stat index for pity upgrade (-1 if none)
     * @param pityTargetB second sub-stat index for pity upgrade (-1 if none)
     */
    public static void handleConfirm(ServerPlayer player, boolean confirmed, int pityTargetA, int pityTargetB) {
        UUID uuid = player.getUUID();
        RerollState state = pendingRerolls.get(uuid);
        
        if (state == null || state.phase != Phase.AWAITING_CONFIRM) {
            VelroVelMod.LOGGER.debug("Dust reroll confirm ignored for {} - invalid state", player.getName().getString());
            return;
        }
        
        // Cancelling hands both slot items back to the player's inventory and closes the table.
        if (!confirmed) {
            // Player cancelled - close anvil and return items
            cancelAndCloseAnvil(player, state);
            pendingRerolls.remove(uuid);
            return;
        }
        
        // Validate before re-rolling
        if (player.isCreative()) {
            sendError(player, "validation.reroll.creative");
            pendingRerolls.remove(uuid);
            return;
        }
        
        // Check the AsterTableMenu still has valid items
        if (!(player.containerMenu instanceof AsterTableMenu menu)) {
            pendingRerolls.remove(uuid);
            return;
        }
        
        // Slots are read again because the player could have swapped or removed items between
        // preview and confirm.
        ItemStack anvilRelic = menu.getSlot(AsterTableMenu.RELIC_SLOT).getItem();
        ItemStack anvilDust = menu.getSlot(AsterTableMenu.MATERIAL_SLOT).getItem();
        
        if (anvilRelic.isEmpty() || anvilDust.isEmpty()) {
            sendError(player, "validation.reroll.items_removed");
            pendingRerolls.remove(uuid);
            return;
        }
        
        // Verify items match snapshot
        if (!(anvilDust.getItem() instanceof DustOfEnlightenmentItem)) {
            sendError(player, "validation.reroll.dust_removed");
            pendingRerolls.remove(uuid);
            return;
        }
        
        if (!RelicDataManager.hasRelicData(anvilRelic)) {
            sendError(player, "validation.reroll.invalid_relic");
            pendingRerolls.remove(uuid);
            return;
        }
        
        RelicData currentData = RelicDataManager.getRelicData(anvilRelic);
        if (currentData == null) {
            sendError(player, "validation.reroll.invalid_data");
            pendingRerolls.remove(uuid);
            return;
        }
        
        // Re-verify max level
        ItemRarityTier rarity =
            RarityManager.getRarityForDisplay(anvilRelic);
        if (rarity == null) rarity = ItemRarityTier.COMMON;
        int maxLevel = RelicData.getMaxLevel(rarity);
        
        if (currentData.getLevel() < maxLevel) {
            sendError(player, "validation.reroll.max_level");
            pendingRerolls.remove(uuid);
            return;
        }
        
        if (currentData.getSubStats().isEmpty()) {
            sendError(player, "validation.reroll.no_sub_stats");
            pendingRerolls.remove(uuid);
            return;
        }
        
        // === Consume items ===
        // Capture the ACTUAL items from the anvil slots (including any modifications)
        state.originalRelic = anvilRelic.copy();
        // Data is re-snapshotted from the live relic, since the preview copy may be stale.
        state.originalData = currentData.copy(); // Re-snapshot at confirm time
        state.dustStack = anvilDust.copy();
        // Only one dust is held for recovery, matching the single unit shrunk from the slot.
        state.dustStack.setCount(1);
        
        // Remove items from anvil slots (they're now tracked server-side)
        menu.getSlot(AsterTableMenu.RELIC_SLOT).set(ItemStack.EMPTY);
        menu.getSlot(AsterTableMenu.RELIC_SLOT).setChanged();
        anvilDust.shrink(1);
        if (anvilDust.getCount() <= 0) {
            menu.getSlot(AsterTableMenu.MATERIAL_SLOT).set(ItemStack.EMPTY);
        } else {
            menu.getSlot(AsterTableMenu.MATERIAL_SLOT).set(anvilDust);
        }
        menu.getSlot(AsterTableMenu.MATERIAL_SLOT).setChanged();
        
        // Sync anvil removal to client immediately - prevents dupe window
        player.containerMenu.broadcastChanges();
        player.containerMenu.sendAllDataToRemote();
        
        // Compute pity info
        boolean pityApplied = false;
        int[] pityTargets = null;
        int pityAmount = 0;
        int pityThreshold = RelicConfig.DUST_PITY_THRESHOLD.get();
        int nextRerollNumber = currentData.getRerollCount() + 1;
        if (pityThreshold > 0 && nextRerollNumber % pityThreshold == 0) {
            pityApplied = true;
            // Use player's chosen targets from the confirmation dialog
            if (pityTargetA >= 0 && pityTargetB >= 0 && pityTargetA != pityTargetB
                    && pityTargetA < currentData.getSubStats().size()
                    && pityTargetB < currentData.getSubStats().size()) {
                pityTargets = new int[]{pityTargetA, pityTargetB};
                pityAmount = getPityBonusForRarity(rarity);
            }
            // If invalid targets, pity is still reported but no bonus applied
        }
        
        // === COMPUTE THE REROLL (all risky operations inside try-catch) ===
        RelicData rerolledData;
        // Any failure here returns the stored relic and dust before the state is dropped, so
        // nothing is lost.
        try {
            rerolledData = computeReroll(currentData, pityTargets, pityAmount);
        } catch (Exception e) {
            VelroVelMod.LOGGER.error("Reroll computation failed for {}, recovering items", uuid, e);
            recoverConsumedItems(player, state);
            pendingRerolls.remove(uuid);
            sendError(player, "validation.reroll.internal");
            return;
        }
        state.rerolledData = rerolledData;
        // Phase moves to choice only after a successful compute; the tick and logout handlers rely
        // on this to know items are held.
        state.phase = Phase.AWAITING_CHOICE;
        state.timestamp = System.currentTimeMillis();
        
        // Build original item stack for icon display (use the state's relic as the "base" item)
        ItemStack displayStack = (state.originalRelic != null && !state.originalRelic.isEmpty())
                ? state.originalRelic : ItemStack.EMPTY;
        List<MilestoneUpgradePacket.SubStatSnapshot> oldSnaps = buildSubStatSnapshots(currentData, displayStack);
        List<MilestoneUpgradePacket.SubStatSnapshot> newSnaps = buildSubStatSnapshots(rerolledData, displayStack);
        
        String mainStatName = currentData.getMainStat() != null ? currentData.getMainStat().name() : "MAIN";
        String mainStatIcon = currentData.getMainStat() != null ? currentData.getMainStat().getIcon() : "\u2726";
        
        DustRerollResultPacket resultPkt = new DustRerollResultPacket(
            true, state.itemName, state.rarityColor,
            mainStatName, mainStatIcon,
            currentData.getMainStat() != null
                ? RelicStatDisplay.effectiveValue(displayStack, currentData.getMainStat(), currentData.getMainStatValue())
                : currentData.getMainStatValue(), currentData.getLevel(), maxLevel,
            oldSnaps, newSnaps,
            currentData.getRerollCount() + 1, pityApplied,
            ""); // No error message
        
        PacketDistributor.sendToPlayer(player, resultPkt);
        
        VelroVelMod.LOGGER.debug("Dust reroll computed for {}: '{}' old={} new={}, pity={}",
            player.getName().getString(), state.itemName,
            formatSubStats(oldSnaps), formatSubStats(newSnaps), pityApplied);
    }

    /**
     * Called when player chooses which stats to keep after viewing the result.
     * 
     * @param keepNew true to keep the new rerolled stats, false to keep old stats
     */
    public static void handleChoice(ServerPlayer player, boolean keepNew) {
        UUID uuid = player.getUUID();
        RerollState state = pendingRerolls.get(uuid);
        
        if (state == null || state.phase != Phase.AWAITING_CHOICE) {
            VelroVelMod.LOGGER.debug("Dust reroll choice ignored for {} - invalid state", player.getName().getString());
            return;
        }
        
        // The state is removed without returning anything, so the held dust is not handed back on
        // this path.
        if (state.originalRelic == null || state.originalRelic.isEmpty()) {
            VelroVelMod.LOGGER.error("Dust reroll choice: originalRelic is null/empty for {}!", player.getName().getString());
            pendingRerolls.remove(uuid);
            return;
        }
        
        // Build the result item
        ItemStack resultItem = state.originalRelic.copy();
        // The count is bumped on both choices, so keeping old stats still advances toward pity.
        int newRerollCount = state.originalData.getRerollCount() + 1;
        
        if (keepNew && state.rerolledData != null) {
            // Apply new stats
            RelicData finalData = state.rerolledData.copy();
            finalData.setRerollCount(newRerollCount);
            RelicDataManager.saveRelicData(resultItem, finalData);
            VelroVelMod.LOGGER.debug("Player {} chose to KEEP NEW rerolled stats for '{}' (R{})",
                player.getName().getString(), state.itemName, newRerollCount);
        } else {
            // Keep old stats (original + reroll count bump)
            RelicData keepData = state.originalData.copy();
            keepData.setRerollCount(newRerollCount);
            RelicDataManager.saveRelicData(resultItem, keepData);
            VelroVelMod.LOGGER.debug("Player {} chose to KEEP OLD stats for '{}' (R{})",
                player.getName().getString(), state.itemName, newRerollCount);
        }
        
        // Return relic to player inventory (prefer inventory over dropping)
        if (!player.getInventory().add(resultItem)) {
            player.drop(resultItem, false);
            VelroVelMod.LOGGER.warn("Inventory full for {}, dropped rerolled relic", player.getName().getString());
        }
        
        // Sync inventory changes first, then close to prevent dupe
        player.inventoryMenu.broadcastChanges();
        player.inventoryMenu.sendAllDataToRemote();
        // Sync the open container too, if it is not the inventory
        if (player.containerMenu != player.inventoryMenu) {
            player.containerMenu.broadcastChanges();
            player.containerMenu.sendAllDataToRemote();
        }
        
        // Clean up state after everything is done
        pendingRerolls.remove(uuid);
        player.closeContainer();
    }

    /**
     * Clean up states that are left in the NONE phase.
     */
    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        if (pendingRerolls.isEmpty()) return;
        
        // Clean any NONE-phase entries that weren't removed
        pendingRerolls.entrySet().removeIf(entry -> entry.getValue().phase == Phase.NONE);
    }

    /**
     * Handle player disconnect - recover items if in AWAITING_CHOICE.
     */
    @SubscribeEvent
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer)) return;
        UUID uuid = event.getEntity().getUUID();
        RerollState state = pendingRerolls.get(uuid);
        if (state == null) return;
        
        // Only the choice phase holds consumed items; in the confirm phase they are still in the
        // table.
        if (state.phase == Phase.AWAITING_CHOICE && state.originalRelic != null) {
            // Return items on disconnect
            ServerPlayer player = (ServerPlayer) event.getEntity();
            if (!player.getInventory().add(state.originalRelic.copy())) {
                player.drop(state.originalRelic.copy(), false);
            }
            if (state.dustStack != null && !state.dustStack.isEmpty()) {
                if (!player.getInventory().add(state.dustStack.copy())) {
                    player.drop(state.dustStack.copy(), false);
                }
            }
            VelroVelMod.LOGGER.info("Recovered dust reroll items for disconnected player {}", player.getName().getString());
        }
        pendingRerolls.remove(uuid);
    }

    /**
     * Crash recovery on reconnect - return relic if stuck in AWAITING_CHOICE.
     */
    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer)) return;
        UUID uuid = event.getEntity().getUUID();
        RerollState state = pendingRerolls.get(uuid);
        
        // Only entries that survived logout in the choice phase are recovered here; normally
        // logout has already removed them.
        if (state != null && state.phase == Phase.AWAITING_CHOICE && state.originalRelic != null) {
            ServerPlayer player = (ServerPlayer) event.getEntity();
            if (!player.getInventory().add(state.originalRelic.copy())) {
                player.drop(state.originalRelic.copy(), false);
            }
            if (state.dustStack != null && !state.dustStack.isEmpty()) {
                if (!player.getInventory().add(state.dustStack.copy())) {
                    player.drop(state.dustStack.copy(), false);
                }
            }
            pendingRerolls.remove(uuid);
            VelroVelMod.LOGGER.info("Crash recovery: returned dust reroll items to {} on login", player.getName().getString());
        }
    }

    /**
     * Check if AsterTableMenu is still open during the reroll flow.
     * If the player leaves the table before choosing, recover items.
     */
    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        UUID uuid = player.getUUID();
        RerollState state = pendingRerolls.get(uuid);
        
        // Return early if no state or already NONE
        if (state == null || state.phase == Phase.NONE) return;
        
        // Leaving during confirm only drops the state, because the items were never taken from the
        // slots.
        if (state.phase == Phase.AWAITING_CONFIRM) {
            // If player is no longer in AsterTableMenu during confirm, cancel
            if (!(player.containerMenu instanceof AsterTableMenu)) {
                VelroVelMod.LOGGER.debug("Player {} left Aster Table during dust confirm phase, cancelling",
                    player.getName().getString());
                pendingRerolls.remove(uuid);
            }
        } else if (state.phase == Phase.AWAITING_CHOICE) {
            // If player is no longer in AsterTableMenu during choice, recover items
            if (!(player.containerMenu instanceof AsterTableMenu)) {
                VelroVelMod.LOGGER.warn("Player {} left Aster Table during dust choice phase, recovering items",
                    player.getName().getString());
                // Items are returned before the entry is removed so a missing player does not lose
                // the state first.
                recoverItemForPlayer(uuid, state);
                pendingRerolls.remove(uuid);
            }
        }
    }

    // === Core Reroll Computation ===

    /**
     * Compute the reroll result: randomly redistribute existing upgrade points
     * including optional pity bonus, then scale values accordingly.
     * 
     * Pity points are distributed FIRST (all targeting the player's chosen 2 sub-stats),
     * then remaining upgrades are randomly distributed.
     * 
     * @param pityTargets int[2] with the two sub-stat indices the player chose for pity
     * @param pityBonus number of pity upgrade points for the relic's rarity
     */
    public static RelicData computeReroll(RelicData original, int[] pityTargets, int pityBonus) {
        RelicData result = original.copy();
        Random random = new Random();
        
        List<SubStat> subStats = result.getSubStats();
        // With no sub-stats there is nothing to redistribute, so an unchanged copy is returned.
        if (subStats.isEmpty()) return result;
        
        int numStats = subStats.size();
        
        // Count total upgrade points
        int totalUpgrades = 0;
        int[] oldCounts = new int[numStats];
        double[] oldValues = new double[numStats];
        for (int i = 0; i < numStats; i++) {
            SubStat sub = subStats.get(i);
            oldCounts[i] = sub.getUpgradeCount();
            oldValues[i] = sub.getValue();
            totalUpgrades += sub.getUpgradeCount();
        }
        
        // Randomly redistribute upgrade points
        int[] newCounts = new int[numStats];
        // The total number of upgrades is kept, so a reroll only moves points between sub-stats
        // and never adds them.
        int remainingUpgrades = totalUpgrades;
        
        // === PITY: Distribute bonus points first, targeting only the player's 2 chosen sub-stats ===
        if (pityTargets != null && pityTargets.length == 2 && pityBonus > 0) {
            // Pity draws from the existing pool rather than adding new points, so it cannot exceed
            // the total.
            int pityPoints = Math.min(pityBonus, remainingUpgrades);
            for (int i = 0; i < pityPoints; i++) {
                // Pick randomly between the two pity-targeted sub-stats
                int target = pityTargets[random.nextInt(2)];
                newCounts[target]++;
            }
            remainingUpgrades -= pityPoints;
        }
        
        // Distribute remaining upgrade points randomly across all sub-stats
        for (int i = 0; i < remainingUpgrades; i++) {
            int target = random.nextInt(numStats);
            newCounts[target]++;
        }
        
        // Recalculate values: scale proportionally
        for (int i = 0; i < numStats; i++) {
            SubStat sub = subStats.get(i);
            StatType type = sub.getType();
            int oldUpg = oldCounts[i];
            int newUpg = newCounts[i];
            
            double newValue;
            // An unchanged count keeps the exact value, so no rounding drift is applied.
            if (newUpg == oldUpg) {
                // Same upgrade count = keep the exact original value
                newValue = oldValues[i];
            } else {
                // Different upgrade count = scale proportionally
                newValue = oldValues[i] * (newUpg + 1.0) / (oldUpg + 1.0);
                // Round to 1 decimal place for clean display
                newValue = Math.round(newValue * 10.0) / 10.0;
            }
            
            // Create new SubStat with same type but updated values
            subStats.set(i, new SubStat(type, newValue, newUpg));
        }
        
        return result;
    }

    // === Helper Methods ===

    private static void cancelAndCloseAnvil(ServerPlayer player, RerollState state) {
        // Try to return items from anvil slots
        if (player.containerMenu instanceof AsterTableMenu menu) {
            ItemStack anvilRelic = menu.getSlot(AsterTableMenu.RELIC_SLOT).getItem();
            ItemStack anvilDust = menu.getSlot(AsterTableMenu.MATERIAL_SLOT).getItem();
            
            if (!anvilRelic.isEmpty()) {
                menu.getSlot(AsterTableMenu.RELIC_SLOT).set(ItemStack.EMPTY);
                menu.getSlot(AsterTableMenu.RELIC_SLOT).setChanged();
                if (!player.getInventory().add(anvilRelic)) {
                    player.drop(anvilRelic, false);
                }
            }
            if (!anvilDust.isEmpty()) {
                menu.getSlot(AsterTableMenu.MATERIAL_SLOT).set(ItemStack.EMPTY);
                menu.getSlot(AsterTableMenu.MATERIAL_SLOT).setChanged();
                if (!player.getInventory().add(anvilDust)) {
                    player.drop(anvilDust, false);
                }
            }
            player.containerMenu.broadcastChanges();
            player.inventoryMenu.broadcastChanges();
            player.containerMenu.sendAllDataToRemote();
            player.inventoryMenu.sendAllDataToRemote();
        }
        // Close the anvil UI on the client
        player.closeContainer();
    }

    /**
     * Looks the player up by UUID and does nothing if the server or player is gone.
     */
    private static void recoverItemForPlayer(UUID uuid, RerollState state) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        ServerPlayer player = server.getPlayerList().getPlayer(uuid);
        if (player == null) return;
        
        recoverConsumedItems(player, state);
        player.displayClientMessage(Component.translatable("solsrelicsystem.validation.reroll.timeout"), false);
    }

    /**
     * Copies are added or dropped, so the stored stacks themselves are never handed out.
     */
    private static void recoverConsumedItems(ServerPlayer player, RerollState state) {
        if (state.originalRelic != null && !state.originalRelic.isEmpty()) {
            if (!player.getInventory().add(state.originalRelic.copy())) {
                player.drop(state.originalRelic.copy(), false);
            }
        }
        if (state.dustStack != null && !state.dustStack.isEmpty()) {
            if (!player.getInventory().add(state.dustStack.copy())) {
                player.drop(state.dustStack.copy(), false);
            }
        }
        // Sync inventory recovery to client
        player.inventoryMenu.broadcastChanges();
        player.inventoryMenu.sendAllDataToRemote();
    }

    private static void sendError(ServerPlayer player, String translationKey) {
        // The message goes both to the action bar and, in a failure packet, to any open dialog.
        player.displayClientMessage(Component.translatable("solsrelicsystem." + translationKey), true);
        // Also send error packet to client
        DustRerollResultPacket errPkt = new DustRerollResultPacket(
            false, Component.empty(), 0, "", "", 0, 0, 0,
            Collections.emptyList(), Collections.emptyList(),
            0, false, "solsrelicsystem." + translationKey);
        PacketDistributor.sendToPlayer(player, errPkt);
    }

    /**
     * Build sub-stat snapshots for display in the confirmation dialog and result.
     */
    static List<MilestoneUpgradePacket.SubStatSnapshot> buildSubStatSnapshots(RelicData data, ItemStack stack) {
        List<MilestoneUpgradePacket.SubStatSnapshot> snaps = new ArrayList<>();
        for (SubStat sub : data.getSubStats()) {
            StatType type = sub.getType();
            snaps.add(new MilestoneUpgradePacket.SubStatSnapshot(
                type.name(), type.getIcon(), RelicStatDisplay.effectiveValue(stack, type, sub.getValue()), sub.getUpgradeCount()));
        }
        return snaps;
    }

    private static String formatSubStats(List<MilestoneUpgradePacket.SubStatSnapshot> stats) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < stats.size(); i++) {
            if (i > 0) sb.append(", ");
            MilestoneUpgradePacket.SubStatSnapshot s = stats.get(i);
            sb.append(s.typeName).append("=").append(String.format("%.1f", s.value));
        }
        sb.append("]");
        return sb.toString();
    }
}
