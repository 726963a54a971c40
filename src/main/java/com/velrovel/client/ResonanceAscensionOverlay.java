/*
 * Drives a full-screen, client-only modal for ascending an item's rarity, with two phases: a
 * confirmation panel built from a preview packet, then a short result panel built from a result
 * packet. The two show methods load the packet data into static fields. The render handlers draw
 * the panel each frame and also store the button, scroll-track and thumb bounds that the mouse
 * handlers hit-test against. While the overlay is active, every handled screen input event is
 * cancelled, and the Ascend or Cancel click sends exactly one confirm packet before fading out.
 * Closing is driven by time: the result phase starts its fade in isActive, and renderOverlay
 * finishes any fade by setting the mode to inactive.
 */
package com.velrovel.client;

import com.itemrarity.rarity.ItemRarityTier;
import com.velrovel.network.ResonanceAscensionConfirmPacket;
import com.velrovel.network.ResonanceAscensionPreviewPacket;
import com.velrovel.network.ResonanceAscensionResultPacket;
import com.velrovel.util.RelicText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * The event handlers below are instance methods, so an instance must be registered on the event
 * bus for them to fire. All overlay state is static, so every instance shares the same state.
 */
@OnlyIn(Dist.CLIENT)
public class ResonanceAscensionOverlay {
    /**
     * Row kinds in the scrolling comparison list. TEXT rows draw their strings, SPACER rows carry
     * empty strings and so draw nothing, and SUBSTAT rows draw their two snapshots.
     */
    private enum PreviewRowType {
        TEXT,
        SPACER,
        SUBSTAT
    }

    /**
     * One line of the two-column comparison. The text, colour and bold fields serve TEXT and
     * SPACER rows; leftStat and rightStat serve SUBSTAT rows and may be null when one side has
     * fewer sub-stats.
     */
    private record PreviewRow(PreviewRowType type, String leftText, int leftColor, boolean leftBold, String rightText,
            int rightColor, boolean rightBold, ResonanceAscensionPreviewPacket.StatSnapshot leftStat,
            ResonanceAscensionPreviewPacket.StatSnapshot rightStat) {}

    /**
     * INACTIVE means nothing is drawn unless a fade-out is still running. CONFIRM waits for the
     * player's choice, and RESULT shows the outcome for a fixed time.
     */
    private enum Mode { INACTIVE, CONFIRM, RESULT }

    /**
     * Stays CONFIRM or RESULT during a fade-out. It only becomes INACTIVE once renderOverlay sees
     * that the fade has finished, or when forceClose runs.
     */
    private static Mode mode = Mode.INACTIVE;
    /**
     * Wall-clock millisecond time when the current phase opened. The fade-in alpha is measured
     * from this time.
     */
    private static long startTime;
    /**
     * While this is set, alpha counts down from fadeOutStart, and all clicks, scrolls and drags
     * are ignored.
     */
    private static boolean fadingOut;
    private static long fadeOutStart;

    /**
     * Absolute time after which isActive starts the fade-out of the result panel.
     */
    private static long resultUntil;
    /**
     * Guards against sending a second confirm packet for the same confirmation, whether it comes
     * from a button click or from forceClose.
     */
    private static boolean responseSent;
    /**
     * Makes sure the opening sound plays only once for each confirmation.
     */
    private static boolean playedOpenSound;

    private static String itemName = "";
    private static String sourceRarityName = "";
    private static String targetRarityName = "";
    private static int currentLevel;
    private static int maxLevel;
    private static int coreLevel;
    private static boolean resultSuccess;
    private static String resultMessage = "";
    /**
     * Stats before and after ascension, taken from the preview packet. Main and sub entries are
     * split apart again on every frame.
     */
    private static List<ResonanceAscensionPreviewPacket.StatSnapshot> beforeStats = new ArrayList<>();
    private static List<ResonanceAscensionPreviewPacket.StatSnapshot> afterStats = new ArrayList<>();

    /**
     * Button hit boxes, rewritten on every confirmation frame and read by onMouseClick. They hold
     * the layout from the last rendered frame, and clear resets them to zero.
     */
    private static int yesBtnX, yesBtnY, yesBtnW, yesBtnH;
    private static int noBtnX, noBtnY, noBtnW, noBtnH;
    /**
     * Index of the first visible comparison row, from 0 to maxStatScroll. renderConfirmation
     * clamps it again on every frame.
     */
    private static int statScroll;
    private static int maxStatScroll;
    /**
     * Scrollbar geometry from the last frame. It is shared by the click and drag handlers and by
     * setScrollFromMouse.
     */
    private static int scrollTrackX, scrollTrackY, scrollTrackW, scrollTrackH;
    private static int scrollThumbY, scrollThumbH;
    private static boolean draggingScrollbar;
    /**
     * Vertical distance between the cursor and the thumb's top edge, kept constant while dragging
     * so the thumb does not jump under the cursor.
     */
    private static int scrollDragOffsetY;

    /**
     * Fade durations in milliseconds. Fading in spans FADE_IN after startTime, and fading out
     * spans FADE_OUT after fadeOutStart.
     */
    private static final long FADE_IN = 260;
    private static final long FADE_OUT = 220;

    /**
     * Colours are ARGB. Their alpha bytes are scaled by the fade alpha in alphaColor rather than
     * replaced.
     */
    private static final int COL_BG = 0xF0101018;
    private static final int COL_PANEL = 0xF00E101C;
    private static final int COL_PANEL_INNER = 0xF0181A28;
    private static final int COL_BORDER = 0xFF2A2A3A;
    private static final int COL_GOLD = 0xFFC8A854;
    private static final int COL_GOLD_BRIGHT = 0xFFFFD700;
    private static final int COL_WHITE = 0xFFFFFFFF;
    private static final int COL_LIGHT_GRAY = 0xFFBBBBBB;
    private static final int COL_MUTED = 0xFF8888AA;
    private static final int COL_DARK_GRAY = 0xFF333344;
    private static final int COL_GREEN = 0xFF66FF88;
    private static final int COL_RED = 0xFFFF6666;
    private static final int COL_CYAN = 0xFF55FFFF;
    /**
     * Filled and hollow circle glyphs used for the five upgrade dots.
     */
    private static final String DOT_FILLED = "\u25cf";
    private static final String DOT_EMPTY = "\u25cb";

