/*
 * Draws a client-side, non-pausing screen that sums up the local player's stats. The left column
 * shows base, relic and set values per stat, from a snapshot that getCachedStats reuses for a
 * short time. The right column lists relic items in six equipment slots and then each active
 * equipment set with its 2- and 4-piece bonuses. Each render lays out both columns from a y
 * shifted by the scroll offset and records the height they used. The next render and mouseScrolled
 * clamp scrolling against that height, and init must run before render because it sets the panel
 * and column geometry.
 */
package com.velrovel.client;

import com.itemrarity.rarity.ItemRarityTier;
import com.itemrarity.rarity.RarityManager;
import com.velrovel.attribute.ModAttributes;
import com.velrovel.config.RelicConfig;
import com.velrovel.core.CritSystem;
import com.velrovel.core.MaterialTier;
import com.velrovel.core.RelicData;
import com.velrovel.core.RelicDataManager;
import com.velrovel.core.SetBonusManager;
import com.velrovel.core.StatType;
import com.velrovel.handler.PhantomSlotHandler;
import com.velrovel.handler.RelicAttributeHandler;
import com.velrovel.util.RelicStatDisplay;
import com.velrovel.util.RelicText;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Responsive stat summary screen with scrolling, resizable panels, and segmented sections.
 * Displays aggregated player stats (base + relic + set bonuses) organized by category.
 * Every player-facing label resolves through {@link RelicText}, and bonus descriptions
 * are built by {@link RelicText#bonusDescription}.
 */
@OnlyIn(Dist.CLIENT)
public class StatSummaryScreen extends Screen {

    /**
     * Lifetime of the stat snapshot in milliseconds; getCachedStats rebuilds after this even when
     * the equipment signature is unchanged, so attribute changes that leave the signature alone
     * still show within a quarter second.
     */
    private static final long STAT_CACHE_MS = 250L;

    // Color palette
    private static final int COL_BG          = 0xE8181820; // dark semi-transparent
    /**
     * Fill for the header bar, the footer bar and each mini header band.
     */
    private static final int COL_BG_PANEL    = 0xF0101018;
    private static final int COL_BORDER      = 0xFF2A2A3A;
    /**
     * Used for titles, column totals and the "Total" column heading.
     */
    private static final int COL_ACCENT      = 0xFFC8A854;
    private static final int COL_ACCENT_DIM  = 0xFF8A7438;
    private static final int COL_WHITE       = 0xFFFFFFFF;
    private static final int COL_LIGHT       = 0xFFE0E0E0;
    private static final int COL_GRAY        = 0xFFA0A0A0;
    private static final int COL_DARK_GRAY   = 0xFF606060;
    private static final int COL_GREEN       = 0xFF6EEB83; // relic bonus
    private static final int COL_CRIT_RED    = 0xFFFF5555;
    private static final int COL_CRIT_ORG    = 0xFFFF9944;
    private static final int COL_ATK_ORG     = 0xFFFF9955;
    private static final int COL_DEF_BLUE    = 0xFF5599FF;
    private static final int COL_HP_GREEN    = 0xFF55FF55;
    private static final int COL_SPD_YELLOW  = 0xFFFFFF55;
    private static final int COL_SET_CYAN    = 0xFF55FFFF;

    // Layout
    private static final int LINE_H = 13;
    /**
     * Serves both as the vertical gap between sections and as the horizontal gap between the
     * column divider and the right column.
     */
    private static final int SECTION_GAP = 6;
    /**
     * Left inset of the left column, subtracted twice from its width, and added as a bottom margin
     * to the measured content height.
     */
    private static final int PADDING = 12;

    // Panel geometry
    private int panelX, panelY, panelW, panelH;
    /**
     * Set in init from a 60/40 split of the panel width; render recomputes the divider x with the
     * same 60% formula, so the two must change together.
     */
    private int leftColX, rightColX, leftColW, rightColW;

    // Scrolling
    private double scrollY = 0;
    /**
     * Content height measured by the previous render; it is 0 until the first frame has drawn, so
     * that frame allows no scroll and draws no scrollbar.
     */
    private int totalContentHeight = 0;
    /**
     * Written in render and read by mouseScrolled; both are 0 before the first render, so the
     * content height reads as 0.
     */
    private int contentAreaTop, contentAreaBottom;
    /**
     * Snapshot shared by every frame until getCachedStats decides it is stale; null means none has
     * been gathered yet.
     */
    private StatSnapshot cachedStats;
    private long cachedStatsAt;
    /**
     * Hash of the effective equipment at the time cachedStats was gathered, compared each frame to
     * detect equipment changes.
     */
    private int cachedEquipmentSignature;

    /**
     * The title component comes from a RelicText key like every other visible label.
     */
    public StatSummaryScreen() {
        super(RelicText.component("screen.stats.title"));
    }

    @Override
    public void init() {
        super.init();
        // init runs on open and on every resize, so scroll and the measured height are reset
        // rather than clamped against content laid out for the old size.
        scrollY = 0;
        totalContentHeight = 0;

        // Panel adapts to screen size: up to 480 wide and 520 high, minus margins
        panelW = Math.min(480, width - 30);
        // Panel is at most 480 by 520 and centered; for a 854x480 GUI it is 480x460 at x 187, y
        // 10.
        panelH = Math.min(height - 20, 520);
        panelX = (width - panelW) / 2;
        panelY = (height - panelH) / 2;

        // Two-column layout within panel
        int divider = panelW * 60 / 100; // 60% left, 40% right
        // With panelW 480 the divider sits at 288, giving leftColW 264, a right column starting
        // 294 px into the panel and rightColW 174.
        leftColX = panelX + PADDING;
        leftColW = divider - PADDING * 2;
        rightColX = panelX + divider + SECTION_GAP;
        rightColW = panelW - divider - PADDING - SECTION_GAP;
    }

    @Override
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // Drawn first so that the panel and text paint over it.
        renderNonBlurBackground(gfx);

        LocalPlayer player = Minecraft.getInstance().player;
        // Without a local player only the dark overlay is drawn and no panel appears.
        if (player == null) return;

        // Panel background with border
        gfx.fill(panelX - 2, panelY - 2, panelX + panelW + 2, panelY + panelH + 2, COL_BORDER);
        gfx.fill(panelX, panelY, panelX + panelW, panelY + panelH, COL_BG);

        // Header bar
        gfx.fill(panelX, panelY, panelX + panelW, panelY + 26, COL_BG_PANEL);
        drawHLine(gfx, panelX, panelX + panelW, panelY + 26, COL_ACCENT_DIM);
        gfx.drawCenteredString(font, RelicText.get("screen.stats.heading"),
                panelX + panelW / 2, panelY + 10, COL_ACCENT);

        // Footer bar
        gfx.fill(panelX, panelY + panelH - 18, panelX + panelW, panelY + panelH, COL_BG_PANEL);
        drawHLine(gfx, panelX, panelX + panelW, panelY + panelH - 18, COL_ACCENT_DIM);
        gfx.drawCenteredString(font, "\u00a78" + RelicText.get("screen.stats.close_hint"),
                panelX + panelW / 2, panelY + panelH - 13, COL_DARK_GRAY);

        // Content area (scrollable)
        contentAreaTop = panelY + 27;
        // Content lies between the 26 px header plus its accent line and the 18 px footer plus its
        // line.
        contentAreaBottom = panelY + panelH - 19;
        int contentAreaHeight = contentAreaBottom - contentAreaTop;

        // Calculate max scroll
        int maxScroll = Math.max(0, totalContentHeight - contentAreaHeight);
        // Clamps against the previous frame's height, so when content shrinks (for example after
        // unequipping) the view snaps back into range.
        scrollY = Math.max(0, Math.min(scrollY, maxScroll));
        int scrollOffset = (int) scrollY;

        // Render content with scissor clipping
        int y = contentAreaTop + 5 - scrollOffset;
        // Content starts 5 px below the header, moved up by the scroll offset; the scissor box
        // keeps scrolled rows from painting over header and footer, and must be closed by
        // disableScissor before the scrollbar is drawn.
        gfx.enableScissor(panelX, contentAreaTop, panelX + panelW, contentAreaBottom);

        // Vertical divider between columns
        int divX = panelX + panelW * 60 / 100;
        // Same 60% formula as the divider in init, so the line falls between the two columns.
        gfx.fill(divX, contentAreaTop, divX + 1, contentAreaBottom, COL_ACCENT_DIM);

        // ==========================================
        // LEFT COLUMN: Stat Breakdown
        // ==========================================
        int leftEndY = renderStatSection(gfx, player, leftColX, y, leftColW);

        // ==========================================
        // RIGHT COLUMN: Equipment + Set Bonuses
        // ==========================================
        int rightY = y;
        // The right column stacks the equipment list and the set bonuses on one running y, while
        // the left column runs on its own.
        rightY = renderEquipmentSection(gfx, player, rightColX, rightY, rightColW);
        rightY += SECTION_GAP;
        int rightEndY = renderSetBonusSection(gfx, player, rightColX, rightY, rightColW);

        gfx.disableScissor();

        // Track total content height for scrollbar
        int maxEndY = Math.max(leftEndY, rightEndY);
        // Subtracting the scrolled start makes the height independent of scroll; with start
        // top+5-40 and the lower column ending at top+300 the height is 335 plus 12 padding, 347.
        totalContentHeight = maxEndY - (contentAreaTop + 5 - scrollOffset) + PADDING;

        // Scrollbar
        if (totalContentHeight > contentAreaHeight) {
            // Scrollbar only appears when the content overflows the visible area.
            int sbX = panelX + panelW - 3;
            int sbTop = contentAreaTop + 1;
            int sbBot = contentAreaBottom - 1;
            int sbH = sbBot - sbTop;
            gfx.fill(sbX, sbTop, sbX + 2, sbBot, 0x40FFFFFF);
            float ratio = (float) contentAreaHeight / totalContentHeight;
            // Thumb height is proportional with an 8 px minimum; for a 414 px area and 828 px
            // content, sbH 412 gives barH 206, and scroll 207 of a 414 maximum puts the thumb 103
            // px below sbTop.
            int barH = Math.max(8, (int)(sbH * ratio));
            float posRatio = maxScroll > 0 ? (float) scrollOffset / maxScroll : 0;
            int barY = sbTop + (int)((sbH - barH) * posRatio);
            gfx.fill(sbX, barY, sbX + 2, barY + barH, COL_ACCENT_DIM);
        }

        // The base Screen rendering runs last, so anything it draws sits above the panel.
        super.render(gfx, mouseX, mouseY, partialTick);
    }

    private void renderNonBlurBackground(GuiGraphics gfx) {
        // Solid dark overlay instead of a blurred background
        gfx.fill(0, 0, width, height, 0xA0101018);
    }

    // ==========================================
    // STAT BREAKDOWN (Left Column)
    // ==========================================

    private int renderStatSection(GuiGraphics gfx, Player player, int x, int y, int w) {
        // The snapshot may be one gathered on an earlier frame; see getCachedStats for when it is
        // rebuilt.
        StatSnapshot snap = getCachedStats(player);

        // CRIT section
        y = drawSectionHeader(gfx, x, y, w, RelicText.get("screen.stats.crit"));
        y = drawStatRow(gfx, x, y, w, "\u2726 " + RelicText.get("stat.crit_rate.short"),
                snap.baseCritRate, snap.relicCritRate, snap.setCritRate, "%", COL_CRIT_RED);
        y = drawStatRow(gfx, x, y, w, "\u2727 " + RelicText.get("stat.crit_damage.short"),
                snap.baseCritDmg, snap.relicCritDmg, snap.setCritDmg, "%", COL_CRIT_ORG);

        // Crit multiplier info row
        double totalCD = snap.baseCritDmg + snap.relicCritDmg + snap.setCritDmg;
        // The multiplier comes from CritSystem using the summed crit damage of all three sources,
        // then shows as two decimals, so a multiplier of 1.5 reads "x1.50".
        double mult = CritSystem.getCritMultiplier(totalCD);
        String multText = "   " + RelicText.get("screen.stats.crit_multiplier") + ": ";
        String multVal = String.format("x%.2f", mult);
        gfx.drawString(font, multText, x + 4, y, COL_DARK_GRAY);
        drawRightAligned(gfx, multVal, x + w - 4, y, COL_DARK_GRAY);
        // An extra 6 px separates the multiplier line from the next section header.
        y += LINE_H + 6;

        // OFFENSIVE section
        y = drawSectionHeader(gfx, x, y, w, RelicText.get("screen.stats.offensive"));
        // Relic flat and percent values are multiplied by their config scaling only here at
        // display time; base and set values are shown unscaled.
        y = drawStatRow(gfx, x, y, w, "\u2694 " + RelicText.get("stat.atk_flat.short"),
                snap.baseAtk, snap.relicAtkFlat * RelicConfig.getAtkFlatScaling(), 0, "", COL_ATK_ORG);
        y = drawStatRow(gfx, x, y, w, "\u2694 " + RelicText.get("stat.atk_percent.short"),
                0, snap.relicAtkPct * RelicConfig.getAtkPercentScaling(), snap.setAtkPct, "%", COL_ATK_ORG);
        // Attack speed has no base value and its row is drawn only when a relic or set contributes
        // a positive amount.
        if (snap.relicAtkSpd > 0 || snap.setAtkSpd > 0) {
            y = drawStatRow(gfx, x, y, w, "\u26A1 " + RelicText.get("stat.attack_speed.short"),
                    0, snap.relicAtkSpd, snap.setAtkSpd, "%", 0xFFFFAA00);
        }
        y += SECTION_GAP;

        // DEFENSIVE section
        y = drawSectionHeader(gfx, x, y, w, RelicText.get("screen.stats.defensive"));
        y = drawStatRow(gfx, x, y, w, "\u26E8 " + RelicText.get("stat.def_flat.short"),
                snap.baseDef, snap.relicDefFlat * RelicConfig.getDefFlatScaling(), 0, "", COL_DEF_BLUE);
        y = drawStatRow(gfx, x, y, w, "\u26E8 " + RelicText.get("stat.def_percent.short"),
                0, snap.relicDefPct * RelicConfig.getDefPercentScaling(), snap.setDefPct, "%", COL_DEF_BLUE);
        y = drawStatRow(gfx, x, y, w, "\u2764 " + RelicText.get("stat.hp_flat.short"),
                snap.baseHp, snap.relicHpFlat * RelicConfig.getHpFlatScaling(), 0, "", COL_HP_GREEN);
        y = drawStatRow(gfx, x, y, w, "\u2764 " + RelicText.get("stat.hp_percent.short"),
                0, snap.relicHpPct * RelicConfig.getHpPercentScaling(), snap.setHpPct, "%", COL_HP_GREEN);
        y += SECTION_GAP;

        // UTILITY section (only show if bonuses exist)
        boolean hasUtil = (snap.relicMoveSpd + snap.setMoveSpd > 0) || (snap.relicJumpSpd > 0)
                || (snap.relicLuck + snap.setLuck > 0);
        // The whole utility section, header included, is left out unless at least one of its rows
        // would show a positive value.
        if (hasUtil) {
            y = drawSectionHeader(gfx, x, y, w, RelicText.get("screen.stats.utility"));
            if (snap.relicMoveSpd + snap.setMoveSpd > 0) {
                y = drawStatRow(gfx, x, y, w, "\u27A4 " + RelicText.get("stat.movement_speed.short"),
                        0, snap.relicMoveSpd, snap.setMoveSpd, "%", COL_SPD_YELLOW);
            }
            if (snap.relicJumpSpd > 0) {
                y = drawStatRow(gfx, x, y, w, "\u2191 " + RelicText.get("stat.jump_speed.short"),
                        0, snap.relicJumpSpd, 0, "%", COL_SET_CYAN);
            }
            if (snap.relicLuck + snap.setLuck > 0) {
                y = drawStatRow(gfx, x, y, w, "\u2618 " + RelicText.get("stat.luck_percent.name"),
                        0, snap.relicLuck, snap.setLuck, "%", 0xFFAA55FF);
                // Add explanation
                gfx.drawString(font, "   " + RelicText.get("screen.stats.luck_hint"),
                        x + 4, y, COL_DARK_GRAY);
                // The hint line advances two pixels less than a full stat row.
                y += LINE_H - 2;
            }
        }

        return y;
    }

    /**
     * Draws the accent line, the section title and a header row naming the Base, Relic, Set and
     * Total columns, then returns the y just below them.
     */
    private int drawSectionHeader(GuiGraphics gfx, int x, int y, int w, String title) {
        drawHLine(gfx, x, x + w, y, COL_ACCENT_DIM);
        y += 3;
        gfx.drawString(font, "\u00A76" + title, x + 2, y, COL_ACCENT);
        y += LINE_H;
        // Column header row
        int c1 = x + w * 42 / 100; // Base column
        // Column edges sit at 42%, 58% and 76% of the width plus the right edge minus 4;
        // drawStatRow uses the same fractions, so headers and values line up only while both
        // match.
        int c2 = x + w * 58 / 100; // Relic column
        int c3 = x + w * 76 / 100; // Set column
        drawRightAligned(gfx, RelicText.get("label.base"),  c1, y, COL_DARK_GRAY);
        drawRightAligned(gfx, RelicText.get("label.relic"), c2, y, COL_DARK_GRAY);
        drawRightAligned(gfx, RelicText.get("label.set"),   c3, y, COL_DARK_GRAY);
        drawRightAligned(gfx, RelicText.get("label.total"), x + w - 4, y, COL_ACCENT);
        y += LINE_H - 1;
        return y;
    }

    private int drawStatRow(GuiGraphics gfx, int x, int y, int w,
                            String label, double base, double relic, double set, String suffix, int labelColor) {
        // The total sums all three sources even when a cell below prints as a dash.
        double total = base + relic + set;
        int c1 = x + w * 42 / 100;
        int c2 = x + w * 58 / 100;
        int c3 = x + w * 76 / 100;
        int c4 = x + w - 4;

        String labelText = " " + label;
        int labelEnd = x + 2 + font.width(labelText);
        // The label may reach up to 24 px left of the Base column edge; longer labels lose one
        // character at a time until they fit or shrink to 6 characters (counting the leading
        // space), so very narrow columns can still overlap.
        int c1Start = c1 - 24;
        if (labelEnd > c1Start && labelText.length() > 6) {
            while (x + 2 + font.width(labelText) > c1Start && labelText.length() > 6) {
                labelText = labelText.substring(0, labelText.length() - 1);
            }
        }

        // Base cells print a dash unless positive, and relic and set cells print a dash unless
        // above 0.05, the same cut-off below which fmtVal would print "0"; the total cell is
        // always printed.
        gfx.drawString(font, labelText, x + 2, y, labelColor);

        // Base value
        drawRightAligned(gfx, base > 0 ? fmtVal(base, suffix) : "\u2014", c1, y,
                base > 0 ? COL_LIGHT : COL_DARK_GRAY);

        // Relic bonus
        drawRightAligned(gfx, relic > 0.05 ? "+" + fmtVal(relic, suffix) : "\u2014", c2, y,
                relic > 0.05 ? COL_GREEN : COL_DARK_GRAY);

        // Set bonus
        drawRightAligned(gfx, set > 0.05 ? "+" + fmtVal(set, suffix) : "\u2014", c3, y,
                set > 0.05 ? COL_SET_CYAN : COL_DARK_GRAY);

        // Total (highlighted)
        drawRightAligned(gfx, fmtVal(total, suffix), c4, y, COL_ACCENT);

        // Each stat row advances by exactly one line height.
        return y + LINE_H;
    }

    // ==========================================
    // EQUIPPED RELICS (Right Column - Top)
    // ==========================================

    private int renderEquipmentSection(GuiGraphics gfx, Player player, int x, int y, int w) {
        // Returned y already includes the mini header's band.
        y = drawMiniHeader(gfx, x, y, w, RelicText.get("screen.stats.equipped_relics"));

        // Fixed display order of the six slots shown; gatherStats instead walks every
        // EquipmentSlot value.
        EquipmentSlot[] slots = {
            EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND,
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
        };

        boolean hasRelics = false;
        for (EquipmentSlot slot : slots) {
            ItemStack stack = PhantomSlotHandler.getEffectiveItemForStats(player, slot);
            if (stack.isEmpty() || !RelicDataManager.hasRelicData(stack)) continue;
            // The flag is set before the null-data check, so an item that reports relic data but
            // yields none hides the "no relics" line while drawing no row itself.
            hasRelics = true;

            RelicData data = RelicDataManager.getRelicData(stack);
            if (data == null) continue;

            ItemRarityTier rarity = RarityManager.getRarityForDisplay(stack);
            // Falls back to COMMON so a base color is always available for the name.
            if (rarity == null) rarity = ItemRarityTier.COMMON;

            // Slot icon + level + name
            String slotIcon = getSlotIcon(slot);
            // Name line reads icon, "+level" and hover name, for example a level 3 item shows "+3"
            // before its name.
            String levelStr = "+" + data.getLevel();
            String itemName = stack.getHoverName().getString();

            String full = slotIcon + " " + levelStr + " " + itemName;
            // Shortens the item name one character at a time until name plus ".." fits in w-8,
            // stopping at 5 characters, so very long icon and level prefixes can still overflow.
            if (font.width(full) > w - 8) {
                while (font.width(slotIcon + " " + levelStr + " " + itemName + "..") > w - 8 && itemName.length() > 5) {
                    itemName = itemName.substring(0, itemName.length() - 1);
                }
                full = slotIcon + " " + levelStr + " " + itemName + "..";
            }

            gfx.drawString(font, full, x + 4, y, rarity.getBaseColor());
            y += LINE_H - 2;

            // Main stat on the line below
            if (data.getMainStat() != null) {
                // The main stat line shows the stat's icon followed by RelicStatDisplay's
                // formatting, which receives the stack and slot as well as the value.
                String mainInfo = "  " + data.getMainStat().getIcon() + " "
                    + RelicStatDisplay.formatBonus(stack, data.getMainStat(), data.getMainStatValue(), slot);
                gfx.drawString(font, mainInfo, x + 10, y, COL_GRAY);
                y += LINE_H - 2;
            }

            // A 2 px gap separates consecutive relic entries.
            y += 2;
        }

        if (!hasRelics) {
            gfx.drawString(font, "  " + RelicText.get("screen.stats.no_relics"), x + 4, y, COL_DARK_GRAY);
            y += LINE_H;
        }

        return y;
    }

    // ==========================================
    // SET BONUSES (Right Column - Bottom)
    // ==========================================

    private int renderSetBonusSection(GuiGraphics gfx, Player player, int x, int y, int w) {
        // With set bonuses disabled the section, including its header, is not drawn and y is
        // returned unchanged.
        if (!RelicConfig.areSetBonusesEnabled()) return y;

        List<SetBonusManager.SetDisplayInfo> activeSets = SetBonusManager.getAllActiveSets(player);
        // No header is drawn when no set is active.
        if (activeSets.isEmpty()) return y;

        y = drawMiniHeader(gfx, x, y, w, RelicText.get("screen.stats.set_bonuses"));

        for (SetBonusManager.SetDisplayInfo sb : activeSets) {
            // Header color follows the piece count: 4 or more is green, 2 or 3 is accent, fewer is
            // gray; a count of 3 therefore draws in accent.
            int headerCol = sb.count >= 4 ? COL_GREEN : sb.count >= 2 ? COL_ACCENT : COL_GRAY;
            // Name and lore both go through RelicText.configured with their key and the raw value
            // from the set info.
            String setName = RelicText.configured(sb.nameKey, sb.name);
            String setLore = RelicText.configured(sb.loreKey, sb.lore);

            // Set name + piece count
            gfx.drawString(font, RelicText.get("screen.stats.set_header", setName,
                    sb.count, sb.maxPieces), x + 2, y, headerCol);
            // The set header line takes a full line height.
            y += LINE_H;

            // Lore
            if (!setLore.isEmpty()) {
                // Empty lore draws nothing and takes no space.
                String loreText = "   \"" + setLore + "\"";
                // Truncate if too long
                if (font.width(loreText) > w - 8) {
                    // Lore is trimmed until it plus ".." fits in w-8, keeping at least 10
                    // characters.
                    while (font.width(loreText + "..") > w - 8 && loreText.length() > 10) {
                        loreText = loreText.substring(0, loreText.length() - 1);
                    }
                    loreText += "..";
                }
                gfx.drawString(font, loreText, x + 2, y, COL_DARK_GRAY);
                y += LINE_H - 2;
            }

            // 2-piece bonus
            boolean has2 = sb.count >= 2;
            // The 2-piece line is always drawn; its mark and color switch once two pieces are
            // worn.
            String mark2 = has2 ? "\u2714" : "\u25CB"; // checkmark or open circle
            int col2 = has2 ? COL_GREEN : COL_DARK_GRAY;
            y = drawWrappedBonusLine(gfx, x + 2, y, w - 8, mark2,
                    RelicText.get("label.two_piece") + ": ",
                    RelicText.bonusDescription(sb.bonuses2pc), col2, has2);

            // 4-piece bonus
            if (sb.hasFourPiece) {
                // The 4-piece line is drawn only for sets that define a four-piece tier, and turns
                // active at four pieces.
                boolean has4 = sb.count >= 4;
                String mark4 = has4 ? "\u2714" : "\u25CB";
                int col4 = has4 ? COL_GREEN : COL_DARK_GRAY;
                y = drawWrappedBonusLine(gfx, x + 2, y, w - 8, mark4,
                        RelicText.get("label.four_piece") + ": ",
                        RelicText.bonusDescription(sb.bonuses4pc), col4, has4);
            } else {
                // Sets without a four-piece tier get a 2 px gap instead of that line.
                y += 2;
            }
        }

        return y;
    }

    // ==========================================
    // HELPERS
    // ==========================================

    private int drawWrappedBonusLine(GuiGraphics gfx, int x, int y, int maxW,
                                      String mark, String label, String desc, int color, boolean active) {
        // The prefix holds the indent, the active or inactive mark and the label, and only the
        // first output line carries it.
        String prefix = "   " + mark + " " + label;
        int prefixW = font.width(prefix);

        // Try to fit on one line
        String fullLine = prefix + desc;
        // When prefix and description fit in maxW, the whole line is drawn once and takes a full
        // line height.
        if (font.width(fullLine) <= maxW) {
            gfx.drawString(font, fullLine, x, y, color);
            return y + LINE_H;
        }

        // Wrap: split description into chunks
        String[] parts = desc.split(", ");
        // The description is split on ", ", so wrapping only breaks between comma-separated parts;
        // a single part wider than maxW is drawn unbroken.
        StringBuilder current = new StringBuilder();
        boolean firstLine = true;
        int indent = font.width("        ");

        for (int i = 0; i < parts.length; i++) {
            String addition = (current.length() > 0 ? ", " : "") + parts[i];
            String testLine;
            if (firstLine) {
                testLine = prefix + current + addition;
            } else {
                // Continuation lines use eight spaces in place of the prefix.
                testLine = "        " + current + addition;
            }

            // A line is flushed when adding the next part would overflow and the line already
            // holds a part, so every line gets at least one part; for parts A, B, C where only "A,
            // B" fits, the output is the prefix with "A, B" and then an indented "C".
            if (font.width(testLine) > maxW && current.length() > 0) {
                // Flush current line
                if (firstLine) {
                    gfx.drawString(font, prefix + current.toString(), x, y, color);
                    firstLine = false;
                } else {
                    gfx.drawString(font, "        " + current.toString(), x, y, color);
                }
                // Lines inside a wrapped block step one pixel less than a full line; the final
                // flushed line steps a full line height.
                y += LINE_H - 1;
                current = new StringBuilder(parts[i]);
            } else {
                if (current.length() > 0) current.append(", ");
                current.append(parts[i]);
            }
        }

        // Flush remaining
        if (current.length() > 0) {
            if (firstLine) {
                gfx.drawString(font, prefix + current.toString(), x, y, color);
            } else {
                gfx.drawString(font, "        " + current.toString(), x, y, color);
            }
            y += LINE_H;
        }

        return y;
    }

    /**
     * Draws a shaded band of LINE_H+2 px with an accent line on top and the title inside,
     * returning y 2 px below the band.
     */
    private int drawMiniHeader(GuiGraphics gfx, int x, int y, int w, String title) {
        gfx.fill(x, y, x + w, y + LINE_H + 2, COL_BG_PANEL);
        drawHLine(gfx, x, x + w, y, COL_ACCENT_DIM);
        gfx.drawString(font, "\u00A76" + title, x + 4, y + 2, COL_ACCENT);
        return y + LINE_H + 4;
    }

    private void drawHLine(GuiGraphics gfx, int x1, int x2, int y, int color) {
        gfx.fill(x1, y, x2, y + 1, color);
    }

    /**
     * Places the text so that its right edge lands on rightX, using the font's measured width.
     */
    private void drawRightAligned(GuiGraphics gfx, String text, int rightX, int y, int color) {
        int w = font.width(text);
        gfx.drawString(font, text, rightX - w, y, color);
    }

    /**
     * Values under 0.05 in magnitude print as "0", whole numbers print without decimals and others
     * with one decimal; 0.03 gives "0%", 12.0 gives "12" and 12.34 gives "12.3%".
     */
    private static String fmtVal(double value, String suffix) {
        if (Math.abs(value) < 0.05) return "0" + suffix;
        if (value == (int) value) return String.format("%d%s", (int) value, suffix);
        return String.format("%.1f%s", value, suffix);
    }

    /**
     * Returns the text unchanged when it fits, otherwise trims it to fit with ".." appended,
     * keeping at least 10 characters.
     */
    private String truncateForWidth(String text, int maxWidth) {
        if (font.width(text) <= maxWidth) return text;
        while (font.width(text + "..") > maxWidth && text.length() > 10) {
            text = text.substring(0, text.length() - 1);
        }
        return text + "..";
    }

    /**
     * Maps each of the six shown slots to its own symbol; any other slot kind falls through to the
     * default.
     */
    private String getSlotIcon(EquipmentSlot slot) {
        return switch (slot) {
            case HEAD -> "\u2616";
            case CHEST -> "\u2617";
            case LEGS -> "\u2618";
            case FEET -> "\u2619";
            case MAINHAND -> "\u2694";
            case OFFHAND -> "\u26E8";
            default -> "\u25AA";
        };
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // The key binding that opens this screen also closes it; the binding is checked for null
        // before matching.
        if (RelicKeyBindings.OPEN_STAT_SCREEN != null && RelicKeyBindings.OPEN_STAT_SCREEN.matches(event)) {
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Each wheel step of 1 moves 26 px (two rows), with positive deltaY scrolling up, and the
        // result is clamped to the range measured by the last render.
        int contentAreaHeight = contentAreaBottom - contentAreaTop;
        int maxScroll = Math.max(0, totalContentHeight - contentAreaHeight);
        // When nothing can scroll, the event goes to the base Screen handling instead of being
        // consumed.
        if (maxScroll > 0) {
            scrollY -= deltaY * LINE_H * 2;
            scrollY = Math.max(0, Math.min(scrollY, maxScroll));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false lets the game keep running while the screen is open.
        return false;
    }

    // ==========================================
    // STAT GATHERING
    // ==========================================

    private static class StatSnapshot {
        // Base (vanilla)
        double baseAtk, baseDef, baseHp, baseCritRate, baseCritDmg;
        // Relic bonuses
        double relicAtkFlat, relicAtkPct, relicDefFlat, relicDefPct, relicHpFlat, relicHpPct;
        /**
         * Relic crit fields are filled from attribute values after set bonuses, not by summing
         * item stats like the other relic fields.
         */
        double relicCritRate, relicCritDmg, relicAtkSpd, relicMoveSpd, relicJumpSpd, relicLuck;
        // Set bonuses
        double setCritRate, setCritDmg, setAtkPct, setDefPct, setHpPct, setMoveSpd, setLuck;
        /**
         * Every set field stays 0 when set bonuses are disabled, because gatherStats then never
         * assigns them.
         */
        double setAtkSpd;
    }

    /**
     * Builds a fresh snapshot: base values from attribute base values and config, relic values
     * summed over equipped relic items, set values from SetBonusManager, then crit split derived
     * from the live crit attributes.
     */
    private StatSnapshot gatherStats(Player player) {
        StatSnapshot s = new StatSnapshot();

        // Base values from attribute instances
        s.baseAtk = player.getAttributeBaseValue(Attributes.ATTACK_DAMAGE);
        // Base values use attribute base values, so modifiers from other gear or effects are not
        // included in the Base column.
        s.baseDef = player.getAttributeBaseValue(Attributes.ARMOR);
        s.baseHp = player.getAttributeBaseValue(Attributes.MAX_HEALTH);
        // Base crit values come from config rather than from an attribute.
        s.baseCritRate = RelicConfig.getBaseCritRate();
        s.baseCritDmg = RelicConfig.getBaseCritDamage();

        // Relic bonuses from all equipped items
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            // Items are skipped when empty, without relic data, or not valid for the slot they
            // occupy, so only items that RelicAttributeHandler counts for that slot add to the
            // sums.
            ItemStack stack = PhantomSlotHandler.getEffectiveItemForStats(player, slot);
            if (stack.isEmpty() || !RelicDataManager.hasRelicData(stack)
                    || !RelicAttributeHandler.isValidSlotForItem(stack, slot)) continue;

            RelicData data = RelicDataManager.getRelicData(stack);
            if (data == null) continue;

            // Offhand items are scaled by the configured offhand efficiency on top of the material
            // tier multiplier; with tier 1.2 and efficiency 0.5 an item's 10 ATK_FLAT adds 6.
            double offhandMult = (slot == EquipmentSlot.OFFHAND)
                    ? RelicConfig.getOffhandStatEfficiency() : 1.0;
            double tierMult = MaterialTier.fromItem(stack).getStatMultiplier() * offhandMult;

            s.relicAtkFlat += data.getTotalStatValue(StatType.ATK_FLAT) * tierMult;
            s.relicAtkPct += data.getTotalStatValue(StatType.ATK_PERCENT) * tierMult;
            s.relicDefFlat += data.getTotalStatValue(StatType.DEF_FLAT) * tierMult;
            s.relicDefPct += data.getTotalStatValue(StatType.DEF_PERCENT) * tierMult;
            s.relicHpFlat += data.getTotalStatValue(StatType.HP_FLAT) * tierMult;
            s.relicHpPct += data.getTotalStatValue(StatType.HP_PERCENT) * tierMult;
            // relicCritRate/CritDmg are derived from the attributes after set bonuses
            s.relicAtkSpd += data.getTotalStatValue(StatType.ATTACK_SPEED) * tierMult;
            s.relicMoveSpd += data.getTotalStatValue(StatType.MOVEMENT_SPEED) * tierMult;
            s.relicJumpSpd += data.getTotalStatValue(StatType.JUMP_SPEED) * tierMult;
            s.relicLuck += data.getTotalStatValue(StatType.LUCK_PERCENT) * tierMult;
        }

        // Set bonuses
        if (RelicConfig.areSetBonusesEnabled()) {
            // Set values are fetched per stat type only when set bonuses are enabled.
            s.setCritRate = SetBonusManager.getSetStatBonus(player, StatType.CRIT_RATE);
            s.setCritDmg = SetBonusManager.getSetStatBonus(player, StatType.CRIT_DAMAGE);
            s.setAtkPct = SetBonusManager.getSetStatBonus(player, StatType.ATK_PERCENT);
            s.setDefPct = SetBonusManager.getSetStatBonus(player, StatType.DEF_PERCENT);
            s.setHpPct = SetBonusManager.getSetStatBonus(player, StatType.HP_PERCENT);
            s.setAtkSpd = SetBonusManager.getSetStatBonus(player, StatType.ATTACK_SPEED);
            s.setMoveSpd = SetBonusManager.getSetStatBonus(player, StatType.MOVEMENT_SPEED);
            s.setLuck = SetBonusManager.getSetStatBonus(player, StatType.LUCK_PERCENT);
        }

        // Get actual modified crit values to split into relic/set contributions
        double actualCritRate = player.getAttributeValue(ModAttributes.CRIT_RATE);
        double actualCritDmg = player.getAttributeValue(ModAttributes.CRIT_DAMAGE);
        // Relic crit = attribute total - set (rough decomposition)
        s.relicCritRate = Math.max(0, actualCritRate - s.setCritRate);
        // Relic crit is the live attribute value minus the set share, clamped at 0; a crit rate
        // attribute of 35 with a set bonus of 10 shows 25 under Relic.
        s.relicCritDmg = Math.max(0, actualCritDmg - s.setCritDmg);

        return s;
    }

    private StatSnapshot getCachedStats(Player player) {
        // One clock reading is used both for the age check and as the new timestamp.
        long now = System.currentTimeMillis();
        int signature = getEquipmentSignature(player);
        // Rebuilds on the first call, when the equipment signature changes, or when the snapshot
        // is older than STAT_CACHE_MS; otherwise every frame reuses the same object.
        if (cachedStats == null || signature != cachedEquipmentSignature
                || now - cachedStatsAt > STAT_CACHE_MS) {
            cachedStats = gatherStats(player);
            cachedEquipmentSignature = signature;
            cachedStatsAt = now;
        }
        return cachedStats;
    }

    /**
     * Combines every slot's item identity, stack count and custom data into a 31-multiplier hash;
     * equal hashes can still hide a change, which the time limit in getCachedStats bounds.
     */
    private int getEquipmentSignature(Player player) {
        int result = 1;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = PhantomSlotHandler.getEffectiveItemForStats(player, slot);
            // Uses the identity hash of the Item object, so two stacks of the same item type hash
            // the same here and differ only by count and custom data.
            result = 31 * result + System.identityHashCode(stack.getItem());
            result = 31 * result + stack.getCount();
            CustomData customData = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
            result = 31 * result + customData.hashCode();
        }
        return result;
    }

    /**
     * Uppercases the first character and lowercases the rest, so "hELLO" becomes "Hello"; null and
     * empty strings are returned unchanged.
     */
    private static String capitalize(String s) {
        if (s == null || s.isEmpty()) return s;
        return s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
    }
}
