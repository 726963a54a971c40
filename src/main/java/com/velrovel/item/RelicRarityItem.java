package com.velrovel.item;

import com.itemrarity.rarity.ItemRarityTier;

/**
 * Implemented by items that declare their own relic rarity.
 */
public interface RelicRarityItem {
    /**
     * Rarity the relic system should use for this item.
     */
    ItemRarityTier getRelicSystemRarity();
}
