/*
 * Shows a modal confirmation panel for an item upgrade, filled from a preview packet, and sends
 * the player's yes or no back to the server. showConfirmation copies the packet's fields into
 * static state and starts a 200 ms fade-in. renderOverlay then runs the fade and draws the panel
 * through renderPanel; it is called from the screen render event, which it cancels, or from the
 * HUD post-render event when no screen is open. renderPanel stores the button rectangles that
 * onMouseClick hit-tests, and a button click plays a sound, sends the response and starts a 200 ms
 * fade-out that ends in clearState. The event handlers are instance methods but all state is
 * static, so every registered instance shares one overlay.
 */
package com.velrovel.client;

import com.velrovel.network.AsterCoreConfirmResponsePacket;
import com.velrovel.network.AsterCorePreviewPacket;
import com.velrovel.network.MilestoneUpgradePacket;
import com.velrovel.util.RelicText;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * AsterCoreConfirmOverlay — çekirdek ile yükseltme onay overlay'i.
 *
 * Özellikler:
 *  - Slide-up + fade animasyonu
 *  - Açılış sesi: UI_TOAST_IN
 *  - Kapatma sesi: YES → PLAYER_LEVELUP, NO → UI_BUTTON_CLICK
 *  - Açıkken tüm tıklamalar ve tuşlar yutulur
 */
@OnlyIn(Dist.CLIENT)
public class AsterCoreConfirmOverlay {

    // ========== STATE ==========
    private static boolean active = false;
    /**
     * True during the first FADE_IN ms after opening and recomputed by renderOverlay each frame;
     * while it is set, the buttons are not drawn and clicks are ignored.
     */
    private static boolean fadingIn = true;
    /**
     * Set by confirmYes or confirmNo; active stays true during the fade-out, and renderOverlay
     * calls clearState once FADE_OUT ms have passed.
     */
    private static boolean fadingOut = false;
    /**
     * Wall-clock millis taken when the panel opens; fade-in alpha, slide offset and the open-sound
     * delay are all measured from it.
     */
    private static long startTime = 0;
    private static long fadeOutStart = 0;
    /**
     * Makes the open sound play once, on the first frame at least 50 ms after opening.
     */
    private static boolean playedOpenSound = false;
    /**
     * Fade durations in milliseconds; FADE_IN also sets the length of the slide-up.
     */
    private static final long FADE_IN = 200;
    private static final long FADE_OUT = 200;

    // ========== DATA ==========
    private static String itemName = "";
    /**
     * Only the low 24 bits are used when drawing, because the alpha byte is replaced per frame.
     */
    private static int rarityColor = 0xFFFFFF;
    private static int currentLevel = 0;
    private static int newLevel = 0;
    private static int maxLevel = 0;
    private static String mainStatName = "";
    private static String mainStatIcon = "";
    private static double currentMainStatValue = 0;
    private static double newMainStatValue = 0;
    /**
     * Each entry adds one row to the panel, so the list size also changes the computed panel
     * height.
     */
    private static List<MilestoneUpgradePacket.SubStatSnapshot> subStats = new ArrayList<>();
    private static int coreCost = 0;
    private static int xpGain = 0;
    private static int milestoneCount = 0;
    private static boolean canUpgradeMore = false;

    // ========== BUTTON BOUNDS ==========
    private static int yesBtnX, yesBtnY, yesBtnW, yesBtnH;
    private static int noBtnX, noBtnY, noBtnW, noBtnH;

    // ========== COLORS ==========
    private static final int COL_BG = 0xF0_101018;
    private static final int COL_BORDER = 0xFF_2a2a3a;
    private static final int COL_WHITE = 0xFF_FFFFFF;
    private static final int COL_LIGHT_GRAY = 0xFF_BBBBBB;
    private static final int COL_DARK_GRAY = 0xFF_555555;
    private static final int COL_GREEN = 0xFF_55FF55;
    private static final int COL_GOLD = 0xFF_C8A854;
    private static final int COL_GOLD_BRIGHT = 0xFF_FFD700;
    private static final int COL_GOLD_DIM = 0xFF_8A7030;
    private static final int COL_CYAN = 0xFF_55FFFF;
    private static final int COL_ORANGE = 0xFF_FF9900;
    private static final int COL_SEPARATOR = 0xFF_333344;
    private static final int COL_BTN_YES = 0xFF_225522;
    private static final int COL_BTN_YES_HL = 0xFF_337733;
    private static final int COL_BTN_NO = 0xFF_552222;
    private static final int COL_BTN_NO_HL = 0xFF_773333;
    private static final int COL_BTN_BORDER = 0xFF_444455;
    private static final int COL_ARROW_GREEN = 0xFF_44FF88;

