/*
 * Registers the rarity of every RelicRarityItem in ModItems.ITEMS with RarityConfig as a hardcoded
 * fixed rarity, keyed by the item's full registry id string, and logs each one at debug level. It
 * must run after the deferred items are bound, because entry.get() resolves each holder.
 */
package com.velrovel.core;

import com.itemrarity.config.RarityConfig;
import com.velrovel.VelroVelMod;
import com.velrovel.item.ModItems;
import com.velrovel.item.RelicRarityItem;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredHolder;

public final class RelicRarityBridge {
    private RelicRarityBridge() {
    }

    public static void registerFixedRarities() {
        for (DeferredHolder<Item, ? extends Item> entry : ModItems.ITEMS.getEntries()) {
            Item item = entry.get();
            if (item instanceof RelicRarityItem rarityItem) {
                Identifier id = BuiltInRegistries.ITEM.getKey(item);
                // Items with no registry key are skipped without being registered.
                if (id == null) continue;

                RarityConfig.addHardcodedFixedRarity(id.toString(), rarityItem.getRelicSystemRarity());
                VelroVelMod.LOGGER.debug("Registered RelicSystem rarity {} for {}", rarityItem.getRelicSystemRarity().name(), id);
            }
        }
    }
}
