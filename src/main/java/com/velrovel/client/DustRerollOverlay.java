/*
 * Runs a client-side modal overlay that lets the player confirm a dust reroll of an item's sub
 * stats, watch the new values roll in, and then keep either the new or the previous set. Server
 * packets drive it: showConfirmation enters CONFIRM, a YES click sends a confirm packet and waits,
 * showRerollResult starts ANIMATE, updateAnimation moves on to COMPARE, and a keep choice sends a
 * choice packet and fades out. All state lives in static fields shared by the static entry points
 * and the instance event handlers. Each frame's render stores the button and checkbox hit areas,
 * and the click handlers then test clicks against them. While the overlay is active or fading, the
 * handlers cancel screen drawing, mouse clicks and key presses.
 */
package com.velrovel.client;

import com.velrovel.network.DustRerollChoicePacket;
import com.velrovel.network.DustRerollConfirmPacket;
import com.velrovel.network.DustRerollPreviewPacket;
import com.velrovel.network.DustRerollResultPacket;
import com.velrovel.network.MilestoneUpgradePacket;
import com.velrovel.util.RelicText;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Client-side overlay for dust reroll of milestone items.
 *
 * Phases: CONFIRM -> (server rolls) -> ANIMATE -> COMPARE
 *
 * ANIMATE phase: staggered value cycling.
 * Each sub stat value randomly cycles until locked in one by one.
 * 100ms tick, staggered lock timing, pitched sounds per stat.
 *
 * Priority HIGHEST on ScreenEvent.MouseButtonPressed — completely captures all clicks.
 */
@OnlyIn(Dist.CLIENT)
public class DustRerollOverlay {

    /**
     * INACTIVE means nothing is drawn; WAITING covers the gap between sending the confirm packet
     * and receiving the result packet.
     */
    private enum Phase {
        INACTIVE, CONFIRM, WAITING, ANIMATE, COMPARE
    }

    // ========== REROLL STATE ==========

    private static Phase currentPhase = Phase.INACTIVE;

    // Confirmation data
    private static String itemName = "";
    /**
     * Packed RGB of the item's rarity; drawStringAlpha replaces the top byte with the fade alpha,
     * so any alpha bits here are ignored.
     */
    private static int rarityColor = 0xFFFFFF;
    private static String mainStatName = "";
    private static String mainStatIcon = "";
    private static double mainStatValue = 0;
    private static int level = 0;
    private static int maxLevel = 0;
    private static int rerollCount = 0;
    /**
     * Sub stats shown in CONFIRM; pitySelected and the checkbox rows are indexed in parallel with
     * this list.
     */
    private static List<MilestoneUpgradePacket.SubStatSnapshot> currentSubStats = new ArrayList<>();

    // Pity state
    private static boolean pityPending = false;
    private static int pityBonusAmount = 0;
    /**
     * One flag per entry of currentSubStats; null outside a pity confirmation, so every reader
     * checks it for null first.
     */
    private static boolean[] pitySelected;
    private static int pitySelectedCount = 0;

    // Reroll result data
    private static List<MilestoneUpgradePacket.SubStatSnapshot> oldSubStats = new ArrayList<>();
    /**
     * Indexes line up with oldSubStats: slot i of both lists is compared for colouring and for the
     * starting animation value.
     */
    private static List<MilestoneUpgradePacket.SubStatSnapshot> newSubStats = new ArrayList<>();
    private static int newRerollCount = 0;
    private static boolean pityTriggered = false;

    // Animation timing
    private static long phaseStartTime = 0;
    /**
     * With 3 stats, the locks land at 1200, 1600 and 2000 ms, and COMPARE begins at 1200 + 400 * 3
     * + 300 = 2700 ms.
     */
    private static final long CYCLE_BASE_DURATION = 1200L; // base ms for first stat to lock
    private static final long CYCLE_STAGGER = 400L;        // ms between subsequent stat locks
    private static final long CYCLE_TICK_INTERVAL = 100L;  // ms between random value updates
    private static final long SETTLE_PAUSE = 300L;         // ms pause after all locked before COMPARE

    // Animation state
    private static double[] animDisplayValues;  // current cycling display value per stat
    /**
     * Parallel to animDisplayValues and newSubStats; a locked slot shows its final value and is
     * never re-randomised.
     */
    private static boolean[] animLocked;        // whether each stat is locked to its final value
    private static long lastCycleTick = 0;
    private static int lastLockedCount = 0;
    private static boolean allLocked = false;
    /**
     * Shared by all stats; only the cycling display values use it, so it has no effect on the
     * server's result.
     */
    private static final java.util.Random animRandom = new java.util.Random();

    // Opening sound tracking
    private static boolean playedOpenSound = false;
    // Pitches for each stat lock sound, rising with each stat
    private static final float[] LOCK_PITCHES = {0.8f, 1.0f, 1.2f, 1.4f, 1.6f, 1.8f};

    // Fade-out
    private static boolean fadingOut = false;
    /**
     * Start of the fade-out in epoch milliseconds; renderOverlay measures the fade against it and
     * clears all state once FADE_OUT_DURATION has passed.
     */
    private static long fadeOutStart = 0;
    private static final long FADE_OUT_DURATION = 250L;

    // Button hit areas (recomputed each frame)
    private static int yesBtnX, yesBtnY, yesBtnW, yesBtnH;
    /**
     * Filled in by the render methods from the layout just drawn and zeroed by clearState; before
     * the first frame of a panel they describe a 0x0 box at the origin.
     */
    private static int noBtnX, noBtnY, noBtnW, noBtnH;
    private static int keepNewBtnX, keepNewBtnY, keepNewBtnW, keepNewBtnH;
    private static int keepOldBtnX, keepOldBtnY, keepOldBtnW, keepOldBtnH;
    /**
     * Only the left edge and the first row's top are stored; the click handler derives each row's
     * top as pityCheckboxBaseY + i * 14.
     */
    private static int pityCheckboxX, pityCheckboxBaseY;

    // Colors
    private static final int COL_BG = 0xF0101018;
    private static final int COL_BORDER = 0xFF2A2A3A;
    private static final int COL_WHITE = 0xFFFFFFFF;
    private static final int COL_LIGHT_GRAY = 0xFFBBBBBB;
    private static final int COL_DARK_GRAY = 0xFF555555;
    private static final int COL_GREEN = 0xFF55FF55;
    private static final int COL_RED = 0xFFFF5555;
    private static final int COL_GOLD = 0xFFC8A854;
    private static final int COL_GOLD_BRIGHT = 0xFFFFD700;
    private static final int COL_CYAN = 0xFF55FFFF;
    private static final int COL_SUPREME_RED = 0xFFFF0000;
    private static final int COL_SUPREME_DIM = 0xFF881122;
    private static final int COL_PITY_GOLD = 0xFFFFDD33;
    private static final int COL_SEPARATOR = 0xFF333344;
    private static final int COL_UPGRADE_BLUE = 0xFF55AAFF;

