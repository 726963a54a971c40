// Replacement for the Item Rarity mod's RarityManager (outside code that can't be had): a small working version.
package com.itemrarity.rarity;

import java.util.Random;

import com.itemrarity.config.RarityConfig;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.equipment.Equippable;

/** Keeps a stack's rarity (tier name) in its custom data under "ItemRarity". */
public final class RarityManager {
    public static final String RARITY_KEY = "ItemRarity";
    /** Optional custom-data string naming the set a stack belongs to. */
    public static final String SET_ID_KEY = "ItemRaritySetId";

    private static final Random RANDOM = new Random();

    private RarityManager() {
    }

    /** The fixed rarity if any, else the stored one, else null. */
    public static ItemRarityTier getRarityForDisplay(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        ItemRarityTier fixed = fixedRarity(stack);
        return fixed != null ? fixed : getStoredRarity(stack);
    }

    public static ItemRarityTier getStoredRarity(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null || !data.contains(RARITY_KEY)) return null;
        return ItemRarityTier.fromString(data.copyTag().getString(RARITY_KEY).orElse(""));
    }

    /**
     * Gives a stack without a stored rarity one: its fixed rarity, or a weighted roll from its pool
     * (set id, then item id, then the default weapon/armour pool). Stacks with no pool are left alone.
     */
    public static void assignRarityIfNeeded(ItemStack stack) {
        if (stack == null || stack.isEmpty() || getStoredRarity(stack) != null) return;
        ItemRarityTier tier = fixedRarity(stack);
        if (tier == null) {
            RarityConfig.RarityChancePool pool = poolFor(stack);
            if (pool == null) return;
            synchronized (RANDOM) {
                tier = pool.roll(RANDOM);
            }
        }
        if (tier != null) storeRarity(stack, tier);
    }

    public static void storeRarity(ItemStack stack, ItemRarityTier tier) {
        if (stack.isEmpty() || tier == null) return;
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putString(RARITY_KEY, tier.name()));
    }

    public static void clearStoredRarity(ItemStack stack) {
        if (stack.isEmpty() || getStoredRarity(stack) == null) return;
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.remove(RARITY_KEY));
    }

    /** A hardcoded (per item) or per-set fixed rarity. */
    public static boolean hasFixedRarity(ItemStack stack) {
        return fixedRarity(stack) != null;
    }

    /** The stack's set id (custom data "ItemRaritySetId"), or "" when it has none. */
    public static String buildSetIdKey(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null || !data.contains(SET_ID_KEY)) return "";
        return data.copyTag().getString(SET_ID_KEY).orElse("");
    }

    /** Whether the stack rolls from a pool: it has a set or item pool, or is gear (damageable or armour). */
    public static boolean usesRarityPool(ItemStack stack) {
        return poolFor(stack) != null;
    }

    private static ItemRarityTier fixedRarity(ItemStack stack) {
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        ItemRarityTier fixed = id == null ? null : RarityConfig.getHardcodedFixedRarity(id.toString());
        return fixed != null ? fixed : RarityConfig.getSetIdFixedRarity(buildSetIdKey(stack));
    }

    private static RarityConfig.RarityChancePool poolFor(ItemStack stack) {
        if (stack.isEmpty()) return null;
        RarityConfig.RarityChancePool pool = RarityConfig.getSetIdRarityPool(buildSetIdKey(stack));
        if (pool != null) return pool;
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id != null && RarityConfig.hasRarityPool(id.toString())) return RarityConfig.getRarityPoolForItem(id.toString());
        Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
        boolean gear = stack.isDamageableItem() || equippable != null;
        return gear ? RarityConfig.getDefaultWeaponArmorPool() : null;
    }
}
