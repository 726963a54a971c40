/*
 * Models a three-tier consumable core whose tier number, fixed at construction, drives every
 * derived value: XP read from config, a relic rarity tier, the stars around the name, the colors,
 * the lore and a potency bar. Tier 1 is the strongest, with MYTHICAL rarity and five bars, and
 * tier 3 the weakest, with EPIC rarity and one bar. getName and appendHoverText both draw on the
 * same tier-keyed color switches, so the name and tooltip share one hue. An out-of-range tier
 * falls to the default branches everywhere except getName, which indexes the star array directly.
 */
package com.velrovel.item;

import com.itemrarity.rarity.ItemRarityTier;
import com.velrovel.config.RelicConfig;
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

public class AsterCoreItem extends Item {

    /**
     * Set once by the constructor; the switches below handle 1, 2 and 3, with 1 as the highest
     * tier.
     */
    private final int tier;
    /**
     * Indexed by tier - 1, so tier 1 shows three stars and tier 3 shows one; a tier outside 1 to 3
     * makes getName throw ArrayIndexOutOfBoundsException.
     */
    private static final String[] TIER_STARS = {"✦✦✦", "✦✦", "✦"};
    private static final String[] TIER_BORDERS = {"════════════════",
            "────────────────",
            "┈┈┈┈┈┈┈┈┈┈┈┈┈┈┈┈"};

    public AsterCoreItem(int tier, Item.Properties properties) {
        super(properties);
        this.tier = tier;
    }

    public int getTier() { return tier; }

    /**
     * Looks up the configured XP on each call rather than storing it; any tier other than 1 or 2
     * yields the tier 3 amount.
     */
    public int getXPValue() {
        return switch (tier) {
            case 1 -> RelicConfig.ASTER_CORE_T1_XP.get();
            case 2 -> RelicConfig.ASTER_CORE_T2_XP.get();
            case 3 -> RelicConfig.ASTER_CORE_T3_XP.get();
            default -> RelicConfig.ASTER_CORE_T3_XP.get();
        };
    }

    /**
     * Maps tiers onto the relic rarity scale in reverse order, so the lowest tier number is the
     * rarest; an unknown tier is treated as EPIC.
     */
    public ItemRarityTier getAssociatedRarity() {
        return switch (tier) {
            case 1 -> ItemRarityTier.MYTHICAL;
            case 2 -> ItemRarityTier.LEGENDARY;
            case 3 -> ItemRarityTier.EPIC;
            default -> ItemRarityTier.EPIC;
        };
    }

    /**
     * Passes the enum constant's name, for example MYTHICAL for tier 1, to RelicText.rarity to get
     * the display text.
     */
    public String getTierName() {
        return RelicText.rarity(getAssociatedRarity().name());
    }

    // ── Tier color palette ───────────────────────────────────────────────────
    // tier 1 = MYTHICAL magenta | tier 2 = LEGENDARY gold | tier 3 = EPIC purple

    private int getTierColor() {
        return switch (tier) {
            case 1  -> 0xFF55FF;  // MYTHICAL — bright pink-magenta
            case 2  -> 0xFFAA00;  // LEGENDARY — gold
            case 3  -> 0xAA00AA;  // EPIC — purple
            default -> 0xAAAAAA;
        };
    }

    /**
     * Lighter companion to getTierColor, used for the stars and bullet glyphs that sit beside text
     * drawn in the main color.
     */
    private int getTierAccentColor() {
        return switch (tier) {
            case 1  -> 0xFFBBFF;  // lighter magenta accent
            case 2  -> 0xFFDD55;  // lighter gold accent
            case 3  -> 0xDD55DD;  // lighter purple accent
            default -> 0xCCCCCC;
        };
    }

    @Override
    public boolean isFoil(ItemStack stack) { return true; }

    // ── Item name ────────────────────────────────────────────────────────────

    @Override
    public Component getName(ItemStack stack) {
        // The name is built from three parts: accent-colored stars, the bold tier-colored
        // localized name, then the same stars again. For tier 2 that is two stars in 0xFFDD55, the
        // name in 0xFFAA00, and two stars in 0xFFDD55.
        int color = getTierColor();
        int accent = getTierAccentColor();
        String stars = TIER_STARS[tier - 1];
        Style nameStyle = Style.EMPTY.withColor(TextColor.fromRgb(color)).withBold(true);
        return Component.literal(stars + " ")
            .setStyle(Style.EMPTY.withColor(TextColor.fromRgb(accent)))
            .append(RelicText.component("item.aster_core").setStyle(nameStyle))
            .append(Component.literal(" " + stars)
                .setStyle(Style.EMPTY.withColor(TextColor.fromRgb(accent))));
    }