    // Button colors
    private static final int COL_BTN_YES = 0xFF225522;
    /**
     * drawButton keeps only the RGB of these colours and sets its own alpha of 221 scaled by the
     * fade.
     */
    private static final int COL_BTN_YES_HL = 0xFF337733;
    private static final int COL_BTN_NO = 0xFF552222;
    private static final int COL_BTN_NO_HL = 0xFF773333;
    private static final int COL_BTN_BORDER = 0xFF444455;

    // ========== PUBLIC API ==========

    public static void showConfirmation(DustRerollPreviewPacket pkt) {
        // Wipes any earlier result, animation or fade state first, so a new confirmation never
        // shows leftovers from a previous reroll.
        clearState();
        currentPhase = Phase.CONFIRM;
        itemName = pkt.getItemName();
        rarityColor = pkt.getRarityColor();
        mainStatName = pkt.getMainStatName();
        mainStatIcon = pkt.getMainStatIcon();
        mainStatValue = pkt.getMainStatValue();
        level = pkt.getLevel();
        maxLevel = pkt.getMaxLevel();
        rerollCount = pkt.getCurrentRerollCount();
        currentSubStats = new ArrayList<>(pkt.getSubStats());
        pityPending = pkt.isPityPending();
        pityBonusAmount = pkt.getPityBonusAmount();
        // A fresh array with no selection, sized to the incoming sub stats so checkbox indexes
        // match the rows drawn.
        pitySelected = new boolean[currentSubStats.size()];
        pitySelectedCount = 0;
        // Fade-in and slide-in are both measured from this timestamp.
        phaseStartTime = System.currentTimeMillis();
        playedOpenSound = false;
    }

    /**
     * Does not call clearState, so the pity and current-stat fields from the confirmation stay
     * set; the loop seeds each cycling slot with the old value at the same index, or 0 if the old
     * list is shorter.
     */
    public static void showRerollResult(DustRerollResultPacket pkt) {
        oldSubStats = new ArrayList<>(pkt.getOldSubStats());
        newSubStats = new ArrayList<>(pkt.getNewSubStats());
        newRerollCount = pkt.getNewRerollCount();
        pityTriggered = pkt.isPityTriggered();
        itemName = pkt.getItemName();
        rarityColor = pkt.getRarityColor();
        mainStatName = pkt.getMainStatName();
        mainStatIcon = pkt.getMainStatIcon();
        mainStatValue = pkt.getMainStatValue();
        level = pkt.getLevel();
        maxLevel = pkt.getMaxLevel();

        // Initialize animation
        int statCount = newSubStats.size();
        animDisplayValues = new double[statCount];
        animLocked = new boolean[statCount];
        lastLockedCount = 0;
        allLocked = false;
        for (int i = 0; i < statCount; i++) {
            animDisplayValues[i] = oldSubStats.size() > i ? oldSubStats.get(i).value : 0;
            animLocked[i] = false;
        }

        currentPhase = Phase.ANIMATE;
        // Resetting the phase clock makes updateAnimation's lock times relative to the moment the
        // result arrived.
        phaseStartTime = System.currentTimeMillis();
        // Seeding the tick clock here stops the first frame from rolling random values
        // immediately.
        lastCycleTick = System.currentTimeMillis();
    }

    /**
     * Clears all state unconditionally; a non-empty message is treated as a translation key and
     * shown in red in the action bar, and is only shown if a player exists.
     */
    public static void cancel(String errorMessage) {
        clearState();
        if (errorMessage != null && !errorMessage.isEmpty()) {
            var mc = Minecraft.getInstance();
            if (mc.player != null) {
                mc.player.displayClientMessage(Component.translatable(errorMessage).withStyle(ChatFormatting.RED), true);
            }
        }
    }

    /**
     * Excludes the fade-out, which is why the event handlers test fadingOut separately.
     */
    public static boolean isActive() {
        return currentPhase != Phase.INACTIVE;
    }

    // ========== EVENT HANDLERS ==========

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onDrawScreen(ScreenEvent.Render.Pre event) {
        // Runs at HIGHEST priority while an in-game screen is open; cancelling the pre-render
        // stops that screen from drawing, and the overlay draws in its place.
        if (!isActive() && !fadingOut) return;
        event.setCanceled(true);
        renderOverlay(event.getGuiGraphics());
    }

    /**
     * Covers the case with no screen open; the early return at 205 prevents drawing twice when
     * onDrawScreen has already drawn this frame.
     */
    @SubscribeEvent
    public void onRenderOverlay(RenderGuiEvent.Post event) {
        if (Minecraft.getInstance().screen != null) return;
        if (!isActive() && !fadingOut) return;
        renderOverlay(event.getGuiGraphics());
    }