    // =================================================================
    // PUBLIC API
    // =================================================================

    public static void showConfirmation(AsterCorePreviewPacket pkt) {
        // Resets the fade flags and the button rectangles first, so a click cannot hit the bounds
        // of a previous panel before the new buttons are drawn.
        clearState();

        active = true;
        fadingIn = true;
        startTime = System.currentTimeMillis();
        playedOpenSound = false;

        itemName = pkt.getItemName();
        rarityColor = pkt.getRarityColor();
        currentLevel = pkt.getCurrentLevel();
        newLevel = pkt.getNewLevel();
        maxLevel = pkt.getMaxLevel();
        mainStatName = pkt.getMainStatName();
        mainStatIcon = pkt.getMainStatIcon();
        currentMainStatValue = pkt.getCurrentMainStatValue();
        newMainStatValue = pkt.getNewMainStatValue();
        // The sub-stat list is copied into a new ArrayList, so the overlay keeps its own list
        // instead of sharing the packet's.
        subStats = new ArrayList<>(pkt.getSubStats());
        coreCost = pkt.getCoreCost();
        xpGain = pkt.getXpGain();
        milestoneCount = pkt.getMilestoneCount();
        canUpgradeMore = pkt.canUpgradeMore();
    }

    /**
     * Including fadingOut keeps input blocked and rendering running until the fade-out finishes.
     */
    public static boolean isActive() {
        return active || fadingOut;
    }

    /** Bağlantı kesildiğinde tüm statik state'i sıfırla */
    public static void forceClose() {
        // Resets only the flags, timers and button bounds; the item and stat fields keep their old
        // values until the next showConfirmation overwrites all of them.
        clearState();
    }

    private static void clearState() {
        active = false;
        fadingIn = false;
        fadingOut = false;
        startTime = 0;
        fadeOutStart = 0;
        playedOpenSound = false;
        // Buton sınırlarını sıfırla
        yesBtnX = yesBtnY = yesBtnW = yesBtnH = 0;
        noBtnX = noBtnY = noBtnW = noBtnH = 0;
    }

    // =================================================================
    // INTERNAL
    // =================================================================

    private static void sendResponse(boolean confirmed) {
        // Sends the player's choice as an AsterCoreConfirmResponsePacket; the server decides what
        // happens next.
        ClientPacketDistributor.sendToServer(
                new AsterCoreConfirmResponsePacket(confirmed));
    }

