/*
 * Shows a queue of level-up steps from a MilestoneUpgradePacket as a full-screen panel, one step
 * at a time, and hides whatever screen is open while it runs. trigger loads the queue and packet
 * fields into static state. The render handlers then draw the current step every frame, and the
 * step's age drives its fade-in, a flash where the old stats switch to the new ones, and the
 * moment the buttons appear. A click on the main button starts a fade-out, after which
 * renderOverlay moves to the next step or clears all state. Stop and Upgrade end the sequence at
 * once, and Upgrade first sends a request packet to the server.
 */
package com.velrovel.client;

import com.velrovel.network.MilestoneUpgradePacket;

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
 * Client-side overlay that shows milestone and level-up steps one at a time.
 *
 * Two notification types:
 * Milestone (new level is a multiple of the sub-stat upgrade interval)
 * Level-up (any other level)
 *
 * Visual features:
 * - Animated open with fade-in / slide
 * - Flash phase switching from the old stats to the new ones
 * - "Next" cycles through steps or "Close" to finish; "Stop" and "Upgrade" where available
 */
@OnlyIn(Dist.CLIENT)
public class MilestoneUpgradeOverlay {

    /**
     * Steps of the current sequence in display order, with currentStepIndex pointing into it. An
     * empty list means idle, and only trigger and clearAllState write to it.
     */
    private static final List<MilestoneUpgradePacket.MilestoneStep> stepQueue = new ArrayList<>();
    /**
     * Item name and rarity color persist after clearAllState, and trigger overwrites both before
     * any step is drawn.
     */
    private static String itemName = "";
    private static int rarityColor = 0xFFFFFF;
    private static int currentStepIndex = 0;
    /**
     * canUpgradeMore, currentLevel and maxLevel only decide whether the Upgrade button appears on
     * the last step; clearAllState zeroes them.
     */
    private static boolean canUpgradeMore = false;
    private static int currentLevel = 0;
    private static int maxLevel = 0;
    /**
     * Wall-clock millis at which the current step began. Every phase in renderOverlay and
     * renderPanel is measured from it, and startCurrentStep resets it along with the two sound
     * flags so each step plays its sounds once.
     */
    private static long stepStartTime = 0;
    private static boolean playedOpenSound = false;
    private static boolean playedFlashSound = false;
    /**
     * onMouseClick ignores clicks while this is false, so button rectangles left over from an
     * earlier step cannot be hit before the current step's buttons are laid out.
     */
    private static boolean reachedDisplayPhase = false; // true once flash phase done — buttons can render

    /** Timing: fade-in (300ms) → hold before (800ms) → flash (300ms) */
    private static final long FADE_IN = 300;
    private static final long HOLD_BEFORE = 800;
    private static final long FLASH = 300;
    /**
     * With these values the stat switch begins 1100 ms into a step and the buttons appear at 1400
     * ms.
     */
    private static final long ANIM_END = FADE_IN + HOLD_BEFORE + FLASH; // after this, stay until dismissed
    /**
     * Length of the fade that follows a click on Next or Close; renderOverlay advances the index
     * only once this has passed.
     */
    private static final long FADE_OUT = 300;

    // ─── Fade-Out State ────────────────────────────────────────────
    private static boolean fadingOut = false;
    /**
     * Set by advanceOrClose. While fadingOut is true, the panel is drawn from the fade-out branch
     * and clicks are swallowed without effect.
     */
    private static long fadeOutStart = 0;

    // ─── Button State ──────────────────────────────────────────────
    private static int closeBtnX, closeBtnY, closeBtnW, closeBtnH;
    private static int stopBtnX, stopBtnY, stopBtnW, stopBtnH;
    /**
     * Button rectangles in GUI-scaled pixels, written by renderPanel on each display-phase frame
     * and read by onMouseClick. Hidden Stop and Upgrade buttons get x = -1000, which the x > 0
     * checks in onMouseClick reject.
     */
    private static int upgradeBtnX, upgradeBtnY, upgradeBtnW, upgradeBtnH;

    // ─── Colors ─────────────────────────────────────────────────────
    private static final int COL_BG = 0xF0101018;
    private static final int COL_BORDER = 0xFF2A2A3A;
    private static final int COL_GOLD = 0xFFC8A854;
    private static final int COL_GOLD_BRIGHT = 0xFFFFD700;
    private static final int COL_GOLD_DIM = 0xFF8A7030;
    private static final int COL_WHITE = 0xFFFFFFFF;
    private static final int COL_LIGHT_GRAY = 0xFFBBBBBB;
    private static final int COL_DARK_GRAY = 0xFF555555;
    private static final int COL_GREEN = 0xFF55FF55;
    private static final int COL_GREEN_DIM = 0xFF337733; // dim green for idle upgrade button
    private static final int COL_CYAN = 0xFF55FFFF;
    // Flash-phase highlight color
    private static final int COL_FLASH_GOLD = 0xFFFFFF44;
    private static final int COL_NEW_GREEN = 0xFF66FF88; // green for new sub-stats
    private static final int COL_RED_DIM = 0xFFAA3333; // dim red for idle stop button
    private static final int COL_RED_BRIGHT = 0xFFFF4444; // bright red for stop
    private static final int COL_ORANGE = 0xFFFF9900;
    private static final int COL_UPGRADE_BLUE = 0xFF55AAFF;