    /**
     * Consumes every click while the overlay is up, so nothing reaches the screen underneath.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onMouseClick(ScreenEvent.MouseButtonPressed.Pre event) {
        if (!isActive() && !fadingOut) return;
        event.setCanceled(true);
        // Clicks during the fade-out are swallowed but ignored, so a choice cannot be sent twice.
        if (fadingOut) return;

        double mx = event.getMouseX(), my = event.getMouseY();
        // WAITING and ANIMATE have no branch here, so clicks in those phases do nothing at all.
        if (currentPhase == Phase.CONFIRM) handleConfirmClick(mx, my);
        else if (currentPhase == Phase.COMPARE) handleCompareClick(mx, my);
    }

    /**
     * Cancels every key press on a screen while the overlay is active or fading.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onKeyPressed(ScreenEvent.KeyPressed.Pre event) {
        if (!isActive() && !fadingOut) return;
        event.setCanceled(true);
    }

    // ========== CLICK HANDLERS ==========

    private void handleConfirmClick(double mx, double my) {
        // Tests checkboxes first, then YES, then NO, against the hit areas stored by the last
        // renderConfirmPanel frame.
        var mc = Minecraft.getInstance();

        // Pity checkboxes
        if (pityPending && pitySelected != null) {
            for (int i = 0; i < currentSubStats.size(); i++) {
                // Row spacing 14 must match lineH in renderConfirmPanel and the checkbox size 10
                // must match cbSize there, or hit-testing drifts off the drawn boxes.
                int cbX = pityCheckboxX, cbY = pityCheckboxBaseY + i * 14, cbSize = 10;
                if (mx >= cbX && mx <= cbX + cbSize && my >= cbY && my <= cbY + cbSize) {
                    // Deselecting is always allowed; selecting is refused once two are chosen,
                    // although the click sound still plays.
                    if (pitySelected[i]) { pitySelected[i] = false; pitySelectedCount--; }
                    else if (pitySelectedCount < 2) { pitySelected[i] = true; pitySelectedCount++; }
                    mc.getSoundManager().play(SimpleSoundInstance.forUI(
                            net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK, 1.0f));
                    // Returning here stops a checkbox click from also counting as a button press.
                    return;
                }
            }
        }

        // YES button
        if (mx >= yesBtnX && mx <= yesBtnX + yesBtnW && my >= yesBtnY && my <= yesBtnY + yesBtnH) {
            // Mirrors yesEnabled in renderConfirmPanel: a pity reroll needs exactly two
            // selections, otherwise a low bass note plays and nothing is sent.
            if (pityPending && pitySelectedCount != 2) {
                mc.getSoundManager().play(SimpleSoundInstance.forUI(
                        net.minecraft.sounds.SoundEvents.NOTE_BLOCK_BASS.value(), 0.5f, 0.5f));
                return;
            }
            mc.getSoundManager().play(SimpleSoundInstance.forUI(
                    net.minecraft.sounds.SoundEvents.PLAYER_LEVELUP, 1.2f, 0.7f));

            // Moving to WAITING before sending makes further clicks inert until showRerollResult
            // or cancel arrives.
            currentPhase = Phase.WAITING;
            phaseStartTime = System.currentTimeMillis();

            // Collects the first two selected indexes in ascending order, e.g. selections on rows
            // 1 and 3 give sel1 = 1 and sel2 = 3; without pity both stay -1.
            int sel1 = -1, sel2 = -1;
            if (pityPending && pitySelected != null) {
                for (int i = 0; i < pitySelected.length; i++) {
                    if (pitySelected[i]) { if (sel1 == -1) sel1 = i; else sel2 = i; }
                }
            }
            ClientPacketDistributor.sendToServer(new DustRerollConfirmPacket(true, sel1, sel2));
            return;
        }

        // NO button
        if (mx >= noBtnX && mx <= noBtnX + noBtnW && my >= noBtnY && my <= noBtnY + noBtnH) {
            mc.getSoundManager().play(SimpleSoundInstance.forUI(
                    net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK, 1.0f));
            // Declining tells the server first and then clears locally, with no fade-out.
            ClientPacketDistributor.sendToServer(new DustRerollConfirmPacket(false));
            clearState();
        }
    }

    /**
     * Tests the two compare buttons against the hit areas stored by the last renderComparePanel
     * frame.
     */
    private void handleCompareClick(double mx, double my) {
        var mc = Minecraft.getInstance();

        if (mx >= keepNewBtnX && mx <= keepNewBtnX + keepNewBtnW && my >= keepNewBtnY && my <= keepNewBtnY + keepNewBtnH) {
            mc.getSoundManager().play(SimpleSoundInstance.forUI(
                    net.minecraft.sounds.SoundEvents.PLAYER_LEVELUP, 1.4f, 0.9f));
            ClientPacketDistributor.sendToServer(new DustRerollChoicePacket(true));
            // The phase stays COMPARE, so the fade-out redraws the comparison panel with shrinking
            // alpha until renderOverlay clears the state.
            startFadeOut();
            return;
        }

        if (mx >= keepOldBtnX && mx <= keepOldBtnX + keepOldBtnW && my >= keepOldBtnY && my <= keepOldBtnY + keepOldBtnH) {
            mc.getSoundManager().play(SimpleSoundInstance.forUI(
                    net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK, 0.8f));
            ClientPacketDistributor.sendToServer(new DustRerollChoicePacket(false));
            startFadeOut();
        }
    }

    // ========== RENDERING ==========

    private void renderOverlay(GuiGraphics gfx) {
        var mc = Minecraft.getInstance();
        int screenW = mc.getWindow().getGuiScaledWidth();
        int screenH = mc.getWindow().getGuiScaledHeight();

        // The fade-out takes priority over phase logic, so no animation or sound updates run while
        // it plays.
        if (fadingOut) {
            long fadeElapsed = System.currentTimeMillis() - fadeOutStart;
            // State is cleared lazily on the first frame after the fade ends, so a fade only
            // finishes while frames are being drawn.
            if (fadeElapsed > FADE_OUT_DURATION) { clearState(); return; }
            // Linear fade: 125 ms into the 250 ms fade gives alpha 0.5.
            float alpha = 1.0f - (float) fadeElapsed / FADE_OUT_DURATION;
            renderPanel(gfx, mc, screenW, screenH, alpha);
            return;
        }

        if (!isActive()) return;
        // Alpha ramps from 0 to 1 over 300 ms after each phase change (150 ms gives 0.5), so every
        // new phase fades in again.
        long elapsed = System.currentTimeMillis() - phaseStartTime;

        // Fade-in alpha
        float alpha = Math.min(1.0f, elapsed / 300f);

        // Opening sound — reroll chamber opens
        if (!playedOpenSound && elapsed >= 50) {
            // Set before the sound plays so it fires once per phase start rather than every frame.
            playedOpenSound = true;
            mc.getSoundManager().play(SimpleSoundInstance.forUI(
                    net.minecraft.sounds.SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.2f, 0.6f));
        }

        // Update animation
        if (currentPhase == Phase.ANIMATE) {
            // The animation advances once per rendered frame, so its timing depends only on the
            // wall clock, not on frame rate.
            updateAnimation();
        }

        renderPanel(gfx, mc, screenW, screenH, alpha);
    }

    /**
     * Draws the full-screen dim, then delegates to the panel for the current phase; the dim
     * reaches 230 of 255 alpha at full fade.
     */
    private void renderPanel(GuiGraphics gfx, Minecraft mc, int screenW, int screenH, float alpha) {
        int bgAlpha = ((int) (240 * alpha)) << 24;
        int borderAlpha = ((int) (255 * alpha)) << 24;
        int textAlpha = (int) (255 * alpha);

        // Full screen dim
        gfx.fill(0, 0, screenW, screenH, 0x000000 | ((int) (230 * alpha)) << 24);

        switch (currentPhase) {
            case CONFIRM -> renderConfirmPanel(gfx, mc, screenW, screenH, alpha, textAlpha, bgAlpha, borderAlpha);
            case WAITING -> renderWaitingPanel(gfx, mc, screenW, screenH, alpha, textAlpha, bgAlpha, borderAlpha);
            case ANIMATE -> renderAnimatePanel(gfx, mc, screenW, screenH, alpha, textAlpha, bgAlpha, borderAlpha);
            case COMPARE -> renderComparePanel(gfx, mc, screenW, screenH, alpha, textAlpha, bgAlpha, borderAlpha);
        }
    }

