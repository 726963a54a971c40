/*
 * Once per second for each player, strips stored rarity data from stacks of five fixed relic
 * items: the three Aster Core tiers, Dust of Enlightenment and Aster Table. It scans the main
 * inventory and the offhand slot and calls RarityManager.clearStoredRarity on each matching stack.
 */
package com.velrovel.handler;

import com.itemrarity.rarity.RarityManager;
import com.velrovel.config.RelicConfig;
import com.velrovel.item.ModItems;

import java.util.List;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public class FixedRelicStackCleanupHandler {

    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        if (!RelicConfig.isRelicSystemEnabled()) {
            return;
        }

        Player player = event.getEntity();
        // tickCount % 20 lets the scan run every 20 ticks, which is once a second at the normal 20
        // ticks per second.
        if (player == null || player.tickCount % 20 != 0) {
            return;
        }

        Inventory inventory = player.getInventory();
        cleanup(inventory.getNonEquipmentItems());
        // The single offhand stack is wrapped in a one-element list so that the same loop handles
        // it; armor slots are not scanned.
        cleanup(List.of(inventory.getItem(Inventory.SLOT_OFFHAND)));
    }

    private void cleanup(Iterable<ItemStack> stacks) {
        for (ItemStack stack : stacks) {
            if (!isFixedRelicStackable(stack)) {
                continue;
            }
            RarityManager.clearStoredRarity(stack);
        }
    }

    /**
     * Empty stacks are rejected before the item checks.
     */
    private boolean isFixedRelicStackable(ItemStack stack) {
        return !stack.isEmpty() && (
                stack.is(ModItems.ASTER_CORE_TIER1.get())
                        || stack.is(ModItems.ASTER_CORE_TIER2.get())
                        || stack.is(ModItems.ASTER_CORE_TIER3.get())
                        || stack.is(ModItems.DUST_OF_ENLIGHTENMENT.get())
                        || stack.is(ModItems.ASTER_TABLE.get()));
    }
}
