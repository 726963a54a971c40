/*
 * Client screen for the aster table menu: it paints the panels and slot frames, previews the relic
 * in the relic slot, and shows a status line for whatever sits in the material slot. renderBg
 * draws the static layout in absolute screen coordinates. renderLabels draws the text in
 * coordinates relative to the panel origin. The preview list is rebuilt from the menu's stacks on
 * every frame and on every wheel event. Only the scroll offset and a key string describing the
 * shown relic persist between frames; the scroll resets whenever that key changes. Material status
 * text is colored green only when it exactly equals the matching "ready" string.
 */
package com.velrovel.client;

import com.itemrarity.rarity.ItemRarityTier;
import com.itemrarity.rarity.RarityManager;
import com.velrovel.core.RelicData;
import com.velrovel.core.RelicDataManager;
import com.velrovel.core.StatType;
import com.velrovel.core.SubStat;
import com.velrovel.item.AsterCoreItem;
import com.velrovel.item.DustOfEnlightenmentItem;
import com.velrovel.item.ResonanceCoreItem;
import com.velrovel.item.SpecialRelicItem;
import com.velrovel.item.SpecialRelicPreviewLine;
import com.velrovel.menu.AsterTableMenu;
import com.velrovel.menu.ModMenuTypes;
import com.velrovel.util.RelicStatDisplay;
import com.velrovel.util.RelicText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

public class AsterTableScreen extends AbstractContainerScreen<AsterTableMenu> {
    /**
     * ARGB colors. A high byte below 0xFF (0xF0, 0xE0) makes the panel fills slightly translucent.
     */
    private static final int PANEL = 0xF01C3834;
    private static final int PANEL_DARK = 0xF00B1718;
    private static final int PANEL_MID = 0xE0122728;
    private static final int GOLD = 0xFFE8D38A;
    private static final int GOLD_DARK = 0xFF6D5A2C;
    private static final int CYAN = 0xFF5EF2FF;
    private static final int TEXT = 0xFFCFEDEA;
    private static final int MUTED = 0xFF8FA7A2;
    private static final int GOOD = 0xFF8DFFB2;
    private static final int UPGRADE = 0xFF5EF2FF;

    /**
     * Preview box bounds relative to the panel origin. They are shared by renderBg, the label
     * layer and the hover test in mouseScrolled, so all three stay aligned.
     */
    private static final int PREVIEW_X = 14;
    private static final int PREVIEW_Y = 34;
    private static final int PREVIEW_W = 190;
    private static final int PREVIEW_H = 126;

    /**
     * The relic and material slot frames must sit where the menu places its slots. Their 18-pixel
     * frames are drawn at exactly these offsets.
     */
    private static final int INFUSION_X = 216;
    private static final int INFUSION_Y = 34;
    private static final int INFUSION_W = 130;
    private static final int INFUSION_H = 126;
    private static final int RELIC_SLOT_X = 242;
    private static final int RELIC_SLOT_Y = 66;
    private static final int MATERIAL_SLOT_X = 306;
    private static final int MATERIAL_SLOT_Y = 66;

    private static final int EQUIPMENT_X = 36;
    private static final int EQUIPMENT_Y = 178;
    private static final int EQUIPMENT_W = 104;
    private static final int EQUIPMENT_H = 84;

    /**
     * The hotbar starts 58 pixels below the main inventory: three 18-pixel rows plus a 4-pixel
     * gap.
     */
    private static final int INVENTORY_X = 154;
    private static final int INVENTORY_Y = 184;
    private static final int HOTBAR_Y = 242;

    /**
     * Text area inside the preview box: x 22, y 58, width 166. This leaves a strip on the right
     * for the scrollbar at x 192.
     */
    private static final int PREVIEW_CONTENT_X = PREVIEW_X + 8;
    private static final int PREVIEW_CONTENT_Y = PREVIEW_Y + 24;
    private static final int PREVIEW_CONTENT_W = PREVIEW_W - 24;
    /**
     * Each row is 10 pixels tall, so nine rows fill 90 pixels of the 126-pixel box below the
     * header.
     */
    private static final int PREVIEW_VISIBLE_LINES = 9;

    /**
     * SINGLE draws one left-aligned text. PAIR adds a right-aligned value. COLUMNS adds a value
     * column and an upgrades column. SPACER draws nothing but still takes a row.
     */
    private enum PreviewLineKind {
        SINGLE,
        PAIR,
        COLUMNS,
        SPACER
    }

    /**
     * One preview row. upgradeColor is read only for COLUMNS. When chromaRarity or
     * valueChromaRarity is non-null, that side is drawn per character in tier colors and the
     * matching plain color is ignored.
     */
    private record PreviewLine(
            PreviewLineKind kind,
            String left,
            String value,
            String upgrades,
            int leftColor,
            int valueColor,
            int upgradeColor,
            ItemRarityTier chromaRarity,
            ItemRarityTier valueChromaRarity) {
        private boolean isSpacer() {
            return kind == PreviewLineKind.SPACER;
        }

        private static PreviewLine single(String text, int color) {
            return new PreviewLine(PreviewLineKind.SINGLE, text, "", "", color, color, color, null, null);
        }

        private static PreviewLine pair(String left, String value, int leftColor, int valueColor) {
            return new PreviewLine(PreviewLineKind.PAIR, left, value, "", leftColor, valueColor, valueColor, null, null);
        }

        /**
         * leftColor is still filled with the tier's base color (TEXT when the tier is null), but
         * drawPreviewLine paints the label with chroma whenever the tier is non-null.
         */
        private static PreviewLine chromaPair(String left, String value, ItemRarityTier chromaRarity, int valueColor) {
            int leftColor = chromaRarity != null ? chromaRarity.getBaseColor() : TEXT;
            return new PreviewLine(PreviewLineKind.PAIR, left, value, "", leftColor, valueColor, valueColor, chromaRarity, null);
        }

        private static PreviewLine valueChromaPair(String left, String value, int leftColor, ItemRarityTier valueChromaRarity) {
            int valueColor = valueChromaRarity != null ? valueChromaRarity.getBaseColor() : TEXT;
            return new PreviewLine(PreviewLineKind.PAIR, left, value, "", leftColor, valueColor, valueColor, null, valueChromaRarity);
        }

        /**
         * All three texts are drawn as given. Only the stat label is trimmed to fit; value and
         * upgrades are right-aligned without trimming.
         */
        private static PreviewLine columns(String stat, String value, String upgrades, int leftColor, int valueColor, int upgradeColor) {
            return new PreviewLine(PreviewLineKind.COLUMNS, stat, value, upgrades, leftColor, valueColor, upgradeColor, null, null);
        }

        private static PreviewLine spacer() {
            return new PreviewLine(PreviewLineKind.SPACER, "", "", "", TEXT, TEXT, TEXT, null, null);
        }
    }