    // ========== CONFIRM PANEL ==========

    private void renderConfirmPanel(GuiGraphics gfx, Minecraft mc, int screenW, int screenH,
                                     float alpha, int textAlpha, int bgAlpha, int borderAlpha) {
        // Height is computed before drawing, so any added row must also be added to panelH or it
        // overflows the panel.
        int lineH = 14;
        int panelW = 290;
        int statCount = currentSubStats.size();

        // Pity detail text is wrapped up front so its height is known
        String pityDetailText = RelicText.get("overlay.reroll.pity_detail", pityBonusAmount);
        // Wrapped to panelW - 32, leaving 16 px of margin on each side to match the panelX + 16
        // text inset.
        List<String> pityDetailLines = pityPending ? wrapTextToWidth(mc, pityDetailText, panelW - 32) : new ArrayList<>();

        // Calculate height
        int extraPityHeight = pityPending ? lineH * (2 + pityDetailLines.size()) + 8 : 0;
        // For example, 4 stats with a pity detail of 2 lines give extra 14 * (2 + 2) + 8 = 64 and
        // panelH = 130 + 56 + 64 = 250.
        int panelH = 130 + statCount * lineH + extraPityHeight;
        int panelX = (screenW - panelW) / 2;
        // The panel is centred and then lifted 10 px above the true middle of the screen.
        int panelY = (screenH - panelH) / 2 - 10;

        // Slide-in animation
        long elapsed = System.currentTimeMillis() - phaseStartTime;
        // Ease-out slide over 300 ms: at 150 ms progress 0.5 eases to 0.75, so the panel sits
        // (int)(20 * 0.25) = 5 px below its final spot.
        if (elapsed < 300) {
            float progress = (float) elapsed / 300f;
            float eased = 1f - (1f - progress) * (1f - progress);
            panelY += (int) (20f * (1f - eased));
        }

        drawPanelBackground(gfx, panelX, panelY, panelW, panelH, alpha);
        // y is the running text baseline; each block advances it by lineH plus its own spacing.
        int y = panelY + 8;

        // Title
        String title = RelicText.get("overlay.reroll.title");
        int titleW = mc.font.width(title);
        drawStringAlpha(gfx, mc, title, panelX + (panelW - titleW) / 2, y, COL_SUPREME_RED, textAlpha);
        y += lineH + 2;

        // Subtitle
        String subtitle = RelicText.get("overlay.reroll.subtitle");
        int subW = mc.font.width(subtitle);
        drawStringAlpha(gfx, mc, subtitle, panelX + (panelW - subW) / 2, y, COL_GOLD_BRIGHT, textAlpha);
        y += lineH + 4;

        drawSeparator(gfx, panelX + 10, y, panelW - 20, alpha);
        y += 6;

        // Item name + level
        String itemLine = rerollCount > 0
                ? RelicText.get("overlay.item_level_reroll", itemName, level, maxLevel, rerollCount)
                : RelicText.get("overlay.item_level", itemName, level, maxLevel);
        int itemW = mc.font.width(itemLine);
        drawStringAlpha(gfx, mc, itemLine, panelX + (panelW - itemW) / 2, y, rarityColor, textAlpha);
        y += lineH + 2;

        // Main stat (unchanged)
        String mainLine = mainStatIcon + " " + RelicText.statShort(mainStatName) + "  " +
                formatValue(mainStatValue, mainStatName) + "  \u00a78" + RelicText.get("label.unchanged");
        // The main stat is only displayed; the section-sign code in the string switches the
        // trailing label to its own colour.
        drawStringAlpha(gfx, mc, mainLine, panelX + 16, y, 0xC8A854, textAlpha);
        y += lineH + 2;

        drawSeparator(gfx, panelX + 10, y, panelW - 20, alpha);
        y += 4;

        // Pity bonus
        if (pityPending) {
            String pityLabel = RelicText.get("overlay.reroll.pity_select");
            drawStringAlpha(gfx, mc, pityLabel, panelX + 16, y, COL_PITY_GOLD, textAlpha);
            y += lineH;
            for (String line : pityDetailLines) {
                drawStringAlpha(gfx, mc, line, panelX + 16, y, 0xBBBBBB, textAlpha);
                y += lineH;
            }
        } else {
            String subLabel = RelicText.get("overlay.reroll.current_sub_stats");
            // textAlpha * 3 / 4 dims this label to three quarters of the current fade alpha.
            drawStringAlpha(gfx, mc, subLabel, panelX + 16, y, 0xBBBBBB, textAlpha * 3 / 4);
            y += lineH;
        }

        // Recorded every frame so handleConfirmClick hit-tests the rows exactly where they were
        // last drawn.
        pityCheckboxX = panelX + 16;
        pityCheckboxBaseY = y;

        // Converts the raw window-pixel cursor position into GUI-scaled units, the same space as
        // the stored hit areas.
        double mx = mc.mouseHandler.xpos() * mc.getWindow().getGuiScaledWidth() / mc.getWindow().getScreenWidth();
        double my = mc.mouseHandler.ypos() * mc.getWindow().getGuiScaledHeight() / mc.getWindow().getScreenHeight();

        // Sub stats with checkboxes
        for (int i = 0; i < currentSubStats.size(); i++) {
            var sub = currentSubStats.get(i);
            String upgrades = sub.upgrades > 0 ? " (+" + sub.upgrades + ")" : "";

            int xOff = 16;
            // With pity, each row gets a 10 px checkbox and the text shifts to xOff 30 to clear
            // it.
            if (pityPending && pitySelected != null) {
                int cbX = pityCheckboxX, cbY = y, cbSize = 10;
                boolean hover = mx >= cbX && mx <= cbX + cbSize && my >= cbY && my <= cbY + cbSize;
                boolean selected = pitySelected[i];
                int cbBg = selected ? (0x225522 | ((int) (204 * alpha)) << 24) : (0x222233 | ((int) (204 * alpha)) << 24);
                int cbBorder = hover ? (0xFFD700 | ((int) (255 * alpha)) << 24) : (0x444455 | ((int) (255 * alpha)) << 24);
                // The 1 px outer fill acts as the border and turns gold on hover.
                gfx.fill(cbX - 1, cbY - 1, cbX + cbSize + 1, cbY + cbSize + 1, cbBorder);
                gfx.fill(cbX, cbY, cbX + cbSize, cbY + cbSize, cbBg);
                if (selected) drawStringAlpha(gfx, mc, "\u2714", cbX + 1, cbY + 1, 0x55FF55, textAlpha);
                xOff = 30;
            }

            String line = "   " + sub.icon + " " + RelicText.statShort(sub.typeName) + "  " + formatValue(sub.value, sub.typeName);
            // Selected rows are tinted pity gold so the two chosen stats stand out.
            int lineColor = (pityPending && pitySelected != null && pitySelected[i]) ? COL_PITY_GOLD : 0x55FFFF;
            drawStringAlpha(gfx, mc, line, panelX + xOff, y, lineColor, textAlpha);
            if (!upgrades.isEmpty()) {
                int lineW = mc.font.width(line);
                drawStringAlpha(gfx, mc, upgrades, panelX + xOff + lineW, y, 0x55AAFF, textAlpha);
            }
            y += lineH;
        }

        if (pityPending) {
            y += 2;
            // Shows the count against the required 2, green only when exactly two are chosen.
            String selText = RelicText.get("overlay.reroll.selected", pitySelectedCount, 2);
            int selColor = pitySelectedCount == 2 ? 0x55FF55 : 0xFF5555;
            drawStringAlpha(gfx, mc, selText, panelX + 16, y, selColor, textAlpha);
            y += lineH;
        }

        y += 6;
        drawSeparator(gfx, panelX + 10, y, panelW - 20, alpha);
        y += 8;

        // Warning
        String warning = RelicText.get("overlay.reroll.warning");
        int warnW = mc.font.width(warning);
        drawStringAlpha(gfx, mc, warning, panelX + (panelW - warnW) / 2, y, 0xFFAA00, textAlpha * 3 / 4);
        y += lineH + 6;

        // Buttons
        int btnW = 80, btnH = 18, btnGap = 20;
        int totalBtnW = btnW * 2 + btnGap;
        int btnStartX = panelX + (panelW - totalBtnW) / 2;

        // Stores the YES and NO hit areas for the next click; the buttons sit centred with a 20 px
        // gap.
        yesBtnX = btnStartX; yesBtnY = y; yesBtnW = btnW; yesBtnH = btnH;
        noBtnX = btnStartX + btnW + btnGap; noBtnY = y; noBtnW = btnW; noBtnH = btnH;

        boolean yesHover = mx >= yesBtnX && mx <= yesBtnX + yesBtnW && my >= yesBtnY && my <= yesBtnY + yesBtnH;
        boolean noHover = mx >= noBtnX && mx <= noBtnX + noBtnW && my >= noBtnY && my <= noBtnY + noBtnH;

        // Greys out YES under the same rule handleConfirmClick enforces.
        boolean yesEnabled = !pityPending || pitySelectedCount == 2;
        int yesBg = yesEnabled ? (yesHover ? COL_BTN_YES_HL : COL_BTN_YES) : 0xFF333333;
        int yesTextColor = yesEnabled ? 0x55FF55 : 0x555555;

        drawButton(gfx, mc, yesBtnX, yesBtnY, yesBtnW, yesBtnH, RelicText.get("button.yes_plain"), yesBg, yesTextColor, alpha, textAlpha);
        drawButton(gfx, mc, noBtnX, noBtnY, noBtnW, noBtnH, RelicText.get("button.no_plain"), noHover ? COL_BTN_NO_HL : COL_BTN_NO, 0xFF5555, alpha, textAlpha);
    }

