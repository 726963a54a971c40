// Replacement for the Item Rarity mod's RarityConfig (outside code that can't be had): a small working version.
package com.itemrarity.config;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import com.itemrarity.rarity.ItemRarityTier;
import net.minecraft.world.item.ItemStack;

/** Built-in pools and fixed rarities; no files of its own. */
public final class RarityConfig {
    private static final RarityChancePool DEFAULT_WEAPON_ARMOR_POOL = new RarityChancePool(Map.of(
            ItemRarityTier.COMMON, 500,
            ItemRarityTier.UNCOMMON, 250,
            ItemRarityTier.RARE, 130,
            ItemRarityTier.EPIC, 70,
            ItemRarityTier.LEGENDARY, 35,
            ItemRarityTier.MYTHICAL, 12,
            ItemRarityTier.SUPREME, 3));

    private static final Map<String, ItemRarityTier> HARDCODED_FIXED = new HashMap<>();
    private static final Map<String, ItemRarityTier> SET_ID_FIXED = new HashMap<>();
    private static final Map<String, RarityChancePool> ITEM_POOLS = new HashMap<>();
    private static final Map<String, RarityChancePool> SET_ID_POOLS = new HashMap<>();

    private RarityConfig() {
    }

    /** Fixes an item's rarity by its "namespace:path" id. */
    public static synchronized void addHardcodedFixedRarity(String itemId, ItemRarityTier tier) {
        HARDCODED_FIXED.put(itemId, tier);
    }

    public static synchronized ItemRarityTier getHardcodedFixedRarity(String itemId) {
        return HARDCODED_FIXED.get(itemId);
    }

    public static synchronized boolean hasSetIdFixedRarity(String setIdKey) {
        return SET_ID_FIXED.containsKey(setIdKey);
    }

    public static synchronized ItemRarityTier getSetIdFixedRarity(String setIdKey) {
        return SET_ID_FIXED.get(setIdKey);
    }

    /** The pool for a set id, or null. */
    public static synchronized RarityChancePool getSetIdRarityPool(String setIdKey) {
        return SET_ID_POOLS.get(setIdKey);
    }

    public static synchronized boolean hasRarityPool(String itemId) {
        return ITEM_POOLS.containsKey(itemId);
    }

    /** The pool for an item id, or null. */
    public static synchronized RarityChancePool getRarityPoolForItem(String itemId) {
        return ITEM_POOLS.get(itemId);
    }

    public static RarityChancePool getDefaultWeaponArmorPool() {
        return DEFAULT_WEAPON_ARMOR_POOL;
    }

    /** The tool-compatibility blacklist is empty. */
    public static boolean isToolCompatibilityBlacklisted(ItemStack stack) {
        return false;
    }

    /** Tiers with their weights; a roll picks a tier with probability weight / total. */
    public static final class RarityChancePool {
        private final Map<ItemRarityTier, Integer> chances;

        public RarityChancePool(Map<ItemRarityTier, Integer> chances) {
            this.chances = Collections.unmodifiableMap(new EnumMap<>(chances));
        }

        public Map<ItemRarityTier, Integer> getChances() {
            return chances;
        }

        /** A weighted pick, or null when every weight is zero. */
        public ItemRarityTier roll(Random random) {
            int total = 0;
            for (int weight : chances.values()) total += Math.max(0, weight);
            if (total <= 0) return null;
            int r = random.nextInt(total);
            for (Map.Entry<ItemRarityTier, Integer> e : chances.entrySet()) {
                r -= Math.max(0, e.getValue());
                if (r < 0) return e.getKey();
            }
            return null;
        }
    }
}
