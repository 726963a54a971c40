/*
 * Keeps restricted weapons out of any hand whose Phantom slot currently resolves to a restricted
 * weapon, for server players, while Phantom slots are enabled in config. Three listeners feed one
 * routine: the swap-hands event is cancelled outright, equipment-slot writes are handled after
 * they happen, and each post-tick rechecks both hands as a fallback. Each of them ends in
 * enforceRestrictions, which moves the offending stack into storage or drops it, then resyncs
 * menus, Phantom state and attributes. A per-player reentrancy set stops the slot writes made
 * during enforcement from re-triggering it through the equipment-change listener.
 */
package com.velrovel.handler;

import com.velrovel.config.RelicConfig;
import com.velrovel.core.RelicDataManager;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetHeldSlotPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import net.neoforged.neoforge.event.entity.living.LivingSwapItemsEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Restricts weapons in visual Phantom slots (hotbar slot equipped in Phantom hand).
 *
 * Covers both paths:
 * - Swap into Phantom hand (swap hands key)
 * - Place into Phantom hand (set item in hand / pickup / equipment change)
 */
public class PhantomWeaponRestrictionHandler {

    /**
     * UUIDs of players currently inside enforceRestrictions; onEquipmentChange skips them so the
     * hand writes that enforcement makes do not start a second enforcement.
     */
    private final Set<UUID> enforcingPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Epoch-millisecond time of the last mainhand helper message per player; the offhand map below
     * is kept separately so each hand has its own cooldown.
     */
    private final ConcurrentHashMap<UUID, Long> lastMainhandMsgMs = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, Long> lastOffhandMsgMs = new ConcurrentHashMap<>();
    private static final long HELPER_MESSAGE_COOLDOWN_MS = 1400L;
    /** Intercept the swap keybind before vanilla swaps the items. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onSwapHands(LivingSwapItemsEvent.Hands event) {
        if (!RelicConfig.isPhantomSlotsEnabled()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        // A hand is blocked only if its Phantom slot is active with a restricted weapon and the
        // item arriving in that hand is restricted too; either hand being blocked cancels the
        // whole swap.
        boolean blockMain = isPhantomWeaponOverrideActive(player, EquipmentSlot.MAINHAND)
                && isRestrictedWeapon(event.getItemSwappedToMainHand());
        boolean blockOff = isPhantomWeaponOverrideActive(player, EquipmentSlot.OFFHAND)
                && isRestrictedWeapon(event.getItemSwappedToOffHand());
        if (!blockMain && !blockOff) return;

        // Cancelling stops the swap before it happens; enforceRestrictions then still clears any
        // restricted weapon already sitting in a blocked hand.
        event.setCanceled(true);
        if (blockMain) sendEquipBlockedHelper(player, EquipmentSlot.MAINHAND);
        if (blockOff) sendEquipBlockedHelper(player, EquipmentSlot.OFFHAND);
        enforceRestrictions(player);
    }

    /** Catch direct equipment slot writes (pickup, crafting, commands, etc.). */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onEquipmentChange(LivingEquipmentChangeEvent event) {
        if (!RelicConfig.isPhantomSlotsEnabled()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        EquipmentSlot slot = event.getSlot();
        if (slot != EquipmentSlot.MAINHAND && slot != EquipmentSlot.OFFHAND) return;
        if (enforcingPlayers.contains(player.getUUID())) return;

        // Only care when the incoming item would become weapon-restricted.
        if (!isRestrictedWeapon(event.getTo())) return;

        // Only enforce this restriction for the active Phantom override slot.
        if (!isPhantomWeaponOverrideActive(player, slot)) return;

        // Unlike the swap path, the write has already happened, so the stack is removed afterwards
        // instead of being cancelled.
        sendEquipBlockedHelper(player, slot);
        enforceRestrictions(player);
    }

    /** Safety net: repair/recover while enabled. */
    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        if (!RelicConfig.isPhantomSlotsEnabled()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        // Fast path: avoid mutation/sync work unless we actually hold a blocked weapon on a Phantom slot.
        if (!hasBlockedWeaponEquipped(player)) return;
        enforceRestrictions(player);
    }

    private boolean hasBlockedWeaponEquipped(ServerPlayer player) {
        boolean blockedMain = isPhantomWeaponOverrideActive(player, EquipmentSlot.MAINHAND)
            && isRestrictedWeapon(player.getMainHandItem());
        boolean blockedOff = isPhantomWeaponOverrideActive(player, EquipmentSlot.OFFHAND)
            && isRestrictedWeapon(player.getOffhandItem());
        return blockedMain || blockedOff;
    }

    /**
     * Asks PhantomSlotHandler for the effective weapon of the main (true) or off (false) hand; the
     * override counts as active only when that weapon is non-empty and itself restricted, so
     * unrestricted Phantom items never trigger enforcement.
     */
    private boolean isPhantomWeaponOverrideActive(ServerPlayer player, EquipmentSlot slot) {
        ItemStack phantom = (slot == EquipmentSlot.MAINHAND)
            ? PhantomSlotHandler.getEffectiveWeapon(player, true)
            : PhantomSlotHandler.getEffectiveWeapon(player, false);
        return !phantom.isEmpty() && isRestrictedWeapon(phantom);
    }

    private void enforceRestrictions(ServerPlayer player) {
        UUID uuid = player.getUUID();
        // add returns false when the UUID is already present, so a nested call for the same player
        // returns without touching the inventory.
        if (!enforcingPlayers.add(uuid)) {
            return; // reentrancy guard
        }

        boolean changed = false;
        try {
            // Both hands are always checked; |= evaluates the offhand step even after the mainhand
            // step has reported a change.
            changed |= enforceMainhand(player);
            changed |= enforceOffhand(player);

            // Menus, Phantom state and attributes are resynced only after a real move, so a call
            // that finds nothing to move sends no updates.
            if (changed) {
                player.containerMenu.broadcastChanges();
                player.inventoryMenu.broadcastChanges();
                PhantomSlotHandler.syncToClient(player);
                RelicAttributeHandler.triggerFullRecalc(player);
            }
        } finally {
            // Removing in finally means an exception mid-enforcement does not leave the player
            // permanently skipped by onEquipmentChange.
            enforcingPlayers.remove(uuid);
        }
    }

    /** Move weapon out of selected hotbar slot. Returns true if mutated. */
    private boolean enforceMainhand(ServerPlayer player) {
        if (!isPhantomWeaponOverrideActive(player, EquipmentSlot.MAINHAND)) return false;

        Inventory inv = player.getInventory();
        int selectedIndex = inv.getSelectedSlot();
        ItemStack selected = inv.getItem(selectedIndex);
        if (!isRestrictedWeapon(selected)) return false;

        ItemStack moved = selected.copy();
        inv.setItem(selectedIndex, ItemStack.EMPTY);

        // Selection moves to the first other hotbar slot without a restricted weapon; if every
        // other slot holds one, the selection stays on the now-empty slot.
        int replacementSlot = findAllowedHotbarSlot(inv, selectedIndex);
        if (replacementSlot != -1) {
            inv.setSelectedSlot(replacementSlot);
        }

        // Put weapon in main inventory when possible, else drop it.
        int freeMainInventorySlot = findFreeMainInventorySlot(inv);
        if (freeMainInventorySlot != -1) {
            inv.setItem(freeMainInventorySlot, moved);
        } else {
            player.drop(moved, false);
        }

        // The held-slot packet gives the client the server's selected slot, and is sent even when
        // the selection did not move.
        player.connection.send(new ClientboundSetHeldSlotPacket(inv.getSelectedSlot()));
        return true;
    }

    /** Move weapon out of offhand when it is used as the offhand Phantom slot. */
    private boolean enforceOffhand(ServerPlayer player) {
        if (!isPhantomWeaponOverrideActive(player, EquipmentSlot.OFFHAND)) return false;

        ItemStack offhand = player.getOffhandItem();
        if (!isRestrictedWeapon(offhand)) return false;

        ItemStack moved = offhand.copy();
        player.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        // Unlike the mainhand path, the target is not limited to storage slots; when add reports
        // it could not store the stack, it is dropped instead.
        if (!player.getInventory().add(moved)) {
            player.drop(moved, false);
        }
        return true;
    }

    /**
     * Scans hotbar slots 0 to 8 in order, skipping the current one, and returns the first without
     * a restricted weapon, or -1.
     */
    private int findAllowedHotbarSlot(Inventory inv, int currentSelected) {
        for (int i = 0; i < 9; i++) {
            if (i == currentSelected) continue;
            if (!isRestrictedWeapon(inv.getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The first matching check decides: the utility-tool whitelist beats every later test, then
     * RelicDataManager's weapon flag, then weapon tags, the sword sweep ability, and finally the
     * registry path; an empty stack returns false only after the two RelicDataManager checks.
     */
    private boolean isRestrictedWeapon(ItemStack stack) {
        if (RelicDataManager.isUtilityTool(stack)) {
            return false; // explicit whitelist
        }
        if (RelicDataManager.isWeapon(stack)) {
            return true;
        }
        if (stack.isEmpty()) return false;

        // Standard tags
        if (stack.is(Tags.Items.MELEE_WEAPON_TOOLS)
                || stack.is(Tags.Items.RANGED_WEAPON_TOOLS)
                || stack.is(Tags.Items.TOOLS_BOW)
                || stack.is(Tags.Items.TOOLS_CROSSBOW)
                || stack.is(Tags.Items.TOOLS_SPEAR)
                || stack.is(Tags.Items.TOOLS_MACE)) {
            return true;
        }

        // Sword sweep is a strong weapon indicator.
        if (stack.canPerformAction(ItemAbilities.SWORD_SWEEP)) {
            return true;
        }

        // Name fallback for modded weapons.
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id == null) return false;
        // Lowercasing with Locale.ROOT keeps the name match independent of the server's default
        // locale.
        String path = id.getPath().toLowerCase(Locale.ROOT);
        return matchesWeaponName(path);
    }

    /**
     * Example: "iron_sword" matches through the sword suffix, while "swordfish_bucket" matches no
     * token because sword there is neither a suffix nor set off by an underscore or hyphen.
     */
    private boolean matchesWeaponName(String path) {
        return hasWeaponToken(path, "sword")
                || hasWeaponToken(path, "katana")
                || hasWeaponToken(path, "blade")
                || hasWeaponToken(path, "dagger")
                || hasWeaponToken(path, "rapier")
                || hasWeaponToken(path, "spear")
                || hasWeaponToken(path, "scythe")
                || hasWeaponToken(path, "mace")
                || hasWeaponToken(path, "hammer")
                || hasBowName(path)
                || hasWeaponToken(path, "crossbow")
                || hasWeaponToken(path, "trident")
                || hasWeaponToken(path, "staff")
                || hasWeaponToken(path, "gun")
                || hasWeaponToken(path, "rifle")
                || hasWeaponToken(path, "pistol")
                || hasWeaponToken(path, "weapon");
    }

    /** Match weapon words as a suffix or as a separated token within the path. */
    private boolean hasWeaponToken(String path, String token) {
        // A bare suffix is enough, so "longsword" matches, but a token at the start or in the
        // middle needs an underscore or hyphen beside it.
        if (path.equals(token)
                || path.endsWith(token)
                || path.contains("_" + token + "_")
                || path.contains("-" + token + "-")
                || path.startsWith(token + "_")
                || path.startsWith(token + "-")
                || path.endsWith("_" + token)
                || path.endsWith("-" + token)) {
            return true;
        }
        return false;
    }

    /**
     * Bow gets no bare-suffix match, so "rainbow_wool" is not caught while "yew_longbow" and
     * "bow_of_x" are.
     */
    private boolean hasBowName(String path) {
        return hasWeaponToken(path, "crossbow")
                || path.equals("bow")
                || path.endsWith("_bow")
                || path.endsWith("-bow")
                || path.startsWith("bow_")
                || path.startsWith("bow-")
                || path.endsWith("longbow")
                || path.endsWith("shortbow")
                || path.endsWith("warbow");
    }

    /**
     * Returns the first empty storage slot from 9 to 35, skipping the hotbar, or -1 if all are
     * filled.
     */
    private int findFreeMainInventorySlot(Inventory inv) {
        for (int i = 9; i < 36; i++) {
            if (inv.getItem(i).isEmpty()) {
                return i;
            }
        }
        return -1;
    }
    /**
     * Shows an action-bar message at most once per 1400 ms per player and hand: after one at t=0,
     * an attempt at t=1000 is suppressed and one at t=1500 is shown; the timestamp updates only
     * when a message is sent.
     */
    private void sendEquipBlockedHelper(ServerPlayer player, EquipmentSlot slot) {
        if (slot != EquipmentSlot.MAINHAND && slot != EquipmentSlot.OFFHAND) return;
        long now = System.currentTimeMillis();
        ConcurrentHashMap<UUID, Long> bucket = (slot == EquipmentSlot.MAINHAND) ? lastMainhandMsgMs : lastOffhandMsgMs;
        Long last = bucket.get(player.getUUID());
        if (last != null && (now - last) < HELPER_MESSAGE_COOLDOWN_MS) return;
        player.displayClientMessage(Component.translatable(
            slot == EquipmentSlot.MAINHAND
                ? "solsrelicsystem.phantom.restriction.mainhand"
                : "solsrelicsystem.phantom.restriction.offhand"
        ), true);
        bucket.put(player.getUUID(), now);
    }
}