    // ========== WAITING PANEL ==========

    private void renderWaitingPanel(GuiGraphics gfx, Minecraft mc, int screenW, int screenH,
                                     float alpha, int textAlpha, int bgAlpha, int borderAlpha) {
        // Fixed 200x60 panel, truly centred with no upward shift or slide-in.
        int panelW = 200, panelH = 60;
        int panelX = (screenW - panelW) / 2, panelY = (screenH - panelH) / 2;

        drawPanelBackground(gfx, panelX, panelY, panelW, panelH, alpha);

        long elapsed = System.currentTimeMillis() - phaseStartTime;
        // Cycles 0 to 3 dots every 400 ms; at 1300 ms it shows 1300 / 400 % 4 = 3 dots.
        int dots = (int) ((elapsed / 400) % 4);
        StringBuilder dotBuilder = new StringBuilder();
        for (int d = 0; d < dots; d++) dotBuilder.append('.');
        String dotStr = dotBuilder.toString();
        String text = RelicText.get("overlay.reroll.rerolling") + dotStr;
        int tw = mc.font.width(text);
        drawStringAlpha(gfx, mc, text, panelX + (panelW - tw) / 2, panelY + 20, 0xFFD700, textAlpha);

        // If no result arrives within 10 s, it sends a choice packet with false and closes without
        // a fade.
        if (elapsed > 10000) {
            ClientPacketDistributor.sendToServer(new DustRerollChoicePacket(false));
            clearState();
        }
    }

    // ========== ANIMATION LOGIC ==========