    // ── Tooltip ──────────────────────────────────────────────────────────────

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext tooltipContext, TooltipDisplay tooltipDisplay, Consumer<Component> tooltip, TooltipFlag flag) {
        // Parent lines are emitted first, so this custom block follows anything the base item
        // adds.
        super.appendHoverText(stack, tooltipContext, tooltipDisplay, tooltip, flag);

        int color    = getTierColor();
        int accent   = getTierAccentColor();
        int dim      = getDimColor();

        // ── Header divider ───────────────────────────────────────────────
        tooltip.accept(txt(" ", 0xFFFFFF, false, false)
            .append(txt("───  ", dim, false, false))
            .append(txt("✦", accent, false, false))
            .append(txt(" " + RelicText.get("item.aster_core.tier", tier) + " ", color, true, false))
            .append(txt("✦", accent, false, false))
            .append(txt("  ───", dim, false, false))
        );

        // ── Flavor lore ──────────────────────────────────────────────────
        String[] lore = getTierLore();
        // Empty entries in the lore array become blank spacer lines; every other entry is indented
        // two spaces and drawn in italic grey-blue.
        for (String line : lore) {
            if (line.isEmpty()) {
                tooltip.accept(Component.literal(""));
            } else {
                tooltip.accept(txt("  " + line, 0x8888AA, false, true));
            }
        }
        // Blank line separating the lore from the stat rows.
        tooltip.accept(Component.literal(""));

        // ── XP value ─────────────────────────────────────────────────────
        tooltip.accept(txt("  ", 0xFFFFFF, false, false)
            .append(txt("⬢ ", accent, false, false))
            .append(txt(RelicText.get("item.aster_core.relic_exp") + "  ", 0xAAAAAA, false, false))
            .append(txt("+" + getXPValue(), getXPColor(), true, false))
        );

        // ── Potency bar ──────────────────────────────────────────────────
        int filled = tier == 1 ? 5 : tier == 2 ? 3 : 1;
        // The filled count comes from the tier: 5 for tier 1, 3 for tier 2, and 1 otherwise. The
        // two builders always total five glyphs, so tier 2 draws ▮▮▮ in the tier color followed by
        // ▯▯ in dark grey.
        StringBuilder filledBar = new StringBuilder();
        StringBuilder blank = new StringBuilder();
        for (int i = 0; i < filled; i++) filledBar.append("▮");
        for (int i = filled; i < 5; i++) blank.append("▯");
        tooltip.accept(txt("  ", 0xFFFFFF, false, false)
            .append(txt("◈ ", accent, false, false))
            .append(txt(RelicText.get("item.aster_core.potency") + "   ", 0xAAAAAA, false, false))
            .append(txt(filledBar.toString(), color, false, false))
            .append(txt(blank.toString(), 0x333344, false, false))
        );

        // ── Use hint ─────────────────────────────────────────────────────
        tooltip.accept(Component.literal(""));
        // Footer divider, then a hint line that names the Aster Table through RelicText in bold
        // accent color.
        tooltip.accept(txt(" ───────────────", dim, false, false));
        tooltip.accept(txt("  ", 0xFFFFFF, false, false)
            .append(txt("» ", 0x555566, false, false))
            .append(txt(RelicText.get("item.aster_core.use_hint") + " ", 0x777788, false, false))
            .append(txt(RelicText.get("item.aster_table"), accent, true, false))
        );
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private static MutableComponent txt(String text, int rgb, boolean bold, boolean italic) {
        // Starts from an empty style so only the color and the requested flags are set; bold and
        // italic are left unset unless their flags are true.
        Style s = Style.EMPTY.withColor(TextColor.fromRgb(rgb));
        if (bold)   s = s.withBold(true);
        if (italic) s = s.withItalic(true);
        return Component.literal(text).setStyle(s);
    }

    /**
     * Tiers 1 to 3 each give four lines with an empty string in third place, which appendHoverText
     * turns into a blank line; any other tier gets a single fallback line.
     */
    private String[] getTierLore() {
        return switch (tier) {
            case 1 -> new String[]{
                RelicText.get("item.aster_core.tier1.lore1"),
                RelicText.get("item.aster_core.tier1.lore2"),
                "", RelicText.get("item.aster_core.tier1.lore3")
            };
            case 2 -> new String[]{
                RelicText.get("item.aster_core.tier2.lore1"),
                RelicText.get("item.aster_core.tier2.lore2"),
                "", RelicText.get("item.aster_core.tier2.lore3")
            };
            case 3 -> new String[]{
                RelicText.get("item.aster_core.tier3.lore1"),
                RelicText.get("item.aster_core.tier3.lore2"),
                "", RelicText.get("item.aster_core.tier3.lore3")
            };
            default -> new String[]{ RelicText.get("item.aster_core.unknown_lore") };
        };
    }

    /**
     * Color for the +XP figure, close to but distinct from the tier color; an unknown tier gets
     * green.
     */
    private int getXPColor() {
        return switch (tier) {
            case 1  -> 0xFF77FF;
            case 2  -> 0xFFDD44;
            case 3  -> 0xCC66FF;
            default -> 0x55FF55;
        };
    }

    /**
     * Dark tint of the tier hue, used for the dashes of the header divider and the footer divider.
     */
    private int getDimColor() {
        return switch (tier) {
            case 1  -> 0x664466;
            case 2  -> 0x665533;
            case 3  -> 0x443355;
            default -> 0x444444;
        };
    }
}
