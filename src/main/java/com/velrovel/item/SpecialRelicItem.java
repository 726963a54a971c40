/*
 * Defines the contract for items that carry relic data outside the usual relic path. Implementers
 * must supply data creation, XP gain with a dry-run preview, and per-rarity level caps; default
 * methods cover upgrade rules, stat totals, category labels and extra preview lines, and each can
 * be overridden.
 */
package com.velrovel.item;

import com.itemrarity.rarity.ItemRarityTier;
import com.velrovel.core.RelicData;
import com.velrovel.core.RelicDataManager;
import com.velrovel.core.StatType;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public interface SpecialRelicItem {
    default boolean isSpecialRelic(ItemStack stack) {
        // Matches only when the stack's item is this exact instance; an empty stack never matches.
        return !stack.isEmpty() && stack.getItem() == this;
    }

    boolean ensureRelicData(ItemStack stack);

    RelicData getOrCreateRelicPreview(ItemStack stack);

    int addRelicXP(ItemStack stack, int amount);

    RelicData previewRelicXPAdd(ItemStack stack, int amount);

    int getRelicMaxLevel(ItemStack stack, ItemRarityTier rarity);

    default boolean shouldUseOneLevelUpgradeSteps(ItemStack stack) {
        return true;
    }

    default boolean allowsDustReroll(ItemStack stack) {
        return false;
    }

    default boolean usesMaterialTierMultiplier(ItemStack stack) {
        return false;
    }

    default double getTotalRelicStatValue(ItemStack stack, StatType statType) {
        RelicData data = RelicDataManager.getRelicData(stack);
        // Returns 0.0 rather than failing when the stack has no relic data yet.
        return data != null ? data.getTotalStatValue(statType) : 0.0;
    }

    default String getRelicCategoryName(ItemStack stack) {
        return "Special Relic";
    }

    default net.minecraft.network.chat.Component getRelicCategoryComponent(ItemStack stack) {
        String legacy = getRelicCategoryName(stack);
        // Only the default label "Special Relic" is swapped for a translatable key, so an override
        // returning any other string shows it literally and untranslated.
        return "Special Relic".equals(legacy)
                ? Component.translatable("solsrelicsystem.label.special_relic")
                : Component.literal(legacy);
    }

    default List<SpecialRelicPreviewLine> getExtraAsterTablePreviewLines(ItemStack stack, ItemRarityTier displayedRarity) {
        // No extra Aster Table preview rows unless overridden.
        return List.of();
    }
}