    /**
     * Update staggered value cycling animation.
     * Each stat randomly cycles its display value until locked in sequence.
     */
    private void updateAnimation() {
        // With no stats to animate, it jumps straight to COMPARE.
        if (newSubStats.isEmpty() || animDisplayValues == null) {
            currentPhase = Phase.COMPARE;
            phaseStartTime = System.currentTimeMillis();
            return;
        }

        long elapsed = System.currentTimeMillis() - phaseStartTime;
        var mc = Minecraft.getInstance();
        int statCount = newSubStats.size();

        // Determine which stats should be locked at this point in time
        int lockedCount = 0;
        for (int i = 0; i < statCount; i++) {
            // Stat i locks at 1200 + 400 * i ms, so stat 0 locks at 1200 ms and stat 2 at 2000 ms.
            long lockTime = CYCLE_BASE_DURATION + CYCLE_STAGGER * i;
            if (elapsed >= lockTime) {
                // The lock flag makes the final value, the sound and the increment happen once;
                // later frames only count the stat as locked.
                if (!animLocked[i]) {
                    // Just locked this stat
                    animLocked[i] = true;
                    animDisplayValues[i] = newSubStats.get(i).value;
                    // Lock-in sound — pitch increases with each stat
                    int pitchIdx = Math.min(i, LOCK_PITCHES.length - 1);
                    mc.getSoundManager().play(SimpleSoundInstance.forUI(
                            net.minecraft.sounds.SoundEvents.EXPERIENCE_ORB_PICKUP,
                            LOCK_PITCHES[pitchIdx], 0.8f));
                }
                lockedCount++;
            } else {
                // Still cycling — random display value within 30%..170% of the target
                long now = System.currentTimeMillis();
                // Tested against lastCycleTick, which is only advanced after this loop, so every
                // still-cycling stat rerolls on the same 100 ms tick.
                if (now - lastCycleTick >= CYCLE_TICK_INTERVAL) {
                    MilestoneUpgradePacket.SubStatSnapshot target = newSubStats.get(i);
                    double minVal = target.value * 0.3;
                    double maxVal = target.value * 1.7;
                    animDisplayValues[i] = minVal + animRandom.nextDouble() * (maxVal - minVal);
                    // For a target of 10, the value is drawn from 3.0 to 17.0 and rounded to one
                    // decimal, e.g. 12.34 becomes 12.3.
                    animDisplayValues[i] = Math.round(animDisplayValues[i] * 10.0) / 10.0; // 1 decimal
                }
            }
        }

        // Tick sound for cycling (every CYCLE_TICK_INTERVAL while stats are still cycling)
        long now = System.currentTimeMillis();
        // Advancing lastCycleTick only here, after the loop, is what lets all cycling stats share
        // one tick; updating it inside the loop would let only the first cycling stat change.
        if (now - lastCycleTick >= CYCLE_TICK_INTERVAL) {
            lastCycleTick = now;
            // The tick pitch is 0.6 + 0.15 per locked stat, e.g. 0.9 with two locked; it stops
            // once all are locked.
            if (lockedCount < statCount) {
                // Pitch rises with each locked stat
                mc.getSoundManager().play(SimpleSoundInstance.forUI(
                        net.minecraft.sounds.SoundEvents.NOTE_BLOCK_HAT.value(),
                        0.6f + lockedCount * 0.15f, 0.3f));
            }
        }

        // All locked — play finale sound once, then settle before transitioning
        if (lockedCount >= statCount && !allLocked) {
            // allLocked guards the fanfare so it plays once during the settle pause.
            allLocked = true;
            // Ta-da fanfare — all stats locked
            mc.getSoundManager().play(SimpleSoundInstance.forUI(
                    net.minecraft.sounds.SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.6f, 0.9f));
        }

        // Total animation duration
        long totalAnimTime = CYCLE_BASE_DURATION + CYCLE_STAGGER * statCount + SETTLE_PAUSE;
        // The phase switches SETTLE_PAUSE after the gap the next lock would have had: with 3
        // stats, last lock at 2000 ms, switch at 2700 ms.
        if (elapsed >= totalAnimTime) {
            currentPhase = Phase.COMPARE;
            phaseStartTime = System.currentTimeMillis();
            playedOpenSound = false; // Reset for compare panel opening sound
        }
    }

    private void renderAnimatePanel(GuiGraphics gfx, Minecraft mc, int screenW, int screenH,
                                     float alpha, int textAlpha, int bgAlpha, int borderAlpha) {
        // Draws nothing for an empty result; updateAnimation moves to COMPARE on the same frame.
        if (newSubStats.isEmpty() || animDisplayValues == null) return;

        int statCount = newSubStats.size();
        int lineH = 16;
        int panelW = 260;
        // Rows are 16 px here against 14 px in the other panels, and the height grows with the
        // stat count.
        int panelH = 80 + statCount * lineH;
        int panelX = (screenW - panelW) / 2, panelY = (screenH - panelH) / 2 - 10;

        drawPanelBackground(gfx, panelX, panelY, panelW, panelH, alpha);
        int y = panelY + 8;

        // Title
        String title = RelicText.get("overlay.reroll.progress_title");
        int titleW = mc.font.width(title);
        drawStringAlpha(gfx, mc, title, panelX + (panelW - titleW) / 2, y, COL_SUPREME_RED, textAlpha);
        y += lineH + 2;

        // Item name
        String itemLine = itemName + " +" + level;
        int itemW = mc.font.width(itemLine);
        drawStringAlpha(gfx, mc, itemLine, panelX + (panelW - itemW) / 2, y, rarityColor, textAlpha);
        y += lineH + 4;

        drawSeparator(gfx, panelX + 10, y, panelW - 20, alpha);
        y += 6;

        // Sub stats with animated values
        for (int i = 0; i < statCount; i++) {
            var target = newSubStats.get(i);
            // Null checks allow a frame drawn before or after the arrays exist without failing.
            boolean locked = animLocked != null && animLocked[i];
            double displayVal = animDisplayValues != null ? animDisplayValues[i] : target.value;
            // The upgrade count is hidden while cycling so only the final row shows it.
            String upgrades = locked && target.upgrades > 0 ? " (+" + target.upgrades + ")" : "";

            String line = "   " + target.icon + " " + RelicText.statShort(target.typeName) + "  " +
                    formatValue(displayVal, target.typeName);

            int color;
            if (locked) {
                // Locked — color based on comparison with old value
                double oldVal = oldSubStats.size() > i ? oldSubStats.get(i).value : 0;
                // Differences within 0.05 count as unchanged: a new 10.0 against an old 10.04
                // stays white.
                if (displayVal > oldVal + 0.05) color = COL_GREEN;
                else if (displayVal < oldVal - 0.05) color = 0xFF5555;
                else color = COL_WHITE;
            } else {
                // Cycling — pulsing gray
                long nowMs = System.currentTimeMillis();
                // |sin(t / 100)| repeats about every 314 ms, varying each channel between 150 and
                // 210.
                float pulse = (float) Math.abs(Math.sin(nowMs / 100.0));
                int gray = (int) (150 + 60 * pulse);
                color = (gray << 16) | (gray << 8) | gray;
            }

            drawStringAlpha(gfx, mc, line, panelX + 16, y, color, textAlpha);

            if (!upgrades.isEmpty()) {
                int lineW = mc.font.width(line);
                drawStringAlpha(gfx, mc, upgrades, panelX + 16 + lineW, y, 0x55AAFF, textAlpha);
            }

            // Lock indicator
            if (locked) {
                // The check mark is right-aligned 24 px from the panel's right edge.
                drawStringAlpha(gfx, mc, "\u2713", panelX + panelW - 24, y, 0x55FF55, textAlpha);
            }

            y += lineH;
        }
    }

    // ========== COMPARE PANEL ==========