    /**
     * Opens the confirmation phase. It replaces any open or fading overlay, because clear also
     * resets fadingOut and responseSent.
     */
    public static void showConfirmation(ResonanceAscensionPreviewPacket pkt) {
        // Passing false leaves mode as it is, because the next line sets it anyway.
        clear(false);
        mode = Mode.CONFIRM;
        startTime = System.currentTimeMillis();
        itemName = pkt.getItemName();
        sourceRarityName = pkt.getSourceRarityName();
        targetRarityName = pkt.getTargetRarityName();
        currentLevel = pkt.getCurrentLevel();
        maxLevel = pkt.getMaxLevel();
        coreLevel = pkt.getCoreLevel();
        // Copies the lists so that later changes to the packet's lists cannot change what is
        // drawn.
        beforeStats = new ArrayList<>(pkt.getBeforeStats());
        afterStats = new ArrayList<>(pkt.getAfterStats());
    }

    /**
     * Opens the result phase and plays a level-up sound on success or a click on failure. Level
     * fields and stat lists are left as clear reset them, since the result panel does not read
     * them.
     */
    public static void showResult(ResonanceAscensionResultPacket pkt) {
        clear(false);
        mode = Mode.RESULT;
        startTime = System.currentTimeMillis();
        // The result stays fully shown for 2500 ms, and the 220 ms fade then ends it, so it closes
        // about 2720 ms after opening.
        resultUntil = startTime + 2500;
        resultSuccess = pkt.isSuccess();
        resultMessage = pkt.getMessage();
        itemName = pkt.getItemName();
        sourceRarityName = pkt.getSourceRarityName();
        targetRarityName = pkt.getTargetRarityName();
        coreLevel = pkt.getCoreLevel();
        if (resultSuccess) playSound(SoundEvents.PLAYER_LEVELUP, 1.25f, 0.72f);
        else Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 0.9f));
    }

    /**
     * Checked by every event handler, so it acts as the overlay's clock. Once the result time has
     * passed, the first call after that starts the fade-out. The overlay counts as active until
     * renderOverlay ends the fade.
     */
    public static boolean isActive() {
        if (mode == Mode.INACTIVE && !fadingOut) return false;
        if (mode == Mode.RESULT && !fadingOut && System.currentTimeMillis() > resultUntil) startFadeOut();
        return mode != Mode.INACTIVE || fadingOut;
    }

    /**
     * Closes at once without a fade. If a confirmation is still waiting for an answer, it first
     * sends a declining confirm packet so the server is not left waiting.
     */
    public static void forceClose() {
        if (mode == Mode.CONFIRM && !responseSent) {
            responseSent = true;
            ClientPacketDistributor.sendToServer(new ResonanceAscensionConfirmPacket(false));
        }
        clear(true);
    }

    /**
     * Resets shared state for a new phase or a close. Only an immediate clear sets mode to
     * INACTIVE; show methods pass false and set the mode themselves.
     */
    private static void clear(boolean immediate) {
        if (immediate) mode = Mode.INACTIVE;
        fadingOut = false;
        fadeOutStart = 0;
        resultUntil = 0;
        responseSent = false;
        playedOpenSound = false;
        beforeStats = new ArrayList<>();
        afterStats = new ArrayList<>();
        yesBtnX = yesBtnY = yesBtnW = yesBtnH = 0;
        noBtnX = noBtnY = noBtnW = noBtnH = 0;
        statScroll = 0;
        maxStatScroll = 0;
        scrollTrackX = scrollTrackY = scrollTrackW = scrollTrackH = 0;
        scrollThumbY = scrollThumbH = 0;
        draggingScrollbar = false;
        scrollDragOffsetY = 0;
    }

    /**
     * Ignores repeat calls so that fadeOutStart, and with it the fade timing, is not restarted.
     */
    private static void startFadeOut() {
        if (fadingOut) return;
        fadingOut = true;
        fadeOutStart = System.currentTimeMillis();
    }

    /**
     * At highest priority it cancels the open screen's normal rendering and draws the overlay in
     * its place, so the screen behind the overlay is not drawn.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onDrawScreen(ScreenEvent.Render.Pre event) {
        if (!isActive()) return;
        event.setCanceled(true);
        renderOverlay(event.getGuiGraphics());
    }

    /**
     * Covers the case with no screen open, drawing after the HUD. When a screen is open,
     * onDrawScreen draws instead, so the overlay is never drawn twice in one frame.
     */
    @SubscribeEvent
    public void onRenderOverlay(RenderGuiEvent.Post event) {
        if (Minecraft.getInstance().screen != null) return;
        if (!isActive()) return;
        renderOverlay(event.getGuiGraphics());
    }

    /**
     * The click is always consumed while active, even during the result phase or a fade. Only an
     * unanswered confirmation goes on to hit-testing.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onMouseClick(ScreenEvent.MouseButtonPressed.Pre event) {
        if (!isActive()) return;
        event.setCanceled(true);
        // After a button has been chosen, responseSent blocks any further clicks, even before the
        // fade begins.
        if (mode != Mode.CONFIRM || fadingOut || responseSent) return;
        double mx = event.getMouseX();
        double my = event.getMouseY();
        // The scrollbar is tested first and only when scrolling is possible. Its track lies above
        // the button row, so it never takes a button click.
        if (maxStatScroll > 0 && inside(mx, my, scrollTrackX, scrollTrackY, scrollTrackW, scrollTrackH)) {
            draggingScrollbar = true;
            if (inside(mx, my, scrollTrackX, scrollThumbY, scrollTrackW, scrollThumbH)) {
                // Clicking on the thumb keeps the grab point. For example, clicking 5 px below the
                // thumb's top keeps the thumb 5 px above the cursor while dragging.
                scrollDragOffsetY = (int) my - scrollThumbY;
            } else {
                // Clicking elsewhere on the track centres the thumb on the cursor and jumps the
                // scroll there at once.
                scrollDragOffsetY = scrollThumbH / 2;
                setScrollFromMouse(my - scrollDragOffsetY);
            }
            Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 0.8f));
        } else if (inside(mx, my, yesBtnX, yesBtnY, yesBtnW, yesBtnH)) {
            responseSent = true;
            ClientPacketDistributor.sendToServer(new ResonanceAscensionConfirmPacket(true));
            playSound(SoundEvents.PLAYER_LEVELUP, 1.0f, 0.78f);
            startFadeOut();
        } else if (inside(mx, my, noBtnX, noBtnY, noBtnW, noBtnH)) {
            responseSent = true;
            ClientPacketDistributor.sendToServer(new ResonanceAscensionConfirmPacket(false));
            Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
            startFadeOut();
        }
    }

    /**
     * Raw scroll input, cancelled while active so the game or screen below does not react to it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onRawMouseScroll(InputEvent.MouseScrollingEvent event) {
        if (!isActive()) return;
        event.setCanceled(true);
        if (mode != Mode.CONFIRM || fadingOut || maxStatScroll <= 0) return;
        double deltaY = event.getScrollDeltaY();
        // Moves one row per event, whatever the delta's size. A positive delta (wheel up) moves
        // towards the top, and the result is clamped to 0..maxStatScroll.
        if (deltaY > 0) statScroll = Math.max(0, statScroll - 1);
        else if (deltaY < 0) statScroll = Math.min(maxStatScroll, statScroll + 1);
    }

    /**
     * Drags only move the thumb after a press on the scrollbar set draggingScrollbar.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onMouseDrag(ScreenEvent.MouseDragged.Pre event) {
        if (!isActive()) return;
        event.setCanceled(true);
        if (!draggingScrollbar || mode != Mode.CONFIRM || fadingOut || maxStatScroll <= 0) return;
        // Only the primary (left) button drags the thumb.
        if (event.getMouseButton() != 0) return;
        setScrollFromMouse(event.getMouseY() - scrollDragOffsetY);
    }

    /**
     * Any release ends a thumb drag, even outside the confirmation phase.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onMouseRelease(ScreenEvent.MouseButtonReleased.Pre event) {
        if (!isActive()) return;
        event.setCanceled(true);
        draggingScrollbar = false;
    }

    /**
     * Swallows every key press while active, so screen keys reach neither the screen nor its
     * bindings.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onKeyPressed(ScreenEvent.KeyPressed.Pre event) {
        if (!isActive()) return;
        event.setCanceled(true);
    }

    /**
     * Draws one frame of the active phase. It finishes a fade that has run out, plays the opening
     * sound once, then dims the screen and draws the panel and its contents, all scaled by the
     * current alpha.
     */
    private static void renderOverlay(GuiGraphics gfx) {
        Minecraft mc = Minecraft.getInstance();
        int screenW = mc.getWindow().getGuiScaledWidth();
        int screenH = mc.getWindow().getGuiScaledHeight();
        long now = System.currentTimeMillis();
        // This is the only place where a fade-out ends: mode becomes INACTIVE here and nothing
        // more is drawn for this frame.
        if (fadingOut) {
            long elapsed = now - fadeOutStart;
            if (elapsed >= FADE_OUT) {
                mode = Mode.INACTIVE;
                fadingOut = false;
                return;
            }
        }

        // With FADE_IN at 260 ms, a frame 130 ms after opening gets alpha 0.5.
        float alpha = getAlpha(now);
        // With the 0.18 alpha threshold, the sound plays about 47 ms after opening (0.18 × 260),
        // and only for confirmations.
        if (!playedOpenSound && mode == Mode.CONFIRM && alpha > 0.18f) {
            playedOpenSound = true;
            playSound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.15f, 0.65f);
        }

        // The dimming layer's own alpha of 0xE6 (230) is scaled, so at alpha 0.5 the screen is
        // covered at 115.
        gfx.fill(0, 0, screenW, screenH, alphaColor(0xE6000000, alpha));

        // Panel size depends on the screen but is clamped. A confirmation on a 480-wide screen
        // gets min(376, max(316, 460)) = 376; on a 320-wide screen it gets 316.
        int panelW = mode == Mode.CONFIRM
                ? Math.min(376, Math.max(316, screenW - 20))
                : Math.min(288, Math.max(240, screenW - 24));
        int panelH = mode == Mode.CONFIRM
                ? Math.min(266, Math.max(238, screenH - 20))
                : Math.min(124, Math.max(104, screenH - 24));
        int panelX = (screenW - panelW) / 2;
        // Drawn 8 px above centre.
        int panelY = (screenH - panelH) / 2 - 8;
        if (!fadingOut) {
            float slide = 1.0f - alpha;
            // During fade-in the panel slides up into place: at alpha 0.5 it sits (0.5 × 0.5) × 24
            // = 6 px lower. The slide is skipped while fading out, so the panel fades where it is.
            panelY += (int) (slide * slide * 24);
        }

        drawPanel(gfx, panelX, panelY, panelW, panelH, alpha);
        if (mode == Mode.CONFIRM) {
            renderConfirmation(gfx, mc, panelX, panelY, panelW, panelH, alpha);
        } else if (mode == Mode.RESULT) {
            renderResult(gfx, mc, panelX, panelY, panelW, alpha);
        }
    }

    /**
     * Lays out the confirmation panel from top to bottom: title, item name, rarity change,
     * explanation, a scrolling two-column comparison, cost notes and the two buttons. It also
     * records the scroll and button bounds for the mouse handlers.
     */
    private static void renderConfirmation(GuiGraphics gfx, Minecraft mc, int x, int y, int w, int h, float alpha) {
        ItemRarityTier sourceTier = tierFromDisplay(sourceRarityName);
        ItemRarityTier targetTier = tierFromDisplay(targetRarityName);
        // Lifts the target tier's colour 35% towards white. blend returns RGB only, so full alpha
        // is added back with the OR.
        int titleColor = blend(animatedColor(targetTier, COL_GOLD_BRIGHT) & 0x00FFFFFF, 0xFFFFFFFF, 0.35f) | 0xFF000000;
        drawCenteredStyled(gfx, mc, RelicText.get("overlay.ascension.title"), x, y + 14, w, alphaColor(titleColor, alpha), true);
        drawCenteredStyled(gfx, mc, trimToWidth(mc, itemName, w - 56), x, y + 30, w, alphaColor(COL_WHITE, alpha), true);

        int rarityY = y + 47;
        // Source and target rarities sit on either side of a centred arrow, at fixed offsets of 80
        // px left and 24 px right of centre.
        int sourceX = x + w / 2 - 80;
        int targetX = x + w / 2 + 24;
        drawRarityText(gfx, mc, RelicText.rarity(sourceRarityName), sourceX, rarityY, sourceTier, alpha);
        gfx.drawString(mc.font, ">", x + w / 2 - 5, rarityY, alphaColor(COL_GOLD, alpha), false);
        drawRarityText(gfx, mc, RelicText.rarity(targetRarityName), targetX, rarityY, targetTier, alpha);

        drawSeparator(gfx, x + 22, y + 65, w - 44, alpha);

        drawCentered(gfx, mc, RelicText.get("overlay.ascension.explanation"), x, y + 72, w, alphaColor(COL_MUTED, alpha));

        int colGap = 24;
        // With w = 376, colW = (376 − 84 − 24) / 2 = 134, so rightX = x + 24 + 134 + 24 + 10 = x +
        // 192. The divider line is drawn 8 px left of rightX.
        int colW = (w - 84 - colGap) / 2;
        int leftX = x + 24;
        int rightX = leftX + colW + colGap + 10;
        int sectionY = y + 90;
        int contentTop = sectionY + 16;
        // Positions are measured back from the panel bottom. With h = 266, viewportBottom is y +
        // 203 and the viewport is 97 px tall, and it is never shorter than 44 px.
        int noteY = y + h - 51;
        int viewportBottom = noteY - 12;
        int viewportH = Math.max(44, viewportBottom - contentTop);
        // Tinted backdrop behind both columns, with a one-pixel vertical divider.
        gfx.fill(x + 18, sectionY + 12, x + w - 18, viewportBottom + 6, alphaColor(0x55111420, alpha));
        gfx.fill(rightX - 8, sectionY + 14, rightX - 7, viewportBottom + 6, alphaColor(0x66303348, alpha));

        drawRarityText(gfx, mc, RelicText.get("overlay.ascension.current"), leftX, sectionY, sourceTier, alpha);
        drawRarityText(gfx, mc, RelicText.get("overlay.ascension.after"), rightX, sectionY, targetTier, alpha);

        ResonanceAscensionPreviewPacket.StatSnapshot beforeMain = getMainSnapshot(beforeStats);
        ResonanceAscensionPreviewPacket.StatSnapshot afterMain = getMainSnapshot(afterStats);
        List<ResonanceAscensionPreviewPacket.StatSnapshot> beforeSubs = getSubSnapshots(beforeStats);
        List<ResonanceAscensionPreviewPacket.StatSnapshot> afterSubs = getSubSnapshots(afterStats);

        List<PreviewRow> rows = new ArrayList<>();
        // Level row: the current side shows currentLevel/maxLevel, and the target side starts at
        // level 0 with the target tier's level cap.
        rows.add(new PreviewRow(PreviewRowType.TEXT,
                RelicText.get("overlay.ascension.level", currentLevel, maxLevel), COL_CYAN, true,
                RelicText.get("overlay.ascension.level", 0, getTargetMaxLevel(targetTier)), COL_GREEN, true,
                null, null));
        rows.add(new PreviewRow(PreviewRowType.SPACER, "", COL_WHITE, false, "", COL_WHITE, false, null, null));
        rows.add(new PreviewRow(PreviewRowType.TEXT, RelicText.get("label.main_stat"), COL_GOLD, true,
                RelicText.get("label.main_stat"), COL_GOLD, true, null, null));
        // If a list has no entry flagged main, getMainSnapshot falls back to that list's first
        // element, so the same entry can appear as main stat and as a sub-stat.
        rows.add(new PreviewRow(PreviewRowType.TEXT,
                formatMainStatEntry(beforeMain), beforeMain != null ? statColor(beforeMain.typeName()) : COL_MUTED, false,
                formatMainStatEntry(afterMain), afterMain != null ? statColor(afterMain.typeName()) : COL_MUTED, false,
                null, null));
        rows.add(new PreviewRow(PreviewRowType.SPACER, "", COL_WHITE, false, "", COL_WHITE, false, null, null));
        rows.add(new PreviewRow(PreviewRowType.TEXT, RelicText.get("label.sub_stats"), COL_LIGHT_GRAY, true,
                RelicText.get("label.sub_stats"), COL_LIGHT_GRAY, true, null, null));

        // Sub-stats are paired by index. The shorter side gets null snapshots, which
        // drawSubStatRow skips, leaving that cell blank.
        int subRowCount = Math.max(beforeSubs.size(), afterSubs.size());
        if (subRowCount == 0) {
            rows.add(new PreviewRow(PreviewRowType.TEXT, RelicText.get("label.none"), COL_MUTED, false, RelicText.get("label.none"), COL_MUTED, false, null, null));
        } else {
            for (int i = 0; i < subRowCount; i++) {
                ResonanceAscensionPreviewPacket.StatSnapshot before = i < beforeSubs.size() ? beforeSubs.get(i) : null;
                ResonanceAscensionPreviewPacket.StatSnapshot after = i < afterSubs.size() ? afterSubs.get(i) : null;
                // SUBSTAT rows carry the snapshots themselves; their text fields are empty and
                // only the colours are set.
                rows.add(new PreviewRow(PreviewRowType.SUBSTAT,
                        "", before != null ? statColor(before.typeName()) : COL_MUTED, false,
                        "", after != null ? statColor(after.typeName()) : COL_MUTED, false,
                        before, after));
            }
        }

        int lineH = 11;
        // Six fixed rows come first, plus the sub-stat rows, or one "none" row when there are no
        // sub-stats. A 97 px viewport fits 97 / 11 = 8 rows, so four sub-stats give 10 rows and a
        // maxStatScroll of 2.
        int visibleRows = Math.max(1, Math.min(rows.size(), viewportH / lineH));
        maxStatScroll = Math.max(0, rows.size() - visibleRows);
        // Clamped here as well, because the row count can shrink between frames and leave
        // statScroll out of range.
        statScroll = Math.max(0, Math.min(statScroll, maxStatScroll));

        int rowY = contentTop;
        for (int i = 0; i < visibleRows; i++) {
            // statScroll + i stays below rows.size(), because visibleRows is at most the row count
            // and statScroll is at most rows.size() − visibleRows.
            PreviewRow row = rows.get(statScroll + i);
            if (row.type() == PreviewRowType.SUBSTAT) {
                drawSubStatRow(gfx, mc, row.leftStat(), leftX, rowY, colW, alpha);
                drawSubStatRow(gfx, mc, row.rightStat(), rightX, rowY, colW, alpha);
            } else {
                drawColumnRow(gfx, mc, row.leftText(), leftX, rowY, colW, row.leftColor(), row.leftBold(), alpha);
                drawColumnRow(gfx, mc, row.rightText(), rightX, rowY, colW, row.rightColor(), row.rightBold(), alpha);
            }
            rowY += lineH;
        }

        // Track geometry is stored even when no scrollbar is drawn; the click handler then ignores
        // it because maxStatScroll is 0.
        scrollTrackX = x + w - 27;
        scrollTrackY = contentTop;
        scrollTrackW = 6;
        scrollTrackH = viewportBottom - contentTop;
        if (maxStatScroll > 0) {
            drawStatScrollbar(gfx, scrollTrackX, scrollTrackY, scrollTrackW, scrollTrackH, rows.size(), visibleRows, statScroll, alpha);
        } else {
            // Without scrolling the thumb fills the track, which makes setScrollFromMouse reset to
            // 0.
            scrollThumbY = scrollTrackY;
            scrollThumbH = scrollTrackH;
        }

        drawSeparator(gfx, x + 22, noteY - 8, w - 44, alpha);
        drawCentered(gfx, mc, RelicText.get("overlay.ascension.consumes", roman(coreLevel)), x, noteY, w, alphaColor(COL_MUTED, alpha));
        drawCentered(gfx, mc, RelicText.get("overlay.ascension.no_types_deleted"), x, noteY + 11, w, alphaColor(COL_GREEN, alpha));

        // Two 98 × 19 buttons with a 16 px gap, centred together: with w = 376 the total is 212,
        // so Ascend starts at x + 82 and Cancel at x + 196.
        yesBtnW = 98;
        yesBtnH = 19;
        noBtnW = 98;
        noBtnH = 19;
        int totalBtnW = yesBtnW + noBtnW + 16;
        yesBtnX = x + (w - totalBtnW) / 2;
        yesBtnY = y + h - 27;
        noBtnX = yesBtnX + yesBtnW + 16;
        noBtnY = yesBtnY;

        drawButton(gfx, mc, yesBtnX, yesBtnY, yesBtnW, yesBtnH, RelicText.get("button.ascend"), COL_GREEN, alpha);
        drawButton(gfx, mc, noBtnX, noBtnY, noBtnW, noBtnH, RelicText.get("button.cancel_plain"), COL_RED, alpha);
    }

    /**
     * Draws the short result panel. The title uses the animated tier colour on success or red on
     * failure. The last line shows the core-level success text, or the packet's message passed
     * through RelicText.configured, cut to 44 characters.
     */
    private static void renderResult(GuiGraphics gfx, Minecraft mc, int x, int y, int w, float alpha) {
        ItemRarityTier targetTier = tierFromDisplay(targetRarityName);
        int titleColor = resultSuccess ? animatedColor(targetTier, COL_GOLD_BRIGHT) : COL_RED;
        drawCentered(gfx, mc, resultSuccess ? RelicText.get("overlay.ascension.complete") : RelicText.get("overlay.ascension.failed"), x, y + 18, w, alphaColor(titleColor, alpha));
        drawCentered(gfx, mc, itemName, x, y + 40, w, alphaColor(COL_WHITE, alpha));
        drawRarityCentered(gfx, mc, RelicText.rarity(sourceRarityName) + "  >  " + RelicText.rarity(targetRarityName), x, y + 57, w, targetTier, alpha);
        String line = resultSuccess ? RelicText.get("overlay.ascension.success", roman(coreLevel)) : RelicText.configured(resultMessage, resultMessage);
        drawCentered(gfx, mc, trim(line, 44), x, y + 82, w, alphaColor(resultSuccess ? COL_GREEN : COL_RED, alpha));
    }

    /**
     * Layered fills from the outside in: a dark 5 px halo, a 2 px ring in the target tier's
     * animated colour, a 1 px border, the panel, and an inner panel inset by 5 px. Thin accent
     * lines sit near the top and bottom at reduced alpha.
     */
    private static void drawPanel(GuiGraphics gfx, int x, int y, int w, int h, float alpha) {
        int pulse = animatedColor(tierFromDisplay(targetRarityName), COL_GOLD);
        gfx.fill(x - 5, y - 5, x + w + 5, y + h + 5, alphaColor(0xFF05060A, alpha));
        gfx.fill(x - 3, y - 3, x + w + 3, y + h + 3, alphaColor(pulse, alpha));
        gfx.fill(x - 1, y - 1, x + w + 1, y + h + 1, alphaColor(COL_BORDER, alpha));
        gfx.fill(x, y, x + w, y + h, alphaColor(COL_PANEL, alpha));
        gfx.fill(x + 5, y + 5, x + w - 5, y + h - 5, alphaColor(COL_PANEL_INNER, alpha));
        gfx.fill(x + 14, y + 7, x + w - 14, y + 8, alphaColor(pulse, alpha * 0.75f));
        gfx.fill(x + 14, y + h - 8, x + w - 14, y + h - 7, alphaColor(COL_GOLD, alpha * 0.6f));
    }

    private static void drawStatRow(GuiGraphics gfx, Minecraft mc, String label, String before, String after, int leftX, int midX, int rightX, int y, int labelColor, int beforeColor, int afterColor, float alpha) {
        gfx.drawString(mc.font, trim(label, 20), leftX, y, alphaColor(labelColor, alpha), false);
        gfx.drawString(mc.font, before, midX, y, alphaColor(beforeColor, alpha), false);
        gfx.drawString(mc.font, ">", rightX - 18, y, alphaColor(COL_DARK_GRAY, alpha), false);
        gfx.drawString(mc.font, after, rightX, y, alphaColor(afterColor, alpha), false);
    }

    private static void drawCompareRow(GuiGraphics gfx, Minecraft mc, String current, String after, int leftX, int rightX,
            int halfW, int y, int currentColor, int afterColor, float alpha) {
        String leftText = trimToWidth(mc, current, halfW - 8);
        String rightText = trimToWidth(mc, after, halfW - 8);
        gfx.drawString(mc.font, leftText, leftX + 4, y, alphaColor(currentColor, alpha), false);
        gfx.drawString(mc.font, "\u2192", leftX + halfW + 5, y, alphaColor(COL_DARK_GRAY, alpha), false);
        gfx.drawString(mc.font, rightText, rightX + 4, y, alphaColor(afterColor, alpha), false);
    }

    /**
     * Draws nothing for null or empty text, which is how SPACER rows stay blank.
     */
    private static void drawColumnRow(GuiGraphics gfx, Minecraft mc, String text, int x, int y, int width, int color, boolean bold, float alpha) {
        if (text == null || text.isEmpty()) return;
        drawStyled(gfx, mc, trimToWidth(mc, text, width), x, y, alphaColor(color, alpha), bold);
    }

    /**
     * Lays out a sub-stat cell from the right: the five dots are flush with the column's right
     * edge, the signed value sits 8 px left of the dots, and the optional icon and short name fill
     * the rest, trimmed to fit.
     */
    private static void drawSubStatRow(GuiGraphics gfx, Minecraft mc, ResonanceAscensionPreviewPacket.StatSnapshot snapshot, int x, int y, int width, float alpha) {
        if (snapshot == null) return;
        int color = statColor(snapshot.typeName());
        String icon = snapshot.icon() == null ? "" : snapshot.icon();
        String name = RelicText.statShort(snapshot.typeName());
        String value = formatSignedStatValue(snapshot);
        int dotsWidth = mc.font.width(DOT_FILLED.repeat(5));
        int valueWidth = mc.font.width(value);
        // The dot width is measured with five filled glyphs and does not depend on the upgrade
        // count, so every row aligns the same way.
        int dotsX = x + width - dotsWidth;
        int valueX = dotsX - 8 - valueWidth;
        int textStartX = x;
        String label = (icon.isEmpty() ? "" : icon + " ") + name;
        // The label always gets at least 24 px, even if that makes it overlap the value in a
        // narrow column.
        int labelMaxWidth = Math.max(24, valueX - textStartX - 8);
        drawStyled(gfx, mc, trimToWidth(mc, label, labelMaxWidth), textStartX, y, alphaColor(color, alpha), false);
        drawStyled(gfx, mc, value, valueX, y, alphaColor(color, alpha), false);
        drawUpgradeDots(gfx, mc, dotsX, y, snapshot.upgrades(), alpha);
    }

    /**
     * Draws five dots side by side, cyan filled for upgrades and grey hollow for the rest. Each
     * dot is advanced by its own glyph width.
     */
    private static void drawUpgradeDots(GuiGraphics gfx, Minecraft mc, int x, int y, int upgrades, float alpha) {
        int cursor = x;
        // Clamped to 0..5: for example, 7 upgrades show 5 filled dots and −1 shows none.
        int filled = Math.max(0, Math.min(5, upgrades));
        for (int i = 0; i < 5; i++) {
            boolean active = i < filled;
            int color = active ? COL_CYAN : 0xFF50556B;
            String dot = active ? DOT_FILLED : DOT_EMPTY;
            gfx.drawString(mc.font, dot, cursor, y, alphaColor(color, alpha), true);
            cursor += mc.font.width(dot);
        }
    }

    /**
     * Draws the track and a proportional thumb. It also stores the thumb's position and height for
     * the click and drag handlers.
     */
    private static void drawStatScrollbar(GuiGraphics gfx, int x, int y, int width, int height,
            int totalRows, int visibleRows, int scroll, float alpha) {
        int outer = alphaColor(0xFF23283A, alpha);
        int inner = alphaColor(0xFF101421, alpha);
        int thumbOuter = alphaColor(0xFF4C536E, alpha);
        int thumbInner = alphaColor(0xFF2A3147, alpha);
        gfx.fill(x - 1, y, x + width + 1, y + height, outer);
        gfx.fill(x, y + 1, x + width, y + height - 1, inner);

        // The thumb height is proportional to the visible share of the rows, with a minimum of 14
        // px. A 97 px track showing 8 of 10 rows gives 97 × 8 / 10 = 77 px.
        scrollThumbH = Math.max(14, height * visibleRows / Math.max(1, totalRows));
        int travel = Math.max(1, height - scrollThumbH);
        // The thumb's top moves linearly across the free space. With a travel of 97 − 77 = 20 and
        // a scroll of 1 out of 2, it sits round(20 × 0.5) = 10 px down.
        scrollThumbY = y + (int) Math.round(travel * ((double) scroll / Math.max(1, totalRows - visibleRows)));
        gfx.fill(x - 1, scrollThumbY, x + width + 1, scrollThumbY + scrollThumbH, thumbOuter);
        gfx.fill(x, scrollThumbY + 1, x + width, scrollThumbY + scrollThumbH - 1, thumbInner);
    }

    private static void drawSeparator(GuiGraphics gfx, int x, int y, int w, float alpha) {
        gfx.fill(x, y, x + w, y + 1, alphaColor(COL_DARK_GRAY, alpha));
    }

    private static void drawButton(GuiGraphics gfx, Minecraft mc, int x, int y, int w, int h, String label, int color, float alpha) {
        gfx.fill(x, y, x + w, y + h, alphaColor(0xFF080912, alpha));
        gfx.fill(x + 1, y + 1, x + w - 1, y + h - 1, alphaColor(COL_BORDER, alpha));
        gfx.fill(x + 2, y + 2, x + w - 2, y + h - 2, alphaColor(0xFF11131E, alpha));
        drawCentered(gfx, mc, label, x, y + 5, w, alphaColor(color, alpha));
    }

    /**
     * Centres using the font's pixel width and draws with a shadow.
     */
    private static void drawCentered(GuiGraphics gfx, Minecraft mc, String text, int x, int y, int w, int color) {
        gfx.drawString(mc.font, text, x + (w - mc.font.width(text)) / 2, y, color, true);
    }

    private static void drawCenteredStyled(GuiGraphics gfx, Minecraft mc, String text, int x, int y, int w, int color, boolean bold) {
        drawStyled(gfx, mc, text, x + (w - mc.font.width(text)) / 2, y, color, bold);
    }

    /**
     * The colour goes both into the text style (RGB only) and into drawString, which keeps the
     * faded alpha; bold is added only when requested.
     */
    private static void drawStyled(GuiGraphics gfx, Minecraft mc, String text, int x, int y, int color, boolean bold) {
        Style style = Style.EMPTY.withColor(TextColor.fromRgb(color & 0xFFFFFF));
        if (bold) style = style.withBold(true);
        gfx.drawString(mc.font, Component.literal(text).setStyle(style), x, y, color, true);
    }

    private static void drawRarityCentered(GuiGraphics gfx, Minecraft mc, String text, int x, int y, int w, ItemRarityTier tier, float alpha) {
        int textX = x + (w - mc.font.width(text)) / 2;
        drawRarityText(gfx, mc, text, textX, y, tier, alpha);
    }

    /**
     * Chroma tiers get one colour per character, taken from the tier for position i of
     * text.length(), with each glyph placed after the last. Other tiers use their base colour, and
     * an unknown (null) tier is drawn in white.
     */
    private static void drawRarityText(GuiGraphics gfx, Minecraft mc, String text, int x, int y, ItemRarityTier tier, float alpha) {
        if (tier != null && tier.hasChroma()) {
            int cursor = x;
            for (int i = 0; i < text.length(); i++) {
                String ch = String.valueOf(text.charAt(i));
                int color = tier.getChromaColorForChar(i, text.length());
                gfx.drawString(mc.font, ch, cursor, y, alphaColor(color | 0xFF000000, alpha), true);
                cursor += mc.font.width(ch);
            }
        } else {
            int color = tier != null ? tier.getBaseColor() : COL_WHITE;
            gfx.drawString(mc.font, text, x, y, alphaColor(color | 0xFF000000, alpha), true);
        }
    }

    private static ResonanceAscensionPreviewPacket.StatSnapshot findMatchingBefore(ResonanceAscensionPreviewPacket.StatSnapshot after, int fallbackIndex) {
        for (ResonanceAscensionPreviewPacket.StatSnapshot before : beforeStats) {
            if (before.typeName().equals(after.typeName()) && before.main() == after.main()) return before;
        }
        return fallbackIndex < beforeStats.size() ? beforeStats.get(fallbackIndex) : null;
    }

    /**
     * Returns the first entry flagged main. Otherwise it returns the first entry, or null for an
     * empty list.
     */
    private static ResonanceAscensionPreviewPacket.StatSnapshot getMainSnapshot(List<ResonanceAscensionPreviewPacket.StatSnapshot> stats) {
        for (ResonanceAscensionPreviewPacket.StatSnapshot stat : stats) {
            if (stat.main()) return stat;
        }
        return stats.isEmpty() ? null : stats.get(0);
    }

    /**
     * Keeps the non-main entries in their original order.
     */
    private static List<ResonanceAscensionPreviewPacket.StatSnapshot> getSubSnapshots(List<ResonanceAscensionPreviewPacket.StatSnapshot> stats) {
        List<ResonanceAscensionPreviewPacket.StatSnapshot> result = new ArrayList<>();
        for (ResonanceAscensionPreviewPacket.StatSnapshot stat : stats) {
            if (!stat.main()) result.add(stat);
        }
        return result;
    }

    private static String formatStatEntry(ResonanceAscensionPreviewPacket.StatSnapshot snapshot) {
        if (snapshot == null) return "";
        return RelicText.statShort(snapshot.typeName()) + " - " + formatPlainStatValue(snapshot);
    }

    private static String formatMainStatEntry(ResonanceAscensionPreviewPacket.StatSnapshot snapshot) {
        if (snapshot == null) return "";
        return RelicText.statShort(snapshot.typeName()) + " - " + formatPlainStatValue(snapshot);
    }

    /**
     * Signed form for sub-stats. Whole values lose their decimals (12.0 gives "+12") and others
     * keep one (12.5 gives "+12.5"), with a % added for percent stats. Locale.ROOT keeps the dot
     * as the decimal separator.
     */
    private static String formatSignedStatValue(ResonanceAscensionPreviewPacket.StatSnapshot snapshot) {
        if (snapshot == null) return "";
        String name = snapshot.typeName();
        boolean percent = RelicText.isPercentStat(name);
        String suffix = percent ? "%" : "";
        // Exact whole-number check: casting to int and comparing back only matches values with no
        // fraction.
        if (snapshot.value() == (int) snapshot.value()) {
            return String.format(Locale.ROOT, "+%d%s", (int) snapshot.value(), suffix);
        }
        return String.format(Locale.ROOT, "+%.1f%s", snapshot.value(), suffix);
    }

    private static String formatStatValue(ResonanceAscensionPreviewPacket.StatSnapshot snapshot) {
        String name = snapshot.typeName();
        boolean percent = RelicText.isPercentStat(name);
        String suffix = percent ? "%" : "";
        if (snapshot.value() == (int) snapshot.value()) {
            return String.format(Locale.ROOT, "+%d%s", (int) snapshot.value(), suffix);
        }
        return String.format(Locale.ROOT, "+%.1f%s", snapshot.value(), suffix);
    }

    /**
     * Same rules without the sign, used for the main-stat row: 12.0 gives "12" and 7.5 for a
     * percent stat gives "7.5%".
     */
    private static String formatPlainStatValue(ResonanceAscensionPreviewPacket.StatSnapshot snapshot) {
        String name = snapshot.typeName();
        boolean percent = RelicText.isPercentStat(name);
        String suffix = percent ? "%" : "";
        if (snapshot.value() == (int) snapshot.value()) {
            return String.format(Locale.ROOT, "%d%s", (int) snapshot.value(), suffix);
        }
        return String.format(Locale.ROOT, "%.1f%s", snapshot.value(), suffix);
    }

    /**
     * Level cap shown on the target side for each tier.
     */
    private static int getTargetMaxLevel(ItemRarityTier tier) {
        return switch (tier) {
            case COMMON, UNCOMMON -> 4;
            case RARE -> 9;
            case EPIC -> 12;
            case LEGENDARY -> 16;
            case MYTHICAL -> 20;
            case SUPREME -> 24;
        };
    }

    /**
     * Chooses the colour from substrings checked in order, so the first match wins: a name
     * containing both CRIT and DEF gets the CRIT colour. Names with no match are white.
     */
    private static int statColor(String typeName) {
        if (typeName.contains("CRIT")) return 0xFFFF6666;
        if (typeName.contains("ATK")) return 0xFFFF9955;
        if (typeName.contains("DEF")) return 0xFF6699FF;
        if (typeName.contains("HP")) return 0xFF55FF55;
        if (typeName.contains("SPEED")) return 0xFF55FFFF;
        if (typeName.contains("LUCK")) return 0xFFAA55FF;
        if (typeName.contains("DURABILITY")) return 0xFFAAAA55;
        return 0xFFFFFFFF;
    }

    private static ItemRarityTier tierFromDisplay(String name) {
        return ItemRarityTier.fromString(name);
    }

    /**
     * Fade-in rises from 0 to 1 over FADE_IN after startTime, and fade-out falls from 1 to 0 over
     * FADE_OUT after fadeOutStart. Both are clamped to 0..1.
     */
    private static float getAlpha(long now) {
        float alpha = fadingOut ? 1.0f - (float) (now - fadeOutStart) / FADE_OUT : (float) (now - startTime) / FADE_IN;
        return Math.max(0.0f, Math.min(1.0f, alpha));
    }

    /**
     * The tier's own animated border colour comes first. Chroma tiers otherwise pulse towards
     * white, and plain tiers use their opaque base colour; an unknown (null) tier uses the
     * fallback.
     */
    private static int animatedColor(ItemRarityTier tier, int fallback) {
        if (tier == null) return fallback;
        if (tier.hasAnimatedBorder()) return tier.getAnimatedBorderColor();
        if (tier.hasChroma()) {
            long t = System.currentTimeMillis() % 2200L;
            // A sine wave mapped to 0..1 over a 2200 ms period, so the share of white swings
            // between 16% and 38%.
            float wave = (float) ((Math.sin((t / 2200.0) * Math.PI * 2.0) + 1.0) * 0.5);
            return blend(tier.getBaseColor(), 0xFFFFFFFF, 0.16f + wave * 0.22f) | 0xFF000000;
        }
        return tier.getBaseColor() | 0xFF000000;
    }

    /**
     * Linear blend of each RGB channel, with results cut off by the int cast and no alpha byte.
     * For example, blend(0xFF0000, 0xFFFFFF, 0.5f) gives 0xFF7F7F.
     */
    private static int blend(int base, int target, float amount) {
        int r = (int) (((base >> 16) & 0xFF) * (1 - amount) + ((target >> 16) & 0xFF) * amount);
        int g = (int) (((base >> 8) & 0xFF) * (1 - amount) + ((target >> 8) & 0xFF) * amount);
        int b = (int) ((base & 0xFF) * (1 - amount) + (target & 0xFF) * amount);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Multiplies the colour's existing alpha by the fade alpha and keeps its RGB: 0xF0 (240) at
     * alpha 0.5 becomes 120.
     */
    private static int alphaColor(int argb, float alpha) {
        int a = Math.max(0, Math.min(255, (int) (((argb >>> 24) & 0xFF) * alpha)));
        return (a << 24) | (argb & 0x00FFFFFF);
    }

    /**
     * Both edges count as inside, so a box w wide covers w + 1 pixel positions.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }

    /**
     * Converts a thumb-top position into a row index. It uses the thumb height from the last drawn
     * frame, so it relies on a frame having been rendered first.
     */
    private static void setScrollFromMouse(double mouseY) {
        if (maxStatScroll <= 0 || scrollTrackH <= scrollThumbH) {
            statScroll = 0;
            return;
        }
        double minThumbY = scrollTrackY;
        // The thumb top can travel from the track top down to the track height minus the thumb
        // height; the mouse position is clamped into that range.
        double maxThumbY = scrollTrackY + scrollTrackH - scrollThumbH;
        double clamped = Math.max(minThumbY, Math.min(mouseY, maxThumbY));
        double ratio = (clamped - minThumbY) / Math.max(1.0, maxThumbY - minThumbY);
        // For example, a 20 px travel with maxStatScroll 2 and the thumb 14 px down gives
        // round(0.7 × 2) = 1.
        statScroll = (int) Math.round(ratio * maxStatScroll);
    }

    /**
     * Argument order differs: callers pass volume then pitch, and they are handed to forUI as
     * pitch then volume.
     */
    private static void playSound(SoundEvent sound, float volume, float pitch) {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, volume));
    }

    /**
     * Cuts by character count so the result, including "..", is exactly maxChars long:
     * "abcdefghij" with 5 becomes "abc..".
     */
    private static String trim(String value, int maxChars) {
        if (value.length() <= maxChars) return value;
        return value.substring(0, Math.max(0, maxChars - 2)) + "..";
    }

    /**
     * Removes one character at a time until the text plus ".." fits the pixel width. It always
     * keeps at least one character, so a very narrow limit can still be exceeded.
     */
    private static String trimToWidth(Minecraft mc, String value, int maxPixels) {
        if (mc.font.width(value) <= maxPixels) return value;
        String result = value;
        while (result.length() > 1 && mc.font.width(result + "..") > maxPixels) {
            result = result.substring(0, result.length() - 1);
        }
        return result + "..";
    }

    /**
     * Only 1 through 6 have numerals; any other core level shows "?".
     */
    private static String roman(int value) {
        return switch (value) {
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
