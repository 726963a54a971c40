/*
 * Holds one row of the Aster Table relic preview: a left text, an optional right value, a color
 * for each, optional rarities that drive chroma coloring, and a spacer flag. Static factories
 * build the common shapes so callers need not fill all seven fields.
 */
package com.velrovel.item;

import com.itemrarity.rarity.ItemRarityTier;

import net.minecraft.network.chat.Component;

public record SpecialRelicPreviewLine(
        String left,
        String value,
        int leftColor,
        int valueColor,
        ItemRarityTier chromaRarity,
        ItemRarityTier valueChromaRarity,
        boolean isSpacer
) {
    public static SpecialRelicPreviewLine single(String text, int color) {
        // Single-text row: the value is empty and both colors are the same.
        return new SpecialRelicPreviewLine(text, "", color, color, null, null, false);
    }

    public static SpecialRelicPreviewLine translatedSingle(String key, int color, Object... args) {
        // Resolves the translation to a plain string now, so the row keeps text in whatever
        // language is active at creation.
        return single(Component.translatable(key, args).getString(), color);
    }

    public static SpecialRelicPreviewLine pair(String label, String value, int labelColor, int valueColor) {
        return new SpecialRelicPreviewLine(label, value, labelColor, valueColor, null, null, false);
    }

    public static SpecialRelicPreviewLine translatedPair(String labelKey, String valueKey, int labelColor, int valueColor) {
        return pair(Component.translatable(labelKey).getString(), Component.translatable(valueKey).getString(), labelColor, valueColor);
    }

    public static SpecialRelicPreviewLine chromaPair(String label, String value, ItemRarityTier rarity, int valueColor) {
        // With no rarity the label falls back to the value color; otherwise it uses that rarity's
        // base color, and the rarity is also kept for chroma display.
        int labelColor = rarity != null ? rarity.getBaseColor() : valueColor;
        return new SpecialRelicPreviewLine(label, value, labelColor, valueColor, rarity, null, false);
    }

    public static SpecialRelicPreviewLine spacer() {
        // A blank row whose isSpacer flag lets renderers tell it from a row whose text happens to
        // be empty.
        return new SpecialRelicPreviewLine("", "", 0, 0, null, null, true);
    }
}