    private static void confirmYes() {
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.PLAYER_LEVELUP, 1.0f, 0.6f));
        sendResponse(true);

        // Starting the fade-out here, rather than clearing state at once, lets the panel fade
        // away. Clicks are swallowed from this moment because onMouseClick returns early while
        // fadingOut is set.
        fadingOut = true;
        fadeOutStart = System.currentTimeMillis();
    }

    private static void confirmNo() {
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
        sendResponse(false);

        fadingOut = true;
        fadeOutStart = System.currentTimeMillis();
    }

    // =================================================================
    // EVENTS
    // =================================================================

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onDrawScreen(ScreenEvent.Render.Pre event) {
        // Cancelling the pre-render at HIGHEST priority stops the open screen from drawing itself,
        // so only the overlay is rendered while it is active.
        if (!isActive()) return;
        event.setCanceled(true);
        renderOverlay(event.getGuiGraphics());
    }

    @SubscribeEvent
    public void onRenderOverlay(RenderGuiEvent.Post event) {
        // Ekran açıksa onDrawScreen çizer — iki kez çizme
        if (Minecraft.getInstance().screen != null) return;
        // Draws on the HUD only when no screen is open; the check above prevents drawing twice.
        if (!isActive()) return;
        renderOverlay(event.getGuiGraphics());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onMouseClick(ScreenEvent.MouseButtonPressed.Pre event) {
        if (!isActive()) return;

        // Tüm tıklamaları iptal et
        event.setCanceled(true);

        // Fade-out sırasında tıklamayı yut
        if (fadingOut) return;
        // The buttons are not drawn during fade-in, so any stored bounds would be stale or zero.
        if (fadingIn) return;
        if (!active) return;

        // These coordinates are in GUI-scaled space, the same space renderPanel uses for the
        // stored button bounds.
        double mx = event.getMouseX();
        double my = event.getMouseY();

        // YES butonu
        if (yesBtnW > 0 && mx >= yesBtnX && mx <= yesBtnX + yesBtnW
                && my >= yesBtnY && my <= yesBtnY + yesBtnH) {
            // The edges are inclusive on both sides, so a point exactly on the right or bottom
            // border still counts as a hit.
            confirmYes();
            return;
        }

        // NO butonu
        if (noBtnW > 0 && mx >= noBtnX && mx <= noBtnX + noBtnW
                && my >= noBtnY && my <= noBtnY + noBtnH) {
            confirmNo();
            return;
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onKeyPressed(ScreenEvent.KeyPressed.Pre event) {
        // Only screen key events are intercepted, so this blocks keys only while a screen is open;
        // there they are all canceled, including ESC, so the player must click YES or NO.
        if (!isActive()) return;

        // Tüm tuşları iptal et — ESC ve E dahil
        event.setCanceled(true);
    }

    // =================================================================
    // RENDERING
    // =================================================================

    private void renderOverlay(GuiGraphics gfx) {
        Minecraft mc = Minecraft.getInstance();
        int screenW = mc.getWindow().getGuiScaledWidth();
        int screenH = mc.getWindow().getGuiScaledHeight();

        // === Fade-out phase ===
        if (fadingOut) {
            // Alpha falls linearly during the fade-out: at 100 ms it is 1 - 100/200 = 0.5, and
            // after more than 200 ms clearState ends the overlay.
            long fadeElapsed = System.currentTimeMillis() - fadeOutStart;
            if (fadeElapsed > FADE_OUT) {
                clearState();
                return; // tamamen kapandı
            }
            float alpha = 1.0f - (float) fadeElapsed / FADE_OUT;
            alpha = Math.max(0, Math.min(1, alpha));
            renderPanel(gfx, mc, screenW, screenH, alpha);
            return;
        }

        // Reached when the overlay is neither active nor fading out, for example after clearState
        // ran on this frame.
        if (!active) return;

        // === Fade-in ===
        long elapsed = System.currentTimeMillis() - startTime;
        float alpha = 1.0f;

        // Alpha rises linearly during the fade-in, for example 0.25 at 50 ms. fadingIn is
        // refreshed here so the click handler knows when the buttons become live.
        if (elapsed < FADE_IN) {
            alpha = (float) elapsed / FADE_IN;
            fadingIn = true;
        } else {
            fadingIn = false;
        }
        alpha = Math.max(0, Math.min(1, alpha));

        // === Açılış sesi ===
        if (!playedOpenSound && elapsed >= 50) {
            playedOpenSound = true;
            mc.getSoundManager().play(
                    SimpleSoundInstance.forUI(SoundEvents.UI_TOAST_IN, 1.2f, 0.8f));
        }

        renderPanel(gfx, mc, screenW, screenH, alpha);
    }

    private void renderPanel(GuiGraphics gfx, Minecraft mc, int screenW, int screenH, float alpha) {
        // The panel height comes from a line count. With no sub-stats and no milestones there are
        // 10 lines, so panelH = 16 + 140 + 10 = 166; three sub-stats add five lines, giving 236.
        int lineH = 14;
        int panelW = 270;

        // Panel yüksekliği — dinamik
        int contentLines = 1;  // header
        contentLines++;        // item name + level
        contentLines++;        // separator
        contentLines++;        // main stat header
        contentLines++;        // main stat row
        contentLines++;        // separator

        if (!subStats.isEmpty()) {
            contentLines++;    // sub stats header
            contentLines += subStats.size();
            contentLines++;    // separator
        }

        contentLines++;        // cost
        contentLines++;        // xp gain
        if (milestoneCount > 0) contentLines++;        // milestones
        contentLines++;        // buttons spacer (padding)
        contentLines++;        // buttons row

        int panelH = 16 + (contentLines * lineH) + 10;
        int panelX = (screenW - panelW) / 2;
        // Centered on screen and then raised by 10 px.
        int panelY = (screenH - panelH) / 2 - 10;

        // Slide-up animasyonu — 20px kayma
        if (fadingIn) {
            long elapsed = System.currentTimeMillis() - startTime;
            float slideProgress = (float) elapsed / FADE_IN;
            float ease = 1.0f - (1.0f - slideProgress) * (1.0f - slideProgress);
            int offset = (int) (20 * (1.0f - ease));
            panelY += offset;
        }

        // Each alpha value is scaled by the fade factor; the shifts put the byte in the top 8
        // bits, which can make the int negative without changing the color.
        int alphaInt = (int) (255 * alpha);
        int bgAlpha = (int) (240 * alpha) << 24;
        int borderAlpha = (int) (255 * alpha) << 24;

        // Yarı-saydam arka plan
        int fullAlpha = (((int) (alpha * 204)) << 24);
        gfx.fill(0, 0, screenW, screenH, 0x000000 | fullAlpha);

        // Panel border + arka plan
        gfx.fill(panelX - 2, panelY - 2, panelX + panelW + 2, panelY + panelH + 2, 0x2a2a3a | borderAlpha);
        gfx.fill(panelX, panelY, panelX + panelW, panelY + panelH, 0x101018 | bgAlpha);

        // Altın üst çizgi
        gfx.fill(panelX, panelY, panelX + panelW, panelY + 2, applyAlpha(COL_GOLD, alphaInt));

        // y is the running draw cursor; each section below advances it by lineH, or by 5 after a
        // separator.
        int y = panelY + 8;

        // === Header ===
        String header = RelicText.get("overlay.upgrade.header");
        int headerW = mc.font.width(header);
        drawStringAlpha(gfx, mc, header,
                panelX + (panelW - headerW) / 2, y, COL_GOLD_BRIGHT, alphaInt);
        y += lineH + 2;

        // === Item Name + Level ===
        String levelStr = RelicText.get("overlay.item_upgrade", itemName, currentLevel, newLevel);
        int nameW = mc.font.width(levelStr);
        // Drops one character at a time until the text plus ".." fits in panelW - 16 = 254 px. The
        // loop also stops once the text reaches 10 characters, so a very wide short string can
        // still exceed that width.
        if (nameW > panelW - 16) {
            while (mc.font.width(levelStr + "..") > panelW - 16 && levelStr.length() > 10) {
                levelStr = levelStr.substring(0, levelStr.length() - 1);
            }
            levelStr = levelStr + "..";
            nameW = mc.font.width(levelStr);
        }
        drawStringAlpha(gfx, mc, levelStr,
                panelX + (panelW - nameW) / 2, y, rarityColor & 0xFFFFFF, alphaInt);
        y += lineH;

        // === Separator ===
        drawSeparator(gfx, panelX, panelW, y, alpha);
        y += 5;

        // === Main Stat ===
        String mainHeader = RelicText.get("label.main_stat");
        int mainHeaderW = mc.font.width(mainHeader);
        drawStringAlpha(gfx, mc, mainHeader,
                panelX + (panelW - mainHeaderW) / 2, y, COL_DARK_GRAY, alphaInt * 3 / 4);
        y += lineH;

        // Main stat: icon + name ... current → new
        drawStringAlpha(gfx, mc, "  " + mainStatIcon, panelX + 8, y, COL_GOLD_BRIGHT, alphaInt);
        drawStringAlpha(gfx, mc, RelicText.statShort(mainStatName),
                panelX + 30, y, COL_WHITE, alphaInt);

        // Current → New value
        String mainValStr = formatValue(currentMainStatValue, mainStatName) + " → "
                + formatValue(newMainStatValue, mainStatName);
        int mainValW = mc.font.width(mainValStr);
        drawStringAlpha(gfx, mc, mainValStr,
                panelX + panelW - 12 - mainValW, y, COL_ARROW_GREEN, alphaInt);
        y += lineH;

        // === Separator ===
        drawSeparator(gfx, panelX, panelW, y, alpha);
        y += 5;

        // === Sub Stats ===
        if (!subStats.isEmpty()) {
            String subHeader = RelicText.get("label.sub_stats");
            int subHeaderW = mc.font.width(subHeader);
            drawStringAlpha(gfx, mc, subHeader,
                    panelX + (panelW - subHeaderW) / 2, y, COL_DARK_GRAY, alphaInt * 3 / 4);
            y += lineH;

            for (MilestoneUpgradePacket.SubStatSnapshot ss : subStats) {
                drawStringAlpha(gfx, mc, "  " + ss.icon, panelX + 8, y, COL_LIGHT_GRAY, alphaInt);

                // Name + upgrade count
                String localizedType = RelicText.statShort(ss.typeName);
                drawStringAlpha(gfx, mc, localizedType, panelX + 30, y, COL_LIGHT_GRAY, alphaInt);
                // The orange "(+n)" count is placed right after the measured width of the name and
                // is shown only when the count is positive.
                if (ss.upgrades > 0) {
                    int nameBaseW = mc.font.width(localizedType);
                    drawStringAlpha(gfx, mc, " (+" + ss.upgrades + ")",
                            panelX + 30 + nameBaseW, y, COL_ORANGE, alphaInt);
                }

                // Value
                String valStr = formatValue(ss.value, ss.typeName);
                int valW = mc.font.width(valStr);
                drawStringAlpha(gfx, mc, valStr, panelX + panelW - 12 - valW, y, COL_GREEN, alphaInt);
                y += lineH;
            }

            drawSeparator(gfx, panelX, panelW, y, alpha);
            y += 5;
        }

        // === Cost Display ===
        String costStr = RelicText.get("overlay.upgrade.cost", coreCost);
        drawStringAlpha(gfx, mc, costStr, panelX + 14, y, COL_CYAN, alphaInt);
        y += lineH;

        // === XP Gain ===
        String xpStr = RelicText.get("overlay.upgrade.xp_gain", xpGain);
        drawStringAlpha(gfx, mc, xpStr, panelX + 14, y, COL_GREEN, alphaInt);
        y += lineH;

        // === Milestones ===
        if (milestoneCount > 0) {
            String mileStr = RelicText.get("overlay.upgrade.milestones", milestoneCount);
            drawStringAlpha(gfx, mc, mileStr, panelX + 14, y, COL_GOLD_BRIGHT, alphaInt);
            y += lineH;
        }
        // Adds 6 px of space before the buttons.
        y += 6;

        // === YES / NO Buttons ===
        if (!fadingIn && !fadingOut) {
            String yesText = RelicText.get("button.yes");
            String noText = RelicText.get("button.no");
            // Each button is its label width plus 16 px of padding, 8 px per side; the pair with
            // its 20 px gap is centered in the panel.
            int yesW = mc.font.width(yesText) + 16;
            int noW = mc.font.width(noText) + 16;
            int btnH = 16;
            int spacing = 20;
            int totalBtnW = yesW + noW + spacing;
            int btnStartX = panelX + (panelW - totalBtnW) / 2;

            int yesX = btnStartX;
            int noX = btnStartX + yesW + spacing;
            int btnY = y;

            // Store for events
            yesBtnX = yesX;
            yesBtnY = btnY;
            yesBtnW = yesW;
            yesBtnH = btnH;
            noBtnX = noX;
            noBtnY = btnY;
            noBtnW = noW;
            noBtnH = btnH;

            // Hover detection
            double mx = mc.mouseHandler.xpos() * mc.getWindow().getGuiScaledWidth() / mc.getWindow().getScreenWidth();
            double my = mc.mouseHandler.ypos() * mc.getWindow().getGuiScaledHeight() / mc.getWindow().getScreenHeight();

            boolean yesHover = mx >= yesX && mx <= yesX + yesW && my >= btnY && my <= btnY + btnH;
            boolean noHover = mx >= noX && mx <= noX + noW && my >= btnY && my <= btnY + btnH;

            // YES button (green)
            int yesBg = yesHover ? applyAlpha(COL_BTN_YES_HL, (int) (224 * alpha))
                    : applyAlpha(COL_BTN_YES, (int) (192 * alpha));
            int yesBorder = yesHover ? applyAlpha(COL_GREEN, alphaInt)
                    : applyAlpha(COL_BTN_BORDER, alphaInt);
            gfx.fill(yesX - 1, btnY - 1, yesX + yesW + 1, btnY + btnH + 1, yesBorder);
            gfx.fill(yesX, btnY, yesX + yesW, btnY + btnH, yesBg);
            int yesTextColor = yesHover ? COL_WHITE : COL_GREEN;
            int yesTextX = yesX + (yesW - mc.font.width(yesText)) / 2;
            // (16 - 8) / 2 = 4 px top offset, which centers text of height 8 in the 16 px button.
            int yesTextY = btnY + (btnH - 8) / 2;
            drawStringAlpha(gfx, mc, yesText, yesTextX, yesTextY, yesTextColor, alphaInt);

            // NO button (red)
            int noBg = noHover ? applyAlpha(COL_BTN_NO_HL, (int) (224 * alpha))
                    : applyAlpha(COL_BTN_NO, (int) (192 * alpha));
            int noBorder = noHover ? applyAlpha(0xFF_FF4444, alphaInt)
                    : applyAlpha(COL_BTN_BORDER, alphaInt);
            gfx.fill(noX - 1, btnY - 1, noX + noW + 1, btnY + btnH + 1, noBorder);
            gfx.fill(noX, btnY, noX + noW, btnY + btnH, noBg);
            int noTextColor = noHover ? COL_WHITE : 0xFF_FF5555;
            int noTextX = noX + (noW - mc.font.width(noText)) / 2;
            int noTextY = btnY + (btnH - 8) / 2;
            drawStringAlpha(gfx, mc, noText, noTextX, noTextY, noTextColor, alphaInt);
        }
    }

    // =================================================================
    // HELPERS
    // =================================================================

    private static void drawStringAlpha(GuiGraphics gfx, Minecraft mc, String text,
                                         int x, int y, int rgb, int alpha) {
        // Replaces the color's alpha byte with the given alpha, raised to at least 4, so an alpha
        // of 0 is drawn with alpha byte 4.
        int color = (rgb & 0x00FFFFFF) | (Math.max(4, alpha) << 24);
        gfx.drawString(mc.font, text, x, y, color);
    }

    private static int applyAlpha(int argbColor, int alpha) {
        // Clamps alpha to the range 4..255 before replacing the top byte; for example, a separator
        // at half fade gets alpha (int)(128 × 0.5) = 64.
        return (argbColor & 0x00FFFFFF) | (Math.max(4, Math.min(255, alpha)) << 24);
    }

    private static void drawSeparator(GuiGraphics gfx, int panelX, int panelW, int y, float alpha) {
        // Separators are drawn at half of the current opacity and inset 10 px from each side of
        // the panel.
        int sepColor = applyAlpha(COL_SEPARATOR, (int) (128 * alpha));
        gfx.fill(panelX + 10, y, panelX + panelW - 10, y + 1, sepColor);
    }

    /**
     * Always prefixes "+". Whole values print without decimals and other values print with one
     * decimal: 12.0 becomes "+12" and 12.5 becomes "+12.5", with "%" appended when RelicText marks
     * the stat as a percent.
     */
    private static String formatValue(double value, String typeName) {
        boolean isPercent = RelicText.isPercentStat(typeName);
        String suffix = isPercent ? "%" : "";
        if (value == (int) value) {
            return String.format("+%d%s", (int) value, suffix);
        } else {
            return String.format("+%.1f%s", value, suffix);
        }
    }
}