    private void renderComparePanel(GuiGraphics gfx, Minecraft mc, int screenW, int screenH,
                                     float alpha, int textAlpha, int bgAlpha, int borderAlpha) {
        // Uses the longer list so an unpaired stat on either side still gets a row.
        int statCount = Math.max(oldSubStats.size(), newSubStats.size());
        int lineH = 14;
        int halfW = 140;
        // Two 140 px columns plus 20 px of gutter give a 300 px panel.
        int panelW = halfW * 2 + 20;

        // The height does not count the optional pity line, which still pushes the rows down by
        // lineH when shown.
        int panelH = 150 + statCount * lineH;
        int panelX = (screenW - panelW) / 2, panelY = (screenH - panelH) / 2 - 10;

        // Slide-in
        long elapsed = System.currentTimeMillis() - phaseStartTime;
        if (elapsed < 300) {
            float progress = (float) elapsed / 300f;
            float eased = 1f - (1f - progress) * (1f - progress);
            panelY += (int) (20f * (1f - eased));
        }

        // Opening sound — reroll chamber opens
        if (!playedOpenSound && elapsed >= 50) {
            playedOpenSound = true;
            mc.getSoundManager().play(SimpleSoundInstance.forUI(
                    net.minecraft.sounds.SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.3f, 0.7f));
        }

        drawPanelBackground(gfx, panelX, panelY, panelW, panelH, alpha);
        int y = panelY + 8;

        // Title
        String title = RelicText.get("overlay.reroll.complete_title");
        int titleW = mc.font.width(title);
        drawStringAlpha(gfx, mc, title, panelX + (panelW - titleW) / 2, y, COL_GOLD_BRIGHT, textAlpha);
        y += lineH + 2;

        // Item name + level
        String itemLine = itemName + " +" + level;
        int itemW = mc.font.width(itemLine);
        drawStringAlpha(gfx, mc, itemLine, panelX + (panelW - itemW) / 2, y, rarityColor, textAlpha);
        y += lineH;

        if (pityTriggered) {
            String pityText = RelicText.get("overlay.reroll.pity_activated");
            int pityW = mc.font.width(pityText);
            drawStringAlpha(gfx, mc, pityText, panelX + (panelW - pityW) / 2, y, COL_PITY_GOLD, textAlpha);
            y += lineH;
        }
        y += 4;

        drawSeparator(gfx, panelX + 10, y, panelW - 20, alpha);
        y += 6;

        // Main stat
        String mainLine = mainStatIcon + " " + RelicText.statShort(mainStatName) + "  " +
                formatValue(mainStatValue, mainStatName) + "  \u00a78" + RelicText.get("label.unchanged");
        int mainW = mc.font.width(mainLine);
        drawStringAlpha(gfx, mc, mainLine, panelX + (panelW - mainW) / 2, y, 0xC8A854, textAlpha);
        y += lineH + 4;

        drawSeparator(gfx, panelX + 10, y, panelW - 20, alpha);
        y += 4;

        // Side-by-side comparison
        int leftColX = panelX + 10;
        // The right column starts at panelX + 160, leaving the arrow at panelX + 144 in between.
        int rightColX = panelX + halfW + 20;

        String prevHeader = RelicText.get("overlay.reroll.previous");
        String newHeader = RelicText.get("overlay.reroll.new");

        drawStringAlpha(gfx, mc, prevHeader, leftColX + 4, y, 0x555555, textAlpha);
        // The new-column header is right-aligned to rightColX + halfW - 4, i.e. panelX + 296.
        drawStringAlpha(gfx, mc, newHeader, rightColX + halfW - mc.font.width(newHeader) - 4, y, 0x555555, textAlpha);
        y += lineH;

        for (int i = 0; i < statCount; i++) {
            // Out-of-range slots become null, leaving that side of the row blank.
            var oldSub = i < oldSubStats.size() ? oldSubStats.get(i) : null;
            var newSub = i < newSubStats.size() ? newSubStats.get(i) : null;

            if (oldSub != null) {
                String upgStr = oldSub.upgrades > 0 ? " (+" + oldSub.upgrades + ")" : "";
                String oldLine = oldSub.icon + " " + formatValue(oldSub.value, oldSub.typeName) + " " + RelicText.statShort(oldSub.typeName);
                drawStringAlpha(gfx, mc, oldLine, leftColX + 4, y, 0xBBBBBB, textAlpha * 3 / 4);
                if (!upgStr.isEmpty()) {
                    int oldLineW = mc.font.width(oldLine);
                    drawStringAlpha(gfx, mc, upgStr, leftColX + 4 + oldLineW, y, 0x55AAFF, textAlpha * 3 / 4);
                }
            }

            if (newSub != null) {
                String upgStr = newSub.upgrades > 0 ? " (+" + newSub.upgrades + ")" : "";
                String newLine = newSub.icon + " " + formatValue(newSub.value, newSub.typeName) + " " + RelicText.statShort(newSub.typeName);
                int newColor = COL_WHITE;
                // Colour is compared only when both sides exist, with the same 0.05 tolerance as
                // the animation.
                if (oldSub != null) {
                    if (newSub.value > oldSub.value + 0.05) newColor = COL_GREEN;
                    else if (newSub.value < oldSub.value - 0.05) newColor = 0xFF5555;
                }
                drawStringAlpha(gfx, mc, newLine, rightColX + 4, y, newColor, textAlpha);
                if (!upgStr.isEmpty()) {
                    int newLineW = mc.font.width(newLine);
                    drawStringAlpha(gfx, mc, upgStr, rightColX + 4 + newLineW, y, 0x55AAFF, textAlpha);
                }
            }

            if (oldSub != null && newSub != null) {
                // Simple arrow between columns
                String arrow = "\u2192";
                // The arrow is drawn only for paired rows.
                int arrowX = panelX + halfW + 4;
                drawStringAlpha(gfx, mc, arrow, arrowX, y, 0x555555, textAlpha);
            }

            y += lineH;
        }

        y += 6;
        drawSeparator(gfx, panelX + 10, y, panelW - 20, alpha);
        y += 8;

        // Buttons
        int btnW = 100, btnH = 18, btnGap = 20;
        int totalBtnW = btnW * 2 + btnGap;
        int btnStartX = panelX + (panelW - totalBtnW) / 2;

        // Stores the keep-new and keep-previous hit areas for handleCompareClick; each button is
        // 100 px wide with a 20 px gap.
        keepNewBtnX = btnStartX; keepNewBtnY = y; keepNewBtnW = btnW; keepNewBtnH = btnH;
        keepOldBtnX = btnStartX + btnW + btnGap; keepOldBtnY = y; keepOldBtnW = btnW; keepOldBtnH = btnH;

        double mx = mc.mouseHandler.xpos() * mc.getWindow().getGuiScaledWidth() / mc.getWindow().getScreenWidth();
        double my = mc.mouseHandler.ypos() * mc.getWindow().getGuiScaledHeight() / mc.getWindow().getScreenHeight();
        boolean newHover = mx >= keepNewBtnX && mx <= keepNewBtnX + keepNewBtnW && my >= keepNewBtnY && my <= keepNewBtnY + keepNewBtnH;
        boolean oldHover = mx >= keepOldBtnX && mx <= keepOldBtnX + keepOldBtnW && my >= keepOldBtnY && my <= keepOldBtnY + keepOldBtnH;

        drawButton(gfx, mc, keepNewBtnX, keepNewBtnY, keepNewBtnW, keepNewBtnH,
                RelicText.get("button.keep_new", newRerollCount),
                newHover ? COL_BTN_YES_HL : COL_BTN_YES, 0x55FF55, alpha, textAlpha);
        drawButton(gfx, mc, keepOldBtnX, keepOldBtnY, keepOldBtnW, keepOldBtnH,
                RelicText.get("button.keep_previous"),
                oldHover ? COL_BTN_NO_HL : COL_BTN_NO, 0xBBBBBB, alpha, textAlpha);
    }