    // ─── Entry Point ────────────────────────────────────────────────

    public static void trigger(MilestoneUpgradePacket pkt) {
        if (pkt.getSteps().isEmpty()) return;
        stepQueue.clear();
        stepQueue.addAll(pkt.getSteps());
        itemName = pkt.getItemName();
        rarityColor = pkt.getRarityColor();
        canUpgradeMore = pkt.canUpgradeMore();
        currentLevel = pkt.getCurrentLevel();
        maxLevel = pkt.getMaxLevel();
        currentStepIndex = 0;
        fadingOut = false;
        startCurrentStep();
    }

    public static boolean isActive() {
        // clearAllState empties the queue; the index passes the end only just before that clear,
        // when the last fade-out ends.
        return !stepQueue.isEmpty() && currentStepIndex < stepQueue.size();
    }

    /**
     * Restarts the per-step clock and flags. Clearing fadingOut here is what ends a fade-out once
     * renderOverlay has moved on to the next step.
     */
    private static void startCurrentStep() {
        stepStartTime = System.currentTimeMillis();
        playedOpenSound = false;
        playedFlashSound = false;
        reachedDisplayPhase = false;
        fadingOut = false;
    }

    /**
     * Public entry point that ends the overlay at once, skipping the fade-out.
     */
    public static void forceClose() { clearAllState(); }

    /**
     * Returns to idle: an empty queue makes isActive false and fadingOut is false, so every event
     * handler returns early. The zeroed button rectangles are never hit-tested after this, because
     * onMouseClick exits before its checks.
     */
    private static void clearAllState() {
        stepQueue.clear();
        currentStepIndex = 0;
        fadingOut = false;
        fadeOutStart = 0;
        reachedDisplayPhase = false;
        canUpgradeMore = false;
        currentLevel = 0;
        maxLevel = 0;
        closeBtnX = closeBtnY = closeBtnW = closeBtnH = 0;
        stopBtnX = stopBtnY = stopBtnW = stopBtnH = 0;
        upgradeBtnX = upgradeBtnY = upgradeBtnW = upgradeBtnH = 0;
    }

    /**
     * Close and Next share this path. Clicks that arrive during the fade are ignored by
     * onMouseClick, so a double click cannot skip a step.
     */
    private static void advanceOrClose() {
        // The current step fades out first; renderOverlay moves the index on once the fade ends.
        if (currentStepIndex + 1 < stepQueue.size()) {
            fadingOut = true;
            fadeOutStart = System.currentTimeMillis();
        } else {
            // This was the last step — fade out
            fadingOut = true;
            fadeOutStart = System.currentTimeMillis();
        }
    }

    // ─── Events ─────────────────────────────────────────────────────

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onDrawScreen(ScreenEvent.Render.Pre event) {
        // Runs at highest priority while any screen is open. Canceling the Pre event stops the
        // screen from drawing itself, so the panel is the only thing shown.
        if (!isActive() && !fadingOut) return;

        // Cancel ALL normal rendering — our overlay takes over completely
        event.setCanceled(true);
        renderOverlay(event.getGuiGraphics());
    }