    /**
     * Kept so the equipment portrait can reach the player entity to render it.
     */
    private final Inventory renderInventory;
    /**
     * Index of the first visible preview row. It is clamped to 0..(rows - 9) both when scrolling
     * and when drawing.
     */
    private int previewScroll;
    /**
     * Last key returned by buildPreviewKey. A mismatch means a different relic or changed stats,
     * and scrolling restarts at the top.
     */
    private String lastPreviewKey = "";

    public AsterTableScreen(AsterTableMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.renderInventory = playerInventory;
        // 360 by 272 is the whole framed panel. The vanilla screen centers it with leftPos and
        // topPos from these sizes.
        this.imageWidth = 360;
        this.imageHeight = 272;
        this.titleLabelX = 16;
        this.titleLabelY = 10;
        this.inventoryLabelX = INVENTORY_X;
        // 166: the equipment and inventory captions both use this y, 18 pixels above the inventory
        // grid.
        this.inventoryLabelY = INVENTORY_Y - 18;
    }

    /**
     * Binds this constructor to the ASTER_TABLE menu type so opening that menu on the client shows
     * this screen.
     */
    public static void registerScreens(RegisterMenuScreensEvent event) {
        event.register(ModMenuTypes.ASTER_TABLE.get(), (menu, inventory, title) -> new AsterTableScreen(menu, inventory, title));
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Tooltips are drawn after super.render, so they appear above the slots and labels.
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        this.renderTooltip(guiGraphics, mouseX, mouseY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // isHovering takes panel-relative bounds and the vanilla screen offsets them by leftPos
        // and topPos. The wheel is captured only over the preview box, and only when there is
        // something to scroll.
        if (isHovering(PREVIEW_X, PREVIEW_Y, PREVIEW_W, PREVIEW_H, mouseX, mouseY)) {
            int max = getPreviewMaxScroll();
            if (max > 0) {
                // Only the sign of the wheel delta is used, so one notch moves one row regardless
                // of magnitude. A positive deltaY (wheel up) lowers previewScroll: for example,
                // from 3 to 2 when max is 4.
                int step = (int) Math.signum(deltaY);
                previewScroll = Mth.clamp(previewScroll - step, 0, max);
                return true;
            }
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        guiGraphics.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY, GOLD, true);
        drawRelicInfo(guiGraphics);
        drawOperationInfo(guiGraphics);
        drawCentered(guiGraphics, RelicText.get("screen.aster_table.equipment"), EQUIPMENT_X, this.inventoryLabelY, EQUIPMENT_W, TEXT);
        // 162 is the width of nine 18-pixel slots, so the caption centers over the inventory grid.
        drawCentered(guiGraphics, this.playerInventoryTitle.getString(), INVENTORY_X, this.inventoryLabelY, 162, TEXT);
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        int left = this.leftPos;
        int top = this.topPos;

        drawPanel(guiGraphics, left, top, this.imageWidth, this.imageHeight);
        drawInsetPanel(guiGraphics, left + PREVIEW_X, top + PREVIEW_Y, PREVIEW_W, PREVIEW_H);
        drawInsetPanel(guiGraphics, left + INFUSION_X, top + INFUSION_Y, INFUSION_W, INFUSION_H);
        drawSlotFrame(guiGraphics, left + RELIC_SLOT_X, top + RELIC_SLOT_Y, CYAN);
        drawSlotFrame(guiGraphics, left + MATERIAL_SLOT_X, top + MATERIAL_SLOT_Y, GOLD);
        // Starts at the right edge of the relic slot frame and runs toward the material slot at
        // the vertical middle of the slots. It draws a shaft ending in a small block, plus a faint
        // line below.
        drawInfusionLine(guiGraphics, left + INFUSION_X + 54, top + RELIC_SLOT_Y + 9);

        drawEquipmentArea(guiGraphics, left, top, mouseX, mouseY);

        drawSlotGrid(guiGraphics, left + INVENTORY_X, top + INVENTORY_Y, 9, 3);
        drawSlotGrid(guiGraphics, left + INVENTORY_X, top + HOTBAR_Y, 9, 1);
        // 174 by 84 surrounds the 162-wide grid with 6 pixels on each side, and spans from 6 above
        // the main rows to below the hotbar at y offset 58 + 18.
        drawThinFrame(guiGraphics, left + INVENTORY_X - 6, top + INVENTORY_Y - 6, 174, 84, 0xFF426C67, 0xFF071011);
    }

    /**
     * Draws the equipment box with a dark portrait window of 35 by 54 pixels. It adds a column of
     * four slot frames left of the portrait and one more frame at its lower right.
     */
    private void drawEquipmentArea(GuiGraphics guiGraphics, int left, int top, int mouseX, int mouseY) {
        drawInsetPanel(guiGraphics, left + EQUIPMENT_X, top + EQUIPMENT_Y, EQUIPMENT_W, EQUIPMENT_H);
        int portraitX = left + EQUIPMENT_X;
        int portraitY = top + EQUIPMENT_Y + 6;
        guiGraphics.fill(portraitX + 33, portraitY, portraitX + 68, portraitY + 54, 0xF0040809);
        drawThinFrame(guiGraphics, portraitX + 32, portraitY - 1, 37, 56, 0xFF426C67, 0xFF071011);
        // The player can be null, for example before the client world is ready. Then only the
        // empty portrait window is drawn.
        if (this.renderInventory.player != null) {
            // The box corners are one pixel outside the dark window on each side. 25 is the render
            // scale, 0.0625 the vertical offset, and the model turns to follow the mouse position.
            InventoryScreen.renderEntityInInventoryFollowsMouse(
                    guiGraphics,
                    portraitX + 34,
                    portraitY - 2,
                    portraitX + 69,
                    portraitY + 55,
                    25,
                    0.0625F,
                    mouseX,
                    mouseY,
                    this.renderInventory.player
            );
        }

        drawSlotGrid(guiGraphics, portraitX + 10, portraitY, 1, 4);
        drawSingleSlot(guiGraphics, portraitX + 70, portraitY + 54);
    }

    /**
     * Layered fills from outside in: a dark border, a lighter 2-pixel band, then the main panel
     * color starting 7 pixels in. A gold frame sits at 6 pixels in, with four corner ornaments and
     * two divider lines, the upper one at y 29 just below the title.
     */
    private static void drawPanel(GuiGraphics guiGraphics, int x, int y, int width, int height) {
        guiGraphics.fill(x, y, x + width, y + height, 0xF0060D0E);
        guiGraphics.fill(x + 2, y + 2, x + width - 2, y + height - 2, 0xF02B4B45);
        guiGraphics.fill(x + 7, y + 7, x + width - 7, y + height - 7, PANEL);
        // The frame is drawn after the fills so its one-pixel edges stay visible over them.
        drawThinFrame(guiGraphics, x + 6, y + 6, width - 12, height - 12, GOLD, GOLD_DARK);
        drawCorner(guiGraphics, x + 5, y + 5);
        drawCorner(guiGraphics, x + width - 15, y + 5);
        drawCorner(guiGraphics, x + 5, y + height - 15);
        drawCorner(guiGraphics, x + width - 15, y + height - 15);
        guiGraphics.fill(x + 17, y + 29, x + width - 17, y + 31, 0x905EF2FF);
        guiGraphics.fill(x + 17, y + height - 18, x + width - 17, y + height - 17, 0x60426C67);
    }

    /**
     * The frame is drawn one pixel outside the box, so an inset panel visually takes width + 2 by
     * height + 2.
     */
    private static void drawInsetPanel(GuiGraphics guiGraphics, int x, int y, int width, int height) {
        guiGraphics.fill(x, y, x + width, y + height, PANEL_DARK);
        guiGraphics.fill(x + 3, y + 3, x + width - 3, y + height - 3, PANEL_MID);
        drawThinFrame(guiGraphics, x - 1, y - 1, width + 2, height + 2, GOLD, GOLD_DARK);
        guiGraphics.fill(x + 7, y + 4, x + width - 7, y + 5, 0xA05EF2FF);
        guiGraphics.fill(x + 7, y + height - 9, x + width - 7, y + height - 8, 0x605B4C2A);
    }

    /**
     * Nested squares: 26-pixel dark border, 24-pixel gold ring, 20-pixel inner border, and an
     * 18-pixel well at (x, y). A 10-pixel accent bar sits above and below in the given color.
     */
    private static void drawSlotFrame(GuiGraphics guiGraphics, int x, int y, int accent) {
        guiGraphics.fill(x - 4, y - 4, x + 22, y + 22, 0xFF050B0C);
        guiGraphics.fill(x - 3, y - 3, x + 21, y + 21, GOLD);
        guiGraphics.fill(x - 1, y - 1, x + 19, y + 19, 0xFF0E1A1B);
        guiGraphics.fill(x, y, x + 18, y + 18, 0xFF203D39);
        guiGraphics.fill(x + 4, y - 7, x + 14, y - 5, accent);
        guiGraphics.fill(x + 4, y + 23, x + 14, y + 25, accent);
    }

    /**
     * Slots are laid out on an 18-pixel pitch, row by row. A 9 by 3 grid therefore covers 162 by
     * 54 pixels.
     */
    private static void drawSlotGrid(GuiGraphics guiGraphics, int x, int y, int columns, int rows) {
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                drawSingleSlot(guiGraphics, x + col * 18, y + row * 18);
            }
        }
    }

    /**
     * Draws a 16-pixel well with a one-pixel dark outer border. The top and left edges are lighter
     * and the bottom and right edges darker, giving a bevel.
     */
    private static void drawSingleSlot(GuiGraphics guiGraphics, int x, int y) {
        guiGraphics.fill(x - 1, y - 1, x + 17, y + 17, 0xFF071011);
        guiGraphics.fill(x, y, x + 16, y + 16, 0xFF203A36);
        guiGraphics.fill(x, y, x + 16, y + 1, 0xFF4D7770);
        guiGraphics.fill(x, y, x + 1, y + 16, 0xFF4D7770);
        guiGraphics.fill(x, y + 15, x + 16, y + 16, 0xFF0A1516);
        guiGraphics.fill(x + 15, y, x + 16, y + 16, 0xFF0A1516);
    }

    private static void drawInfusionLine(GuiGraphics guiGraphics, int x, int y) {
        guiGraphics.fill(x, y, x + 22, y + 2, 0x805EF2FF);
        guiGraphics.fill(x + 22, y - 4, x + 29, y + 6, 0x805EF2FF);
        guiGraphics.fill(x - 2, y + 16, x + 44, y + 17, 0x506D5A2C);
    }

    /**
     * One-pixel outline. The top and left edges take topLeft, and the bottom and right edges take
     * bottomRight; the bottom-right pair is drawn last, so they own the shared corners.
     */
    private static void drawThinFrame(GuiGraphics guiGraphics, int x, int y, int width, int height, int topLeft, int bottomRight) {
        guiGraphics.fill(x, y, x + width, y + 1, topLeft);
        guiGraphics.fill(x, y, x + 1, y + height, topLeft);
        guiGraphics.fill(x, y + height - 1, x + width, y + height, bottomRight);
        guiGraphics.fill(x + width - 1, y, x + width, y + height, bottomRight);
    }

    /**
     * A 10-by-10 ornament with its top-left at (x, y). Callers place it at 5 and width - 15 so it
     * overlaps the gold frame corners.
     */
    private static void drawCorner(GuiGraphics guiGraphics, int x, int y) {
        guiGraphics.fill(x + 2, y, x + 8, y + 2, 0xFFE5CF78);
        guiGraphics.fill(x, y + 2, x + 2, y + 8, 0xFFE5CF78);
        guiGraphics.fill(x + 2, y + 2, x + 10, y + 10, GOLD_DARK);
        guiGraphics.fill(x + 4, y + 4, x + 8, y + 8, 0xFFBBA765);
    }

    private void drawRelicInfo(GuiGraphics guiGraphics) {
        guiGraphics.drawString(this.font, RelicText.get("screen.aster_table.relic_preview"), PREVIEW_X + 8, PREVIEW_Y + 12, GOLD, false);

        // The key must be checked before the lines are drawn, so a newly inserted relic never
        // shows mid-list from the previous relic's scroll position.
        String key = buildPreviewKey();
        if (!key.equals(this.lastPreviewKey)) {
            this.previewScroll = 0;
            this.lastPreviewKey = key;
        }

        List<PreviewLine> lines = buildPreviewLines();
        // For example, 13 rows gives a max of 4. The clamp also pulls the offset back when the
        // list shrinks without the key changing.
        int maxScroll = Math.max(0, lines.size() - PREVIEW_VISIBLE_LINES);
        this.previewScroll = Mth.clamp(this.previewScroll, 0, maxScroll);

        int y = PREVIEW_CONTENT_Y;
        // Draws at most nine rows starting at previewScroll, each 10 pixels below the previous
        // one, and stops early when the list runs out.
        for (int i = 0; i < PREVIEW_VISIBLE_LINES; i++) {
            int lineIndex = this.previewScroll + i;
            if (lineIndex >= lines.size()) {
                break;
            }
            drawPreviewLine(guiGraphics, lines.get(lineIndex), PREVIEW_CONTENT_X, y + i * 10, PREVIEW_CONTENT_W);
        }

        // Only called with maxScroll > 0, so the division inside drawPreviewScrollbar never sees
        // zero.
        if (maxScroll > 0) {
            drawPreviewScrollbar(guiGraphics, maxScroll);
        }
    }

    /**
     * Returns one of four layouts, chosen in order: an empty slot gives five help lines; an item
     * without relic data gives its name and two hints; relic data that cannot be read gives one
     * line; otherwise the full stat sheet. For a normal relic with two sub stats and two locked
     * slots, that is 7 header rows + 2 table headings + 2 + 2 = 13 rows.
     */
    private List<PreviewLine> buildPreviewLines() {
        List<PreviewLine> lines = new ArrayList<>();
        ItemStack stack = this.menu.getRelicStack();

        if (stack.isEmpty()) {
            lines.add(PreviewLine.single(RelicText.get("screen.aster_table.place_equipment.1"), TEXT));
            lines.add(PreviewLine.single(RelicText.get("screen.aster_table.place_equipment.2"), MUTED));
            lines.add(PreviewLine.spacer());
            lines.add(PreviewLine.single(RelicText.get("screen.aster_table.details.1"), CYAN));
            lines.add(PreviewLine.single(RelicText.get("screen.aster_table.details.2"), CYAN));
            return lines;
        }

        if (!RelicDataManager.hasRelicData(stack)) {
            // The item name pulses in its rarity color. A null rarity is handled inside
            // animatedRarityColor by falling back to COMMON.
            int animatedColor = animatedRarityColor(RarityManager.getRarityForDisplay(stack));
            lines.add(PreviewLine.single(stack.getHoverName().getString(), animatedColor));
            lines.add(PreviewLine.single(RelicText.get("screen.aster_table.eligible"), CYAN));
            lines.add(PreviewLine.single(RelicText.get("screen.aster_table.add_material"), TEXT));
            return lines;
        }

        RelicData data = RelicDataManager.getRelicData(stack);
        if (data == null) {
            lines.add(PreviewLine.single(RelicText.get("screen.aster_table.data_unavailable"), MUTED));
            return lines;
        }

        ItemRarityTier actualTier = RarityManager.getRarityForDisplay(stack);
        if (actualTier == null) {
            // A missing rarity is treated as COMMON so the max level and category label still have
            // a tier.
            actualTier = ItemRarityTier.COMMON;
        }
        SpecialRelicItem specialRelic = RelicDataManager.getSpecialRelicItem(stack);
        int rarityDisplayColor = animatedRarityColor(actualTier);
        int maxLevel = RelicDataManager.getMaxLevel(stack, actualTier);
        // At or above the max level only the max label shows. Otherwise the text shows current XP
        // against the requirement for the next level: for example, level 3 shows current XP over
        // getXPForLevel(4).
        String xpText = data.getLevel() >= maxLevel
                ? RelicText.get("screen.aster_table.xp_max")
                : RelicText.get("screen.aster_table.xp", data.getCurrentXP(), RelicData.getXPForLevel(data.getLevel() + 1));
        // Special relics that refuse dust rerolls show a fixed label instead of a reroll count.
        String rerollText = specialRelic != null && !specialRelic.allowsDustReroll(stack)
                ? RelicText.get("screen.aster_table.no_rerolls")
                : RelicText.get("screen.aster_table.rerolls", data.getRerollCount());

        lines.add(PreviewLine.single(stack.getHoverName().getString(), rarityDisplayColor));
        // The category text comes from the special relic when there is one; otherwise it is the
        // rarity name.
        String cat = specialRelic != null
                ? specialRelic.getRelicCategoryComponent(stack).getString()
                : RelicText.rarity(actualTier.name());
        // Left side is the category in the tier's chroma colors; right side is the level over the
        // max, such as "+5/+20".
        lines.add(PreviewLine.chromaPair(cat,
                "+" + data.getLevel() + "/+" + maxLevel,
                actualTier,
                animatedRarityColor(actualTier)));
        if (data.isAscended()) {
            lines.add(PreviewLine.single(RelicText.get("tooltip.ascended", roman(data.getAscensionLevel())), animatedRarityColor(actualTier)));
        }
        // The value side (the reroll text) is always drawn in SUPREME chroma, whatever the relic's
        // own tier. The XP text stays muted.
        lines.add(PreviewLine.valueChromaPair(xpText, rerollText, MUTED, ItemRarityTier.SUPREME));
        lines.add(PreviewLine.spacer());

        StatType mainStat = data.getMainStat();
        String mainType = mainStat != null ? RelicText.statShort(mainStat.name()) : RelicText.get("label.main_stat");
        int mainStatColor = getStatColor(mainStat);
        lines.add(PreviewLine.single(RelicText.get("label.main_stat"), GOLD));
        // With no main stat, the label falls back to the heading text and the value goes through
        // formatValue instead of RelicStatDisplay.
        lines.add(PreviewLine.pair(iconName(mainStat) + mainType, mainStat != null ? RelicStatDisplay.formatBonus(stack, mainStat, data.getMainStatValue()) : formatValue(data.getMainStatValue(), mainType), mainStatColor, mainStatColor));
        lines.add(PreviewLine.spacer());

        if (specialRelic != null) {
            // Special relics replace the sub stat table with their own preview lines. A spacer is
            // added only when they supplied at least one line.
            for (SpecialRelicPreviewLine specialLine : specialRelic.getExtraAsterTablePreviewLines(stack, actualTier)) {
                lines.add(convertSpecialPreviewLine(specialLine));
            }
            if (!specialRelic.getExtraAsterTablePreviewLines(stack, actualTier).isEmpty()) {
                lines.add(PreviewLine.spacer());
            }
            lines.add(PreviewLine.single(RelicText.get("label.no_sub_stats"), MUTED));
        } else {
            lines.add(PreviewLine.single(RelicText.get("label.sub_stats"), MUTED));
            lines.add(PreviewLine.columns(RelicText.get("label.stat"), RelicText.get("label.value"), RelicText.get("label.upgrades_short"), MUTED, MUTED, MUTED));
            for (SubStat subStat : data.getSubStats()) {
                StatType type = subStat.getType();
                int statColor = getStatColor(type);
                int valueColor = statColor;
                // The upgrades column shows "+N" in gold when the stat has been upgraded N times,
                // otherwise a muted "-".
                String upgrades = subStat.getUpgradeCount() > 0 ? "+" + subStat.getUpgradeCount() : "-";
                int upgradesColor = subStat.getUpgradeCount() > 0 ? GOLD : MUTED;
                lines.add(PreviewLine.columns(iconName(type) + RelicText.statShort(type.name()), RelicStatDisplay.formatBonus(stack, type, subStat.getValue()), upgrades, statColor, valueColor, upgradesColor));
            }

            // Locked rows stand for sub stat slots that later milestone levels will still unlock.
            // They are added after the real stats.
            int lockedSlots = specialRelic != null ? 0 : getLockedSubStatCount(data, maxLevel);
            for (int i = 0; i < lockedSlots; i++) {
                lines.add(PreviewLine.columns("???", RelicText.get("label.locked"), "-", MUTED, MUTED, MUTED));
            }
        }

        return lines;
    }

    /**
     * Converts a line supplied by a special relic. A non-empty value makes a PAIR that keeps both
     * chroma tiers. A null or empty value makes a SINGLE with the left text and color, and that
     * path drops any chroma tier.
     */
    private PreviewLine convertSpecialPreviewLine(SpecialRelicPreviewLine line) {
        if (line.isSpacer()) {
            return PreviewLine.spacer();
        }
        if (line.value() != null && !line.value().isEmpty()) {
            return new PreviewLine(
                    PreviewLineKind.PAIR,
                    line.left(),
                    line.value(),
                    "",
                    line.leftColor(),
                    line.valueColor(),
                    line.valueColor(),
                    line.chromaRarity(),
                    line.valueChromaRarity());
        }
        return PreviewLine.single(line.left(), line.leftColor());
    }

    /**
     * Nothing is drawn for spacers, but they still used up a 10-pixel row in drawRelicInfo.
     */
    private void drawPreviewLine(GuiGraphics guiGraphics, PreviewLine line, int x, int y, int width) {
        if (line.isSpacer()) {
            return;
        }
        if (line.kind() == PreviewLineKind.SINGLE) {
            guiGraphics.drawString(this.font, trimToWidth(line.left(), width), x, y, line.leftColor(), false);
            return;
        }
        if (line.kind() == PreviewLineKind.PAIR) {
            int valueWidth = this.font.width(line.value());
            // The label gets whatever the value leaves, minus an 8-pixel gap, and never less than
            // 20. With width 166 and a 40-pixel value, the label may use 118 pixels before it is
            // trimmed.
            int labelWidth = Math.max(20, width - valueWidth - 8);
            String leftTxt = trimToWidth(line.left(), labelWidth);
            if (line.chromaRarity() != null) {
                drawChromaString(guiGraphics, leftTxt, x, y, line.chromaRarity());
            } else {
                guiGraphics.drawString(this.font, leftTxt, x, y, line.leftColor(), false);
            }
            if (line.valueChromaRarity() != null) {
                drawChromaRight(guiGraphics, line.value(), x + width, y, line.valueChromaRarity());
            } else {
                drawRight(guiGraphics, line.value(), x + width, y, line.valueColor());
            }
            return;
        }
        // COLUMNS: upgrades right-aligned at the right edge, values right-aligned 24 pixels before
        // it. The stat label may use up to 40 pixels less than the value's right edge: with width
        // 166 that is 102 pixels, and never below 42.
        int upgradeRight = x + width;
        int valueRight = upgradeRight - 24;
        int statWidth = Math.max(42, valueRight - x - 40);
        guiGraphics.drawString(this.font, trimToWidth(line.left(), statWidth), x, y, line.leftColor(), false);
        drawRight(guiGraphics, line.value(), valueRight, y, line.valueColor());
        drawRight(guiGraphics, line.upgrades(), upgradeRight, y, line.upgradeColor());
    }

    /**
     * The track is 88 pixels tall, covering the nine visible rows.
     */
    private void drawPreviewScrollbar(GuiGraphics guiGraphics, int maxScroll) {
        int trackX = PREVIEW_X + PREVIEW_W - 12;
        int trackY = PREVIEW_CONTENT_Y;
        int trackH = PREVIEW_VISIBLE_LINES * 10 - 2;
        // The thumb shrinks as more rows are hidden, but never below 14 pixels. With maxScroll 3
        // it is 88 * 9 / 12 = 66.
        int thumbH = Math.max(14, trackH * PREVIEW_VISIBLE_LINES / (PREVIEW_VISIBLE_LINES + maxScroll));
        // Maps the scroll offset linearly over the free track. With a 66-pixel thumb and maxScroll
        // 3, offsets 0..3 move the thumb 0, 7, 14 and 22 pixels down, so at the last offset it
        // ends exactly at the track bottom.
        int thumbY = trackY + (trackH - thumbH) * previewScroll / maxScroll;
        guiGraphics.fill(trackX, trackY, trackX + 3, trackY + trackH, 0xFF071011);
        guiGraphics.fill(trackX + 1, trackY + 1, trackX + 2, trackY + trackH - 1, 0xFF426C67);
        guiGraphics.fill(trackX - 1, thumbY, trackX + 4, thumbY + thumbH, CYAN);
        guiGraphics.fill(trackX, thumbY + 1, trackX + 3, thumbY + thumbH - 1, GOLD);
    }

    /**
     * Draws the infusion captions, then one status pair for the material slot. The item checks run
     * in a fixed order and the first match returns; any other item only shows its trimmed name.
     */
    private void drawOperationInfo(GuiGraphics guiGraphics) {
        drawCentered(guiGraphics, RelicText.get("screen.aster_table.relic_infusion"), INFUSION_X, INFUSION_Y + 12, INFUSION_W, GOLD);
        drawCenteredAt(guiGraphics, RelicText.get("label.relic"), RELIC_SLOT_X + 9, INFUSION_Y + 66, CYAN);
        drawCenteredAt(guiGraphics, RelicText.get("label.material"), MATERIAL_SLOT_X + 9, INFUSION_Y + 66, GOLD);

        ItemStack material = this.menu.getMaterialStack();
        if (material.isEmpty()) {
            drawCentered(guiGraphics, RelicText.get("screen.aster_table.add_upgrade"), INFUSION_X, INFUSION_Y + 88, INFUSION_W, TEXT);
            drawCentered(guiGraphics, RelicText.get("screen.aster_table.material_here"), INFUSION_X, INFUSION_Y + 99, INFUSION_W, MUTED);
            return;
        }

        if (material.getItem() instanceof AsterCoreItem core) {
            drawCentered(guiGraphics, RelicText.get("item.aster_core"), INFUSION_X, INFUSION_Y + 88, INFUSION_W, CYAN);
            // Shows the per-item XP value of the core together with the stack count.
            drawCentered(guiGraphics, RelicText.get("screen.aster_table.exp_gain", core.getXPValue(), material.getCount()), INFUSION_X, INFUSION_Y + 99, INFUSION_W, TEXT);
            return;
        }
        if (material.getItem() instanceof ResonanceCoreItem core) {
            drawCentered(guiGraphics, RelicText.get("item.resonance_core", roman(core.getLevel())), INFUSION_X, INFUSION_Y + 88, INFUSION_W, core.getTargetRarity().getBaseColor());
            String helper = getResonanceHelperText(core);
            // Green only when the helper text equals the "ready to ascend" string; every other
            // message is drawn in red.
            int tone = helper.equals(RelicText.get("validation.ready_ascend")) ? GOOD : 0xFFFF7777;
            drawCentered(guiGraphics, helper, INFUSION_X, INFUSION_Y + 99, INFUSION_W, tone);
            return;
        }
        if (material.getItem() instanceof DustOfEnlightenmentItem) {
            drawCentered(guiGraphics, RelicText.get("item.dust"), INFUSION_X, INFUSION_Y + 88, INFUSION_W, 0xFFFF7777);
            String helper = getDustHelperText();
            // The ready text embeds the material count, so the comparison rebuilds it with the
            // same count to match exactly.
            int tone = helper.equals(RelicText.get("validation.ready_reroll", this.menu.getMaterialStack().getCount())) ? GOOD : 0xFFFF7777;
            drawCentered(guiGraphics, helper, INFUSION_X, INFUSION_Y + 99, INFUSION_W, tone);
            return;
        }

        // 118 leaves 6 pixels of margin on each side of the 130-pixel infusion panel.
        drawCentered(guiGraphics, trimToWidth(material.getHoverName().getString(), 118), INFUSION_X, INFUSION_Y + 94, INFUSION_W, TEXT);
    }

    /**
     * Uses the same builder as drawing, so wheel scrolling and the drawn list agree on the row
     * count.
     */
    private int getPreviewMaxScroll() {
        return Math.max(0, buildPreviewLines().size() - PREVIEW_VISIBLE_LINES);
    }

    /**
     * Centers text within [x, x + width]. Integer division can place odd leftovers one pixel to
     * the left.
     */
    private void drawCentered(GuiGraphics guiGraphics, String text, int x, int y, int width, int color) {
        guiGraphics.drawString(this.font, text, x + (width - this.font.width(text)) / 2, y, color, false);
    }

    private void drawCenteredAt(GuiGraphics guiGraphics, String text, int centerX, int y, int color) {
        guiGraphics.drawString(this.font, text, centerX - this.font.width(text) / 2, y, color, false);
    }

    /**
     * Draws one character at a time so each can take its own color from the tier, by index and
     * total length. x advances by each character's font width.
     */
    private void drawChromaString(GuiGraphics guiGraphics, String text, int x, int y, ItemRarityTier tier) {
        int drawX = x;
        for (int i = 0; i < text.length(); i++) {
            String ch = String.valueOf(text.charAt(i));
            guiGraphics.drawString(this.font, ch, drawX, y, tier.getChromaColorForChar(i, text.length()), false);
            drawX += this.font.width(ch);
        }
    }

    private void drawChromaRight(GuiGraphics guiGraphics, String text, int right, int y, ItemRarityTier tier) {
        drawChromaString(guiGraphics, text, right - this.font.width(text), y, tier);
    }

    private void drawRight(GuiGraphics guiGraphics, String text, int right, int y, int color) {
        guiGraphics.drawString(this.font, text, right - this.font.width(text), y, color, false);
    }

    /**
     * Removes characters from the end until the text plus ".." fits. It stops at one character, so
     * for a very small maxWidth the result can still be wider than asked. Text that already fits
     * is returned unchanged, without the ellipsis.
     */
    private String trimToWidth(String value, int maxWidth) {
        if (value.isEmpty() || this.font.width(value) <= maxWidth) {
            return value;
        }
        String ellipsis = "..";
        String trimmed = value;
        while (this.font.width(trimmed + ellipsis) > maxWidth && trimmed.length() > 1) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed + ellipsis;
    }

    private String formatValue(double value, String typeName) {
        boolean percent = RelicText.isPercentStat(typeName);
        String suffix = percent ? "%" : "";
        // Whole values print without decimals, for example 12.0 becomes "+12".
        if (value == (int) value) {
            return "+" + (int) value + suffix;
        }
        // Otherwise one decimal, for example 3.25 becomes "+3.3" (or "+3.3%" for a percent stat).
        // Locale.ROOT keeps the decimal point a period in every locale.
        return String.format(Locale.ROOT, "+%.1f%s", value, suffix);
    }

    // Changes whenever the shown relic or its stats change, so the preview scroll can be reset.
    private String buildPreviewKey() {
        // An empty slot always yields the same key, so taking a relic out and putting another in
        // is still caught: the second relic's key differs from "empty".
        ItemStack stack = this.menu.getRelicStack();
        if (stack.isEmpty()) {
            return "empty";
        }
        RelicData data = RelicDataManager.getRelicData(stack);
        if (data == null) {
            return stack.getHoverName().getString();
        }
        StringBuilder key = new StringBuilder(stack.getHoverName().getString())
                .append('|').append(data.getLevel())
                .append('|').append(data.getCurrentXP())
                .append('|').append(data.getRerollCount())
                .append('|').append(data.isAscended())
                .append('|').append(data.getAscensionLevel())
                .append('|').append(data.getMainStat())
                .append('|').append(data.getMainStatValue());
        // Every sub stat's type, value and upgrade count is part of the key, so a reroll or
        // upgrade also resets the scroll.
        for (SubStat subStat : data.getSubStats()) {
            key.append('|').append(subStat.getType()).append(':').append(subStat.getValue()).append(':').append(subStat.getUpgradeCount());
        }
        return key.toString();
    }

    /**
     * Checks run in this order and the first failure wins. The special relic restriction is tested
     * before the relic-data check, so a non-rerollable special relic reports no sub stats even if
     * it has not been awakened.
     */
    private String getDustHelperText() {
        ItemStack stack = this.menu.getRelicStack();
        if (stack.isEmpty()) {
            return RelicText.get("validation.place_relic_first");
        }
        SpecialRelicItem specialRelic = RelicDataManager.getSpecialRelicItem(stack);
        if (specialRelic != null && !specialRelic.allowsDustReroll(stack)) {
            return RelicText.get("validation.no_sub_stats");
        }
        if (!RelicDataManager.hasRelicData(stack)) {
            return RelicText.get("validation.awaken_first");
        }
        RelicData data = RelicDataManager.getRelicData(stack);
        if (data == null) {
            return RelicText.get("validation.data_missing");
        }
        ItemRarityTier tier = RarityManager.getRarityForDisplay(stack);
        if (tier == null) {
            tier = ItemRarityTier.COMMON;
        }
        // Uses enum declaration order, so any tier declared at or after EPIC passes.
        if (tier.ordinal() < ItemRarityTier.EPIC.ordinal()) {
            return RelicText.get("validation.epic_only");
        }
        int maxLevel = RelicDataManager.getMaxLevel(stack, tier);
        if (data.getLevel() < maxLevel) {
            return RelicText.get("validation.requires_max_level");
        }
        if (data.getSubStats().isEmpty()) {
            return RelicText.get("validation.no_sub_stats");
        }
        return RelicText.get("validation.ready_reroll", this.menu.getMaterialStack().getCount());
    }

    /**
     * Same early checks as for dust, but the relic's tier must match the core's source rarity
     * exactly, and the max-level message includes progress such as "7/20".
     */
    private String getResonanceHelperText(ResonanceCoreItem core) {
        ItemStack stack = this.menu.getRelicStack();
        if (stack.isEmpty()) {
            return RelicText.get("validation.place_relic_first");
        }
        if (!RelicDataManager.hasRelicData(stack)) {
            return RelicText.get("validation.awaken_first");
        }
        ItemRarityTier tier = RarityManager.getRarityForDisplay(stack);
        if (tier == null) {
            tier = ItemRarityTier.COMMON;
        }
        if (tier != core.getSourceRarity()) {
            return RelicText.get("validation.needs_rarity", RelicText.rarity(core.getSourceRarity().name()));
        }
        RelicData data = RelicDataManager.getRelicData(stack);
        if (data == null) {
            return RelicText.get("validation.data_missing");
        }
        int maxLevel = RelicDataManager.getMaxLevel(stack, tier);
        if (data.getLevel() < maxLevel) {
            return RelicText.get("validation.requires_max_level_progress", data.getLevel(), maxLevel);
        }
        return RelicText.get("validation.ready_ascend");
    }

    /**
     * Counts how many more sub stats the relic can still gain: the lesser of the free slots and
     * the milestone levels between the next level and maxLevel, inclusive. For example, with three
     * free slots and two milestone levels ahead, two locked rows are shown. A relic at max level,
     * or with every slot filled, gets none.
     */
    private static int getLockedSubStatCount(RelicData data, int maxLevel) {
        int current = data.getSubStats().size();
        if (data.getLevel() >= maxLevel || current >= RelicData.getMaxSubStats()) {
            return 0;
        }
        int upcomingMilestones = 0;
        for (int level = data.getLevel() + 1; level <= maxLevel; level++) {
            if (RelicData.isUpgradeMilestone(level)) {
                upcomingMilestones++;
            }
        }
        return Math.min(RelicData.getMaxSubStats() - current, upcomingMilestones);
    }

    /**
     * Prefixes a stat label with its icon and a space; a null type adds nothing.
     */
    private static String iconName(StatType type) {
        return type != null ? type.getIcon() + " " : "";
    }

    private static int getStatColor(StatType type) {
        if (type == null) {
            return TEXT;
        }
        // A switch expression over an enum must be exhaustive, so with no default every StatType
        // constant needs its own color here.
        return switch (type) {
            case CRIT_RATE -> 0xFFFF5555;
            case CRIT_DAMAGE -> 0xFFFF7777;
            case ATK_FLAT, ATK_PERCENT -> 0xFFFF9955;
            case DEF_FLAT, DEF_PERCENT -> 0xFF5599FF;
            case HP_FLAT, HP_PERCENT -> 0xFF55FF55;
            case MOVEMENT_SPEED -> 0xFFFFFF55;
            case ATTACK_SPEED -> 0xFFFFAA00;
            case JUMP_SPEED -> 0xFF55FFFF;
            case LUCK_PERCENT -> 0xFFAA55FF;
            case DURABILITY_PERCENT -> 0xFFAAAA55;
        };
    }

    /**
     * Pulses the tier's base color toward white with a 2400 ms sine cycle. The blend amount swings
     * between 0.12 and 0.30.
     */
    private int animatedRarityColor(ItemRarityTier tier) {
        ItemRarityTier safeTier = tier != null ? tier : ItemRarityTier.COMMON;
        int base = safeTier.getBaseColor();
        // pulse is 0..1: at 600 ms into the cycle sin is 1, so pulse is 1 and the blend amount is
        // 0.30. At 1800 ms pulse is 0 and the amount is 0.12.
        float pulse = (float) ((Math.sin((System.currentTimeMillis() % 2400L) / 2400.0 * Math.PI * 2.0) + 1.0) * 0.5);
        return blendColor(base, 0xFFFFFF, 0.12F + pulse * 0.18F);
    }

    /**
     * Linear per-channel mix of two RGB colors, where amount 0 keeps first and amount 1 gives
     * second. For example, a red channel of 128 blended with 255 at 0.30 becomes (int)(89.6 +
     * 76.5) = 166.
     */
    private static int blendColor(int first, int second, float amount) {
        int r1 = (first >> 16) & 0xFF;
        int g1 = (first >> 8) & 0xFF;
        int b1 = first & 0xFF;
        int r2 = (second >> 16) & 0xFF;
        int g2 = (second >> 8) & 0xFF;
        int b2 = second & 0xFF;
        int r = (int) (r1 * (1.0F - amount) + r2 * amount);
        int g = (int) (g1 * (1.0F - amount) + g2 * amount);
        int b = (int) (b1 * (1.0F - amount) + b2 * amount);
        // The result is always fully opaque, whatever alpha the inputs carried.
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * Lower-cases the text, turns underscores into spaces and capitalizes only the first letter:
     * "CRIT_RATE" becomes "Crit rate". An empty string is returned as is.
     */
    private static String titleCase(String value) {
        String lower = value.toLowerCase(Locale.ROOT).replace('_', ' ');
        return lower.isEmpty() ? lower : Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }

    /**
     * Covers levels 1 to 6; any other value, including 0 or a negative, shows "?".
     */
    private static String roman(int level) {
        return switch (level) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            case 6 -> "VI";
            default -> "?";
        };
    }
}
