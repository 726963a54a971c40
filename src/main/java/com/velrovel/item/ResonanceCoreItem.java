/*
 * Defines the six Resonance Core upgrade items, each built with a level that fixes the rarity it
 * lifts a relic from and the rarity it lifts it to. The constructor clamps the level once, and
 * every later lookup (numeral, colors, source and target rarity) keys off that stored level. The
 * display name and the hover tooltip are built from styled text pieces through the txt helpers,
 * using per-level main, accent and dim colors. The item reports its target rarity to the relic
 * system and always renders with the enchantment glint.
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
 * Resonance Core I-VI: an Aster Table upgrade material that ascends a relic from one
 * rarity tier to the next.
 *
 *   Resonance Core I   : Common    → Uncommon
 *   Resonance Core II  : Uncommon  → Rare
 *   Resonance Core III : Rare      → Epic
 *   Resonance Core IV  : Epic      → Legendary
 *   Resonance Core V   : Legendary → Mythical
 *   Resonance Core VI  : Mythical  → Supreme
 */
public class ResonanceCoreItem extends Item implements RelicRarityItem {

    /**
     * Index 0 is an unused placeholder so ROMAN[level] can be indexed directly with a level from 1
     * to 6.
     */
    private static final String[] ROMAN = { "", "I", "II", "III", "IV", "V", "VI" };

    private final int level;
    private final ItemRarityTier sourceRarity;
    private final ItemRarityTier targetRarity;

    public ResonanceCoreItem(int level, Properties props) {
        super(props);
        // Clamps to 1..6 so every per-level switch and the ROMAN lookup stay in range, e.g. level
        // 0 becomes 1 (Common to Uncommon) and level 9 becomes 6 (Mythical to Supreme).
        this.level = Math.max(1, Math.min(level, 6));
        // Source rarity is always the tier just below the target chosen in the next switch; the
        // default branch covers level 6, the only value left after clamping.
        this.sourceRarity = switch (this.level) {
            case 1 -> ItemRarityTier.COMMON;
            case 2 -> ItemRarityTier.UNCOMMON;
            case 3 -> ItemRarityTier.RARE;
            case 4 -> ItemRarityTier.EPIC;
            case 5 -> ItemRarityTier.LEGENDARY;
            default -> ItemRarityTier.MYTHICAL;
        };
        this.targetRarity = switch (this.level) {
            case 1 -> ItemRarityTier.UNCOMMON;
            case 2 -> ItemRarityTier.RARE;
            case 3 -> ItemRarityTier.EPIC;
            case 4 -> ItemRarityTier.LEGENDARY;
            case 5 -> ItemRarityTier.MYTHICAL;
            default -> ItemRarityTier.SUPREME;
        };
    }

    public int getLevel() { return level; }
    public ItemRarityTier getSourceRarity() { return sourceRarity; }
    public ItemRarityTier getTargetRarity() { return targetRarity; }

    /**
     * The relic system sees the core as its target rarity, so a level 3 core reports Epic rather
     * than Rare.
     */
    @Override
    public ItemRarityTier getRelicSystemRarity() { return targetRarity; }

    @Override
    public boolean isFoil(ItemStack stack) { return true; }

    // ── Name color ────────────────────────────────────────────────────

    public Component getName(ItemStack stack) {
        // The name is an accent-colored star, then the translated core name with the Roman numeral
        // in the bold main color, then a closing accent star.
        int mainColor = color();
        int accentColor = accentColor();
        return Component.literal("✦ ").setStyle(Style.EMPTY.withColor(TextColor.fromRgb(accentColor)))
                .append(RelicText.component("item.resonance_core", ROMAN[level])
                        .setStyle(Style.EMPTY.withColor(TextColor.fromRgb(mainColor)).withBold(true)))
                .append(Component.literal(" ✦").setStyle(Style.EMPTY.withColor(TextColor.fromRgb(accentColor))));
    }