    // ========== RENDERING HELPERS ==========

    private void drawPanelBackground(GuiGraphics gfx, int x, int y, int w, int h, float alpha) {
        // Recomputes alpha from the fade value, so callers only pass the fraction.
        int bgAlpha = ((int) (240 * alpha)) << 24;
        int borderAlpha = ((int) (255 * alpha)) << 24;
        // The outer fill is 2 px larger on every side and forms the border; the inner fill covers
        // its centre.
        gfx.fill(x - 2, y - 2, x + w + 2, y + h + 2, 0x2a2a3a | borderAlpha);
        gfx.fill(x, y, x + w, y + h, 0x101018 | bgAlpha);
        // Top accent
        gfx.fill(x, y, x + w, y + 2, 0x881122 | borderAlpha);
    }

    /**
     * Separators are 1 px tall and reach at most 136 of 255 alpha.
     */
    private static void drawSeparator(GuiGraphics gfx, int x, int y, int w, float alpha) {
        int sepAlpha = ((int) (136 * alpha)) << 24;
        gfx.fill(x, y, x + w, y + 1, 0x333344 | sepAlpha);
    }

    private static void drawButton(GuiGraphics gfx, Minecraft mc, int x, int y, int w, int h,
                                     String text, int bgColor, int textColor, float alpha, int textAlpha) {
        // Keeps only the RGB of bgColor and applies a 221 alpha scaled by the fade.
        int bg = bgColor & 0x00FFFFFF | ((int) (221 * alpha)) << 24;
        int border = 0x444455 | ((int) (255 * alpha)) << 24;
        gfx.fill(x - 1, y - 1, x + w + 1, y + h + 1, border);
        gfx.fill(x, y, x + w, y + h, bg);
        int tw = mc.font.width(text);
        // The text is centred, treating a glyph as 8 px tall: for h = 18 it sits at y + 5.
        drawStringAlpha(gfx, mc, text, x + (w - tw) / 2, y + (h - 8) / 2, textColor, textAlpha);
    }

    private static void drawStringAlpha(GuiGraphics gfx, Minecraft mc, String text, int x, int y, int rgb, int alpha) {
        // A zero or negative alpha draws nothing.
        if (alpha <= 0) return;
        // The alpha is clamped to 255 before being shifted into the top byte.
        int col = (rgb & 0x00FFFFFF) | (Math.min(255, alpha) << 24);
        gfx.drawString(mc.font, text, x, y, col, false);
    }

    private static String formatValue(double value, String typeName) {
        // Percent stats always show one decimal; the rest drop the decimal when the value is
        // whole.
        boolean isPercent = RelicText.isPercentStat(typeName);
        // Examples: a percent 12.5 gives "+12.5%", a flat 5.0 gives "+5", a flat 5.4 gives "+5.4".
        if (isPercent) return String.format("+%.1f%%", value);
        else if (value == (int) value) return String.format("+%d", (int) value);
        else return String.format("+%.1f", value);
    }

    private static List<String> wrapTextToWidth(Minecraft mc, String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        // Null or empty text yields one empty line, which still counts in the caller's height.
        if (text == null || text.isEmpty()) { lines.add(""); return lines; }
        String[] words = text.split(" ");
        StringBuilder current = new StringBuilder();
        for (String word : words) {
            // Words are split on single spaces, and each is appended while the joined line fits
            // maxWidth.
            String candidate = current.length() == 0 ? word : current + " " + word;
            if (mc.font.width(candidate) <= maxWidth) {
                current.setLength(0); current.append(candidate);
            } else {
                // A word that alone exceeds maxWidth goes on its own line unbroken; current stays
                // empty, so the next word starts fresh.
                if (current.length() > 0) { lines.add(current.toString()); current.setLength(0); current.append(word); }
                else lines.add(word);
            }
        }
        // Flushes the last partial line.
        if (current.length() > 0) lines.add(current.toString());
        return lines;
    }

    // ========== CLEANUP ==========

    public static void forceClose() { clearState(); }

    /**
     * Resets every field to its start value, including hit areas and the fade; arrays become null
     * and lists become new empty lists.
     */
    private static void clearState() {
        currentPhase = Phase.INACTIVE;
        fadingOut = false;
        fadeOutStart = 0;
        phaseStartTime = 0;
        playedOpenSound = false;
        itemName = ""; rarityColor = 0xFFFFFF; mainStatName = ""; mainStatIcon = "";
        mainStatValue = 0; level = 0; maxLevel = 0; rerollCount = 0;
        currentSubStats = new ArrayList<>();
        oldSubStats = new ArrayList<>(); newSubStats = new ArrayList<>();
        newRerollCount = 0; pityTriggered = false;
        pityPending = false; pityBonusAmount = 0; pitySelected = null; pitySelectedCount = 0;
        animDisplayValues = null; animLocked = null; lastLockedCount = 0; allLocked = false;
        lastCycleTick = 0;
        // Zeroed hit areas collapse to a point at the origin until the next panel is drawn.
        yesBtnX = yesBtnY = yesBtnW = yesBtnH = 0;
        noBtnX = noBtnY = noBtnW = noBtnH = 0;
        keepNewBtnX = keepNewBtnY = keepNewBtnW = keepNewBtnH = 0;
        keepOldBtnX = keepOldBtnY = keepOldBtnW = keepOldBtnH = 0;
        pityCheckboxBaseY = 0; pityCheckboxX = 0;
    }

    /**
     * Leaves the phase untouched, so isActive stays true and the current panel keeps drawing while
     * it fades.
     */
    private static void startFadeOut() { fadingOut = true; fadeOutStart = System.currentTimeMillis(); }
}
