/*
 * Defines a single-variant SUPREME item whose behavior here is purely visual: a permanent
 * enchantment glint, a red starred name and a long fixed tooltip. All tooltip text comes from
 * RelicText keys and is styled by a local txt helper that sets a color plus optional bold or
 * italic. The tooltip is emitted top to bottom as a header, the lore, a quote, an effect block, a
 * max-level warning and a use hint, with blank lines between sections.
 */
package com.velrovel.item;

import com.itemrarity.rarity.ItemRarityTier;
import com.velrovel.util.RelicText;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * DustOfEnlightenmentItem — a SUPREME-rarity item with a foil glint and a styled tooltip.
 */
public class DustOfEnlightenmentItem extends Item {

    /**
     * Palette shared by the name and the tooltip; COL_PRIMARY and COL_ACCENT are also used in
     * getName, so both match.
     */
    private static final int COL_PRIMARY   = 0xFF0000;  // red — supreme rarity
    private static final int COL_ACCENT    = 0xFF4444;  // light red accent
    private static final int COL_DIM       = 0x661122;
    private static final int COL_LORE      = 0x8888AA;
    private static final int COL_HINT      = 0x777788;
    private static final int COL_HINT_HL   = 0xFF6666;
    private static final int COL_SEPARATOR = 0x441122;

    public DustOfEnlightenmentItem(Item.Properties properties) {
        super(properties);
    }

    /**
     * Always SUPREME, independent of the vanilla Rarity.EPIC this item receives at registration in
     * ModItems.
     */
    public ItemRarityTier getAssociatedRarity() {
        return ItemRarityTier.SUPREME;
    }

    /**
     * The glint shows on every stack, not only on enchanted ones.
     */
    @Override
    public boolean isFoil(ItemStack stack) { return true; }

    @Override
    public Component getName(ItemStack stack) {
        // The name is the localized item.dust text in bold red, framed by three light-red stars on
        // each side.
        Style nameStyle   = Style.EMPTY.withColor(TextColor.fromRgb(COL_PRIMARY)).withBold(true);
        Style bracketStyle = Style.EMPTY.withColor(TextColor.fromRgb(COL_ACCENT));
        return Component.literal("✦✦✦ ")
            .setStyle(bracketStyle)
            .append(RelicText.component("item.dust").setStyle(nameStyle))
            .append(Component.literal(" ✦✦✦").setStyle(bracketStyle));
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext tooltipContext, TooltipDisplay tooltipDisplay, Consumer<Component> tooltip, TooltipFlag flag) {
        // Base lines come first; the custom block follows them.
        super.appendHoverText(stack, tooltipContext, tooltipDisplay, tooltip, flag);

        // Every lore line shares this italic grey-blue.
        int col = COL_LORE;

        // Header separator
        tooltip.accept(txt(" ", 0xFFFFFF, false, false)
            .append(txt("────  ", COL_SEPARATOR, false, false))
            .append(txt("✦ ✦ ✦", COL_ACCENT, false, false))
            .append(txt("  ────", COL_SEPARATOR, false, false))
        );

        // Lore
        tooltip.accept(txt(RelicText.get("item.dust.lore1"), col, false, true));
        tooltip.accept(txt(RelicText.get("item.dust.lore2"), col, false, true));
        tooltip.accept(txt(RelicText.get("item.dust.lore3"), col, false, true));
        // Blank line splitting the lore into a three-line paragraph and a five-line paragraph.
        tooltip.accept(Component.literal(""));

        tooltip.accept(txt(RelicText.get("item.dust.lore4"), col, false, true));
        tooltip.accept(txt(RelicText.get("item.dust.lore5"), col, false, true));
        tooltip.accept(txt(RelicText.get("item.dust.lore6"), col, false, true));
        tooltip.accept(txt(RelicText.get("item.dust.lore7"), col, false, true));
        tooltip.accept(txt(RelicText.get("item.dust.lore8"), col, false, true));
        tooltip.accept(Component.literal(""));

        // Quote
        tooltip.accept(txt("  ", 0xFFFFFF, false, false)
            .append(txt("✦ ", 0x666677, false, false))
            .append(txt(RelicText.get("item.dust.quote"), 0x9999BB, false, true))
        );
        tooltip.accept(Component.literal(""));

        // Effect summary block
        tooltip.accept(txt("  ", 0xFFFFFF, false, false)
            .append(txt("⬢ ", COL_ACCENT, false, false))
            .append(txt(RelicText.get("label.effect") + "  ", 0xAAAAAA, false, false))
            .append(txt(RelicText.get("item.dust.effect"), COL_PRIMARY, true, false))
        );
        tooltip.accept(txt("  ", 0xFFFFFF, false, false)
            .append(txt("◈ ", COL_ACCENT, false, false))
            .append(txt(RelicText.get("label.scope") + "   ", 0xAAAAAA, false, false))
            .append(txt(RelicText.get("item.dust.scope"), 0xFFAAAA, false, false))
        );
        // Second scope line
        tooltip.accept(txt("          ", 0xFFFFFF, false, false)
            .append(txt(RelicText.get("item.dust.types_preserved"), 0x777788, false, true))
        );
        // Max-level requirement note
        tooltip.accept(txt("  ", 0xFFFFFF, false, false)
            .append(txt("⚠ ", 0xFFAA00, false, false))
            .append(txt(RelicText.get("item.dust.requires_max"), 0xFFAA00, true, false))
        );
        // Blank line closing the effect block before the use hint.
        tooltip.accept(Component.literal(""));

        // Use hint
        tooltip.accept(txt(" ───────────────", COL_SEPARATOR, false, false));
        tooltip.accept(txt("  ", 0xFFFFFF, false, false)
            .append(txt("» ", 0x555566, false, false))
            .append(txt(RelicText.get("item.dust.use_hint1"), COL_HINT, false, false))
        );
        // The second hint line is indented four spaces, two more than the first, so it sits under
        // the text after the » marker.
        tooltip.accept(txt("    ", 0xFFFFFF, false, false)
            .append(txt(RelicText.get("item.dust.use_hint2"), COL_HINT, false, false))
        );
    }

    /**
     * Same pattern as the helper in AsterCoreItem: each call builds a fresh style with the color
     * always set, adding bold and italic only when requested.
     */
    private static MutableComponent txt(String text, int rgb,
            boolean bold, boolean italic) {
        Style s = Style.EMPTY.withColor(TextColor.fromRgb(rgb));
        if (bold)   s = s.withBold(true);
        if (italic) s = s.withItalic(true);
        return Component.literal(text).setStyle(s);
    }
}