    @SubscribeEvent
    public void onRenderOverlay(RenderGuiEvent.Post event) {
        // The HUD path draws only when no screen is open. With a screen open, onDrawScreen already
        // draws the panel, and drawing here too would run renderOverlay twice in one frame.
        if (Minecraft.getInstance().screen != null) {
            return;
        }

        if (!isActive() && !fadingOut) return;
        renderOverlay(event.getGuiGraphics());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onMouseClick(ScreenEvent.MouseButtonPressed.Pre event) {
        // Every click on a screen is swallowed while the overlay runs, so it never reaches the
        // screen underneath; only the button checks below act on it.
        if (!isActive() && !fadingOut) return;
        event.setCanceled(true);
        // During a fade-out, and before the flash has finished, clicks do nothing at all.
        if (fadingOut) return;
        if (!reachedDisplayPhase) return;

        double mx = event.getMouseX();
        double my = event.getMouseY();
        // Stop is checked first and ends the sequence immediately, with no fade and without
        // showing the remaining steps.
        if (stopBtnX > 0 && mx >= stopBtnX && mx <= stopBtnX + stopBtnW
                && my >= stopBtnY && my <= stopBtnY + stopBtnH) {
            Minecraft.getInstance().getSoundManager()
                    .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
            clearAllState();
            return;
        }
        // Upgrade is laid out only on the last step. It sends an UpgradeAgainPacket to the server
        // and closes without a fade.
        if (upgradeBtnX > 0 && mx >= upgradeBtnX && mx <= upgradeBtnX + upgradeBtnW
                && my >= upgradeBtnY && my <= upgradeBtnY + upgradeBtnH) {
            Minecraft.getInstance().getSoundManager()
                    .play(SimpleSoundInstance.forUI(SoundEvents.PLAYER_LEVELUP, 1.2f, 0.7f));
            ClientPacketDistributor.sendToServer(
                    new com.velrovel.network.UpgradeAgainPacket());
            clearAllState();
            return;
        }
        // The main button has no x > 0 guard because renderPanel lays it out on every
        // display-phase frame.
        if (mx >= closeBtnX && mx <= closeBtnX + closeBtnW
                && my >= closeBtnY && my <= closeBtnY + closeBtnH) {
            Minecraft.getInstance().getSoundManager()
                    .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
            advanceOrClose();
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onKeyPressed(ScreenEvent.KeyPressed.Pre event) {
        // Swallows every key press on a screen while the overlay runs, so keys cannot act on the
        // hidden screen.
        if (!isActive() && !fadingOut) return;
        event.setCanceled(true);
    }

    // ─── Overlay Render ─────────────────────────────────────────────

    private void renderOverlay(GuiGraphics gfx) {
        // Runs once per frame from whichever handler is drawing, and is where step state advances:
        // it finishes fades, moves the index, and sets reachedDisplayPhase and the sound flags
        // from elapsed time.
        Minecraft mc = Minecraft.getInstance();
        int screenW = mc.getWindow().getGuiScaledWidth();
        int screenH = mc.getWindow().getGuiScaledHeight();

        // ─── Handle fade-out ─────────────────────────────────────────
        if (fadingOut) {
            long fadeElapsed = System.currentTimeMillis() - fadeOutStart;
            // When the fade ends, the index moves on. Past the end, the overlay closes; otherwise
            // the next step restarts its timers.
            if (fadeElapsed > FADE_OUT) {
                // Fade complete — advance or close
                currentStepIndex++;
                // The index has already moved past the last step here, and clearing returns the
                // overlay to idle.
                if (currentStepIndex >= stepQueue.size()) {
                    clearAllState();
                    return;
                }
                // Next step — start fading in
                startCurrentStep();
            }
            // Render with fading alpha
            float fadeAlpha = 1.0f - (float) fadeElapsed / FADE_OUT;
            // Worked value: 150 ms into the fade gives 1 - 150/300 = 0.5. Past 300 ms the value
            // goes negative and clamps to 0. On the frame that starts the next step, that new step
            // is drawn at the lowest alpha before its own fade-in begins on the next frame.
            fadeAlpha = Math.max(0, Math.min(1, fadeAlpha));
            renderPanel(gfx, mc, screenW, screenH, fadeAlpha, true);
            return;
        }

        if (!isActive()) return;

        long elapsed = System.currentTimeMillis() - stepStartTime;

        // Alpha: fade in only — stays at full after that
        float alpha = 1.0f;
        if (elapsed < FADE_IN) {
            // Worked value: 150 ms into a step gives 150/300 = 0.5.
            alpha = (float) elapsed / FADE_IN;
        }
        alpha = Math.max(0, Math.min(1, alpha));

        // Stat transition: in flash window
        boolean inFlash = elapsed >= (FADE_IN + HOLD_BEFORE) && elapsed < ANIM_END;
        // After flash window — show new values
        boolean showAfter = elapsed >= (FADE_IN + HOLD_BEFORE);
        // Mark that we've reached the display phase — buttons safe to render
        if (elapsed >= ANIM_END) reachedDisplayPhase = true;

        // Play sounds
        if (!playedOpenSound && elapsed >= 50) {
            playedOpenSound = true;
            mc.getSoundManager().play(
                    SimpleSoundInstance.forUI(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.2f, 0.6f));
        }
        // The flash sound plays on the first frame that lands inside the 1100–1400 ms window. A
        // frame gap that jumps over the whole window leaves it unplayed for that step.
        if (!playedFlashSound && inFlash) {
            playedFlashSound = true;
            mc.getSoundManager().play(
                    SimpleSoundInstance.forUI(SoundEvents.PLAYER_LEVELUP, 1.4f, 0.8f));
        }

        // Render panel
        renderPanel(gfx, mc, screenW, screenH, alpha, false);
    }

    /**
     * Renders the full overlay panel with a given alpha.
     * Shared between normal display and fade-out.
     */
    private void renderPanel(GuiGraphics gfx, Minecraft mc, int screenW, int screenH, float alpha, boolean isFadeOut) {
        // The index is past the end only after the final fade, when nothing is left to draw.
        if (currentStepIndex >= stepQueue.size())
            return;
        MilestoneUpgradePacket.MilestoneStep step = stepQueue.get(currentStepIndex);

        long elapsed = System.currentTimeMillis() - stepStartTime;
        // During a fade-out, inFlash is forced false and showAfter true, so the leaving step is
        // always drawn with its after-stats and no flash.
        boolean inFlash = !isFadeOut && elapsed >= (FADE_IN + HOLD_BEFORE) && elapsed < ANIM_END;
        boolean showAfter = isFadeOut || elapsed >= (FADE_IN + HOLD_BEFORE);

        float flashIntensity = 0f;
        if (inFlash) {
            // Flash strength follows half a sine wave over the 300 ms window. At 1175 ms the
            // progress is 0.25 and the intensity is sin(π/4) ≈ 0.71; it peaks at 1.0 at 1250 ms
            // and returns to 0 at 1400 ms.
            float flashProgress = (float) (elapsed - FADE_IN - HOLD_BEFORE) / FLASH;
            flashIntensity = (float) Math.sin(flashProgress * Math.PI);
        }

        // ── Panel geometry ──
        int panelW = 260;
        int lineH = 14;
        // Height is sized for the longer of the two stat lists, so the panel keeps its size when
        // the stats switch. Example: a milestone with 4 stats gives 90 + 4*14 + 19 = 165.
        int statCount = Math.max(step.beforeStats.size(), step.afterStats.size());
        int panelH = 90 + statCount * lineH;
        boolean isMilestone = isMilestoneStep(step);

        // Extra room for the sub-stat section
        if (isMilestone) panelH += lineH + 5;
        // Level-up panels get the extra room only when statCount exceeds 1, that is when sub-stats
        // follow the main stat and the sub-stat separator and label are drawn.
        if (!isMilestone && statCount > 1) panelH += lineH + 5;

        int panelX = (screenW - panelW) / 2;
        // Centered horizontally and placed 10 pixels above the vertical center.
        int panelY = (screenH - panelH) / 2 - 10;

        // Slide-in entrance (only during fade-in, not fade-out)
        if (!isFadeOut && elapsed < FADE_IN) {
            float slideProgress = (float) elapsed / FADE_IN;
            // Ease-out slide: the panel starts 25 pixels low and rises into place. At 150 ms the
            // progress is 0.5, eased is 1 - 0.25 = 0.75, and the offset is (int)(25 * 0.25) = 6
            // pixels.
            float eased = 1f - (1f - slideProgress) * (1f - slideProgress);
            int offset = (int) (25 * (1f - eased));
            panelY += offset;
        }

        // ── Background ──
        int bgAlpha = (int) (240 * alpha) << 24;
        int borderAlpha = (int) (255 * alpha) << 24;

        gfx.fill(0, 0, screenW, screenH, ((int) (230 * alpha) << 24) | 0x000000);
        gfx.fill(panelX - 2, panelY - 2, panelX + panelW + 2, panelY + panelH + 2, 0x002a2a3a | borderAlpha);
        gfx.fill(panelX, panelY, panelX + panelW, panelY + panelH, 0x00101018 | bgAlpha);

        // Flash
        if (flashIntensity > 0) {
            // Gold wash over the panel, at most 48 alpha at the flash peak, scaled down further by
            // the fade.
            int flashAlpha = (int) (48 * flashIntensity * alpha) << 24;
            gfx.fill(panelX, panelY, panelX + panelW, panelY + panelH, 0x00FFD700 | flashAlpha);
        }

        int textAlpha = (int) (255 * alpha);
        int y = panelY + 6;

        // ── Step counter ──
        boolean isLastStep = currentStepIndex >= stepQueue.size() - 1;
        if (stepQueue.size() > 1) {
            // Counts the milestone steps in the whole queue and the ordinal of the current one
            // among them. Example: for level-up, milestone, level-up, milestone at index 3, the
            // counter shows 2 of 2. At index 2, a level-up step, the general counter shows 3 of 4.
            int milestoneCount = 0;
            int currentMilestoneNum = 0;
            for (int i = 0; i < stepQueue.size(); i++) {
                if (isMilestoneStep(stepQueue.get(i))) {
                    milestoneCount++;
                    if (i <= currentStepIndex)
                        currentMilestoneNum = milestoneCount;
                }
            }
            String counter;
            if (milestoneCount > 0 && isMilestone) {
                counter = com.velrovel.util.RelicText.get("overlay.milestone.counter", currentMilestoneNum, milestoneCount);
            } else {
                counter = com.velrovel.util.RelicText.get("overlay.milestone.upgrade_counter", currentStepIndex + 1, stepQueue.size());
            }
            int cw = mc.font.width(counter);
            drawStringAlpha(gfx, mc, counter, panelX + (panelW - cw) / 2, y, 0x555555, textAlpha * 3 / 4);
            y += lineH - 2;
        }

        // ── Header ──

        String header = isMilestone ? com.velrovel.util.RelicText.get("overlay.milestone.header") : com.velrovel.util.RelicText.get("overlay.level_up.header");
        int headerColor = COL_GOLD_BRIGHT;
        int headerW = mc.font.width(header);
        drawStringAlpha(gfx, mc, header, panelX + (panelW - headerW) / 2, y, headerColor, textAlpha);
        y += lineH + 2;

        // ── Level transition ──
        String levelText = com.velrovel.util.RelicText.get("overlay.item_upgrade", itemName, step.oldLevel, step.newLevel);
        int nameW = mc.font.width(levelText);
        // Long lines are trimmed one character at a time until the text plus ".." fits in 244
        // pixels (the panel width less 16). Trimming stops once 10 characters remain.
        if (nameW > panelW - 16) {
            while (mc.font.width(levelText + "..") > panelW - 16 && levelText.length() > 10) {
                levelText = levelText.substring(0, levelText.length() - 1);
            }
            levelText += "..";
            nameW = mc.font.width(levelText);
        }

        // rarityColor is passed as RGB, and drawStringAlpha replaces its top byte with the text
        // alpha.
        drawStringAlpha(gfx, mc, levelText, panelX + (panelW - nameW) / 2, y, rarityColor, textAlpha);
        y += lineH;

        // ── Separator ──
        int sepColor = applyAlpha(COL_GOLD, textAlpha / 2);
        gfx.fill(panelX + 10, y, panelX + panelW - 10, y + 1, sepColor);
        y += 5;

        // ── Stats ──
        List<MilestoneUpgradePacket.SubStatSnapshot> stats = showAfter ? step.afterStats : step.beforeStats;
        int upgIdx = step.upgradedIndex;

        if (!isMilestone) {
            // Level-up stat display
            String mainLabel = showAfter ? com.velrovel.util.RelicText.get("overlay.stat.after") : com.velrovel.util.RelicText.get("overlay.stat.before");
            int mainLabelW = mc.font.width(mainLabel);
            drawStringAlpha(gfx, mc, mainLabel, panelX + (panelW - mainLabelW) / 2, y, 0x8A7030, textAlpha * 3 / 4);
            y += lineH;

            if (stats.size() > 0) {
                MilestoneUpgradePacket.SubStatSnapshot mainSS = stats.get(0);
                int mainIconColor = inFlash ? COL_FLASH_GOLD : COL_GOLD_BRIGHT;
                drawStringAlpha(gfx, mc, "  " + mainSS.icon, panelX + 8, y, mainIconColor, textAlpha);
                int mainNameColor = inFlash ? COL_FLASH_GOLD : COL_GOLD_BRIGHT;
                drawStringAlpha(gfx, mc, com.velrovel.util.RelicText.statShort(mainSS.typeName), panelX + 30, y, mainNameColor, textAlpha);
                String mainValueStr = formatValue(mainSS.value, mainSS.typeName);
                int mainValW = mc.font.width(mainValueStr);
                int mainValColor = inFlash ? COL_FLASH_GOLD : 0x55FF55;
                drawStringAlpha(gfx, mc, mainValueStr, panelX + panelW - 12 - mainValW, y, mainValColor, textAlpha);

                // The gain is shown only after the flash settles and only when it exceeds 0.01, so
                // an unchanged or lower value gets no arrow. It sits 4 pixels left of the value;
                // for example, 12 rising to 15 draws "↑+3" before "+15".
                if (showAfter && !inFlash && step.beforeStats.size() > 0) {
                    MilestoneUpgradePacket.SubStatSnapshot beforeMain = step.beforeStats.get(0);
                    double delta = mainSS.value - beforeMain.value;
                    if (delta > 0.01) {
                        String deltaStr = "\u2191+" + formatDelta(delta, mainSS.typeName);
                        drawStringAlpha(gfx, mc, deltaStr,
                                panelX + panelW - 12 - mainValW - mc.font.width(deltaStr) - 4, y, 0xFFFFFF44,
                                textAlpha);
                    }
                }
                y += lineH;
            }

            // On a plain level-up, sub-stats are listed dimmed at two thirds alpha, and
            // upgradedIndex is not used to highlight any of them.
            if (stats.size() > 1) {
                int sepColor2 = applyAlpha(COL_DARK_GRAY, textAlpha / 3);
                gfx.fill(panelX + 20, y, panelX + panelW - 20, y + 1, sepColor2);
                y += 5;

                String subSecLabel = com.velrovel.util.RelicText.get("label.sub_stats");
                int subSecLabelW = mc.font.width(subSecLabel);
                drawStringAlpha(gfx, mc, subSecLabel, panelX + (panelW - subSecLabelW) / 2, y, 0x555555, textAlpha / 2);
                y += lineH;

                for (int i = 1; i < stats.size(); i++) {
                    MilestoneUpgradePacket.SubStatSnapshot ss = stats.get(i);
                    drawStringAlpha(gfx, mc, "  " + ss.icon, panelX + 8, y, 0x555555, textAlpha * 2 / 3);
                    drawStringAlpha(gfx, mc, com.velrovel.util.RelicText.statShort(ss.typeName), panelX + 30, y, 0xBBBBBB,
                            textAlpha * 2 / 3);

                    // The upgrade count in parentheses follows the short name, placed using the
                    // name's measured width.
                    if (ss.upgrades > 0) {
                        int nameBaseW = mc.font.width(com.velrovel.util.RelicText.statShort(ss.typeName));
                        drawStringAlpha(gfx, mc, " (+" + ss.upgrades + ")", panelX + 30 + nameBaseW, y, 0x55AAFF,
                                textAlpha * 2 / 3);
                    }

                    String valueStr = formatValue(ss.value, ss.typeName);
                    int valW = mc.font.width(valueStr);
                    drawStringAlpha(gfx, mc, valueStr, panelX + panelW - 12 - valW, y, 0x55FF55, textAlpha * 2 / 3);
                    y += lineH;
                }
            }
        } else {
            // Milestone display
            if (stats.size() > 0) {
                // The main stat row is drawn exactly as in the level-up branch, including the gain
                // arrow.
                MilestoneUpgradePacket.SubStatSnapshot mainSS = stats.get(0);
                int mainIconColor = inFlash ? COL_FLASH_GOLD : COL_GOLD_BRIGHT;
                drawStringAlpha(gfx, mc, "  " + mainSS.icon, panelX + 8, y, mainIconColor, textAlpha);
                int mainNameColor = inFlash ? COL_FLASH_GOLD : COL_GOLD_BRIGHT;
                drawStringAlpha(gfx, mc, com.velrovel.util.RelicText.statShort(mainSS.typeName), panelX + 30, y, mainNameColor, textAlpha);
                String mainValueStr = formatValue(mainSS.value, mainSS.typeName);
                int mainValW = mc.font.width(mainValueStr);
                int mainValColor = inFlash ? COL_FLASH_GOLD : 0x55FF55;
                drawStringAlpha(gfx, mc, mainValueStr, panelX + panelW - 12 - mainValW, y, mainValColor, textAlpha);

                if (showAfter && !inFlash && step.beforeStats.size() > 0) {
                    MilestoneUpgradePacket.SubStatSnapshot beforeMain = step.beforeStats.get(0);
                    double delta = mainSS.value - beforeMain.value;
                    if (delta > 0.01) {
                        String deltaStr = "\u2191+" + formatDelta(delta, mainSS.typeName);
                        drawStringAlpha(gfx, mc, deltaStr,
                                panelX + panelW - 12 - mainValW - mc.font.width(deltaStr) - 4, y, 0xFFFFFF44,
                                textAlpha);
                    }
                }
                y += lineH;
            }

            // Unlike the level-up branch, the milestone view always draws this separator and
            // label, even with no sub-stats, matching the fixed extra height added earlier.
            int sepColor2 = applyAlpha(COL_DARK_GRAY, textAlpha / 3);
            gfx.fill(panelX + 20, y, panelX + panelW - 20, y + 1, sepColor2);
            y += 5;

            // Sub-stats header
            String subLabel = showAfter ? com.velrovel.util.RelicText.get("overlay.sub_stats.after") : com.velrovel.util.RelicText.get("overlay.sub_stats.before");
            int labelW = mc.font.width(subLabel);
            drawStringAlpha(gfx, mc, subLabel, panelX + (panelW - labelW) / 2, y, 0x555555, textAlpha * 3 / 4);
            y += lineH;

            // Sub-stat rows
            for (int i = 1; i < stats.size(); i++) {
                MilestoneUpgradePacket.SubStatSnapshot ss = stats.get(i);
                // A row is highlighted only after the switch, so during the hold no row is marked.
                // A new sub-stat is green, with a "new" label 30 pixels left of its value. An
                // existing upgraded one flashes gold, then settles with a cyan icon and a white
                // name.
                boolean isUpgraded = (i == upgIdx && showAfter);
                boolean isNew = isUpgraded && step.isNewSubStat;

                // Determine colors
                int iconColor;
                if (isNew) {
                    iconColor = COL_NEW_GREEN;
                } else if (isUpgraded) {
                    iconColor = inFlash ? COL_FLASH_GOLD : COL_CYAN;
                } else {
                    iconColor = 0xBBBBBB;
                }

                drawStringAlpha(gfx, mc, "  " + ss.icon, panelX + 8, y, iconColor, textAlpha);

                int upgradeCount = ss.upgrades;
                int nameColor;
                if (isUpgraded) {
                    nameColor = inFlash ? COL_FLASH_GOLD : 0xFFFFFF;
                } else {
                    nameColor = 0xBBBBBB;
                }

                drawStringAlpha(gfx, mc, com.velrovel.util.RelicText.statShort(ss.typeName), panelX + 30, y, nameColor, textAlpha);

                if (upgradeCount > 0) {
                    int nameBaseW = mc.font.width(com.velrovel.util.RelicText.statShort(ss.typeName));
                    int countColor = isUpgraded ? 0x55FFFF : 0x55AAFF;
                    drawStringAlpha(gfx, mc, " (+" + upgradeCount + ")", panelX + 30 + nameBaseW, y, countColor,
                            textAlpha);
                }

                String valueStr = formatValue(ss.value, ss.typeName);
                int valW = mc.font.width(valueStr);
                int valColor;
                if (isNew) {
                    valColor = COL_NEW_GREEN;
                } else if (isUpgraded) {
                    valColor = inFlash ? COL_FLASH_GOLD : 0x55FF55;
                } else {
                    valColor = 0x55FF55;
                }
                drawStringAlpha(gfx, mc, valueStr, panelX + panelW - 12 - valW, y, valColor, textAlpha);

                if (isNew) {
                    drawStringAlpha(gfx, mc, com.velrovel.util.RelicText.get("label.new"), panelX + panelW - 12 - valW - 30, y, 0xFFFFFF44, textAlpha);
                }

                // The gain arrow is shown only for an existing sub-stat that was raised. Row i is
                // looked up in the before-list first, so a row absent there gets no arrow.
                if (isUpgraded && !isNew && showAfter && !inFlash) {
                    MilestoneUpgradePacket.SubStatSnapshot beforeSS = (i < step.beforeStats.size())
                            ? step.beforeStats.get(i)
                            : null;
                    if (beforeSS != null) {
                        double delta = ss.value - beforeSS.value;
                        if (delta > 0.01) {
                            String deltaStr = "\u2191+" + formatDelta(delta, ss.typeName);
                            drawStringAlpha(gfx, mc, deltaStr,
                                    panelX + panelW - 12 - valW - mc.font.width(deltaStr) - 4, y, 0xFFFFFF44,
                                    textAlpha);
                        }
                    }
                }

                y += lineH;
            }
        }

        // Gap between the stats and the button row.
        y += 4;

        // Buttons and their stored rectangles are laid out only in the display phase and never
        // during a fade-out, so onMouseClick never sees positions from a panel that is sliding or
        // fading.
        if (reachedDisplayPhase && !isFadeOut) {
            // Only show buttons AFTER the flash phase is completely done
            // STOP button: show whenever there are more steps to go through (not on last step)
            boolean showStopBtn = stepQueue.size() > 1 && !isLastStep;
            // Upgrade appears only on the last step, and only when the packet allowed another
            // upgrade and the level is below the maximum.
            boolean showUpgradeBtn = isLastStep && canUpgradeMore && currentLevel < maxLevel;

            String btnText = isLastStep ? com.velrovel.util.RelicText.get("button.close") : com.velrovel.util.RelicText.get("button.next");
            String stopText = com.velrovel.util.RelicText.get("button.stop");
            String upgradeText = com.velrovel.util.RelicText.get("button.upgrade");
            // Each button is its text width plus 12 pixels of padding.
            int btnW = mc.font.width(btnText) + 12;
            int stopW = mc.font.width(stopText) + 12;
            int upgradeW = mc.font.width(upgradeText) + 12;
            int btnH = 14;
            int spacing = 8;

            int totalW = btnW;
            if (showStopBtn) totalW += stopW + spacing;
            if (showUpgradeBtn) totalW += upgradeW + spacing;

            // Buttons are laid out left to right as Stop, Upgrade, then Next or Close, centered as
            // a group with 8 pixels between them. Example: Close 40 wide and Upgrade 50 wide give
            // a totalW of 98, so the row starts 81 pixels into the 260-pixel panel.
            int currentX = panelX + (panelW - totalW) / 2;
            int btnY = y;

            int stopX, upgradeX;
            if (showStopBtn) {
                stopX = currentX;
                currentX += stopW + spacing;
            } else {
                stopX = -1000;
            }
            if (showUpgradeBtn) {
                upgradeX = currentX;
                currentX += upgradeW + spacing;
            } else {
                upgradeX = -1000;
            }
            int btnX = currentX;

            closeBtnX = btnX; closeBtnY = btnY; closeBtnW = btnW; closeBtnH = btnH;
            stopBtnX = showStopBtn ? stopX : -1000; stopBtnY = btnY; stopBtnW = stopW; stopBtnH = btnH;
            upgradeBtnX = showUpgradeBtn ? upgradeX : -1000; upgradeBtnY = btnY; upgradeBtnW = upgradeW; upgradeBtnH = btnH;

            // Converts the raw window mouse position into GUI-scaled units by the ratio of scaled
            // size to window size. This is the same space as the button rectangles and is used
            // only for hover highlighting.
            double mx = mc.mouseHandler.xpos() * mc.getWindow().getGuiScaledWidth() / mc.getWindow().getScreenWidth();
            double my = mc.mouseHandler.ypos() * mc.getWindow().getGuiScaledHeight() / mc.getWindow().getScreenHeight();

            boolean hovered = (mx >= btnX && mx <= btnX + btnW && my >= btnY && my <= btnY + btnH);
            boolean stopHovered = showStopBtn && (mx >= stopX && mx <= stopX + stopW && my >= btnY && my <= btnY + btnH);
            boolean upgradeHovered = showUpgradeBtn && (mx >= upgradeX && mx <= upgradeX + upgradeW && my >= btnY && my <= btnY + btnH);

            // Draw STOP button
            if (showStopBtn) {
                // Hovered buttons brighten their fill, border and text. The fills use at most 64
                // alpha, so the panel shows through them.
                int stopBg = stopHovered ? applyAlpha(COL_RED_BRIGHT, (int) (64 * alpha)) : applyAlpha(COL_RED_DIM, (int) (48 * alpha));
                int stopBorder = stopHovered ? applyAlpha(COL_RED_BRIGHT, textAlpha) : applyAlpha(COL_RED_DIM, textAlpha / 2);
                gfx.fill(stopX - 1, btnY - 1, stopX + stopW + 1, btnY + btnH + 1, stopBorder);
                gfx.fill(stopX, btnY, stopX + stopW, btnY + btnH, stopBg);
                int stopTextColor = stopHovered ? COL_WHITE : COL_RED_BRIGHT;
                int stopTextX = stopX + (stopW - mc.font.width(stopText)) / 2;
                // Text sits (14 - 8) / 2 = 3 pixels below the button top, centering a line treated
                // as 8 pixels tall.
                int stopTextY = btnY + (btnH - 8) / 2;
                drawStringAlpha(gfx, mc, stopText, stopTextX, stopTextY, stopTextColor, textAlpha);
            }

            // Draw UPGRADE button
            if (showUpgradeBtn) {
                int upBg = upgradeHovered ? applyAlpha(COL_GREEN, (int) (64 * alpha)) : applyAlpha(COL_GREEN_DIM, (int) (48 * alpha));
                int upBorder = upgradeHovered ? applyAlpha(COL_GREEN, textAlpha) : applyAlpha(COL_GREEN_DIM, textAlpha / 2);
                gfx.fill(upgradeX - 1, btnY - 1, upgradeX + upgradeW + 1, btnY + btnH + 1, upBorder);
                gfx.fill(upgradeX, btnY, upgradeX + upgradeW, btnY + btnH, upBg);
                int upTextColor = upgradeHovered ? COL_WHITE : COL_GREEN;
                int upTextX = upgradeX + (upgradeW - mc.font.width(upgradeText)) / 2;
                int upTextY = btnY + (btnH - 8) / 2;
                drawStringAlpha(gfx, mc, upgradeText, upTextX, upTextY, upTextColor, textAlpha);
            }

            // Draw NEXT/CLOSE button
            int btnBg = hovered ? applyAlpha(COL_GOLD_BRIGHT, (int) (64 * alpha)) : applyAlpha(COL_GOLD_DIM, (int) (48 * alpha));
            int btnBorder = hovered ? applyAlpha(COL_GOLD_BRIGHT, textAlpha) : applyAlpha(COL_GOLD, textAlpha / 2);
            gfx.fill(btnX - 1, btnY - 1, btnX + btnW + 1, btnY + btnH + 1, btnBorder);
            gfx.fill(btnX, btnY, btnX + btnW, btnY + btnH, btnBg);
            int btnTextColor = hovered ? COL_WHITE : COL_GOLD_BRIGHT;
            int textX = btnX + (btnW - mc.font.width(btnText)) / 2;
            int textY = btnY + (btnH - 8) / 2;
            drawStringAlpha(gfx, mc, btnText, textX, textY, btnTextColor, textAlpha);
        }
    }

    // ─── Helpers ────────────────────────────────────────────────────

    private static void drawStringAlpha(GuiGraphics gfx, Minecraft mc, String text, int x, int y, int rgb, int alpha) {
        // Alpha is floored at 4 because the vanilla font renderer treats a color whose top six
        // bits are all zero as fully opaque. Without the floor, text at the very end of a fade
        // would jump to full brightness.
        int color = (rgb & 0x00FFFFFF) | (Math.max(4, alpha) << 24);
        gfx.drawString(mc.font, text, x, y, color);
    }

    private static int applyAlpha(int argbColor, int alpha) {
        // Clamps alpha to 4..255 so a scaled value cannot spill past the alpha byte, and uses the
        // same floor as drawStringAlpha.
        return (argbColor & 0x00FFFFFF) | (Math.max(4, Math.min(255, alpha)) << 24);
    }

    private static String formatValue(double value, String typeName) {
        boolean isPercent = com.velrovel.util.RelicText.isPercentStat(typeName);
        String suffix = isPercent ? "%" : "";
        // Whole values print without decimals and others with one: 12.0 gives "+12", and 2.5 on a
        // percent stat gives "+2.5%". String.format uses the default locale, so the decimal mark
        // follows it.
        if (value == (int) value) {
            return String.format("+%d%s", (int) value, suffix);
        } else {
            return String.format("+%.1f%s", value, suffix);
        }
    }

    private static String formatDelta(double delta, String typeName) {
        boolean isPercent = com.velrovel.util.RelicText.isPercentStat(typeName);
        String suffix = isPercent ? "%" : "";
        // Same rules as formatValue but without the leading plus, since callers prepend "↑+".
        if (delta == (int) delta) {
            return String.format("%d%s", (int) delta, suffix);
        } else {
            return String.format("%.1f%s", delta, suffix);
        }
    }

    private static boolean isMilestoneStep(MilestoneUpgradePacket.MilestoneStep step) {
        // A level counts as a milestone when it is positive and a multiple of the interval from
        // RelicData. With an interval of 5, levels 5 and 10 qualify and level 7 does not.
        return step.newLevel > 0 && (step.newLevel % com.velrovel.core.RelicData.getSubStatUpgradeInterval() == 0);
    }
}