    // ── Hover text ────────────────────────────────────────────────────

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay tooltipDisplay,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        // Calling super first keeps any base tooltip lines above the custom block.
        super.appendHoverText(stack, context, tooltipDisplay, tooltip, flag);
        int mainColor = color();
        int accentColor = accentColor();
        int dimColor = dim();

        // Header row: a leading space, dim rules on both sides, and the bold accent-colored core
        // title with its numeral between them.
        tooltip.accept(txt(" ", 0xFFFFFF).append(txt("───  ", dimColor)).append(
                txt("✦ " + RelicText.get("item.resonance", ROMAN[level]) + " ✦", accentColor, true))
                .append(txt("  ───", dimColor)));
        // Both lore lines use the same fixed grey and are italic (fourth txt argument), not bold.
        tooltip.accept(txt(RelicText.get("item.resonance_core.lore1"), 0x8888AA, false, true));
        tooltip.accept(txt(RelicText.get("item.resonance_core.lore2"), 0x8888AA, false, true));
        tooltip.accept(Component.literal(""));

        // The source rarity takes its own tier base color, while the target rarity takes this
        // core's main color, so the arrow reads as a move between two differently colored names.
        tooltip.accept(txt("  ", 0xFFFFFF).append(txt("⬢ ", accentColor)).append(txt(RelicText.get("item.resonance_core.ascends") + "  ", 0xAAAAAA))
                .append(txt(RelicText.rarity(sourceRarity.name()), sourceRarity.getBaseColor(), true))
                .append(txt(" → ", 0x777788))
                .append(txt(RelicText.rarity(targetRarity.name()), mainColor, true)));

        // Warning row built from the localized requires_max text, drawn in one warning color
        // together with its marker.
        tooltip.accept(txt("  ", 0xFFFFFF).append(txt("⚠ ", 0xFFAA00)).append(txt(RelicText.get("item.resonance_core.requires_max"), 0xFFAA00)));
        tooltip.accept(Component.literal(""));
        tooltip.accept(txt(" ───────────────", dimColor));
        tooltip.accept(txt("  ", 0xFFFFFF).append(txt("» ", 0x555566)).append(txt(RelicText.get("item.resonance_core.use_hint"), 0x777788)));
    }

    // ── Color helpers ────────────────────────────────────────────────

    private int color() {
        // Main color per level, used for the name and the target rarity; default covers level 6
        // after clamping, as in the two helpers below.
        return switch (level) {
            case 1 -> 0x55FF77;
            case 2 -> 0x55DDFF;
            case 3 -> 0xCC66FF;
            case 4 -> 0xFFD84A;
            case 5 -> 0xFFFFFF;
            default -> 0xFF3333;
        };
    }

    private int accentColor() {
        return switch (level) {
            case 1 -> 0xAAFFBB;
            case 2 -> 0xAAEEFF;
            case 3 -> 0xEEAAFF;
            case 4 -> 0xFFEAA0;
            case 5 -> 0xBBBBFF;
            default -> 0xFF8888;
        };
    }

    private int dim() {
        return switch (level) {
            case 1 -> 0x335533;
            case 2 -> 0x224466;
            case 3 -> 0x443355;
            case 4 -> 0x665522;
            case 5 -> 0x333344;
            default -> 0x551122;
        };
    }

    /**
     * The shorter txt overloads pass false for any style flag they omit, so txt(text, color) gives
     * plain, non-bold, non-italic text.
     */
    private static MutableComponent txt(String text, int color) {
        return txt(text, color, false);
    }

    private static MutableComponent txt(String text, int color, boolean bold) {
        return txt(text, color, bold, false);
    }

    /**
     * Bold and italic are added only when requested, so the returned style carries just the RGB
     * color plus the chosen flags.
     */
    private static MutableComponent txt(String text, int color, boolean bold, boolean italic) {
        Style s = Style.EMPTY.withColor(TextColor.fromRgb(color));
        if (bold) s = s.withBold(true);
        if (italic) s = s.withItalic(true);
        return Component.literal(text).setStyle(s);
    }
}
