package com.velrovel.client;

import com.velrovel.network.RecycleConfirmResponsePacket;
import com.velrovel.network.RecyclePreviewPacket;
import com.velrovel.util.RelicText;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * Recycle confirmation overlay.
 * <p>
 * <ul>
 *   <li>While active, an empty transparent {@link DummyScreen} is pushed so the cursor is free
 *       and the screen events can be intercepted.</li>
 *   <li>The screen's own rendering is cancelled and the overlay panel is drawn in its place;
 *       all screen keyboard and mouse input is cancelled except clicks on the two buttons.</li>
 *   <li>{@link RenderGuiEvent.Post} re-pushes the screen if it was closed while the overlay
 *       is still active, and draws the fade-out when no screen is open.</li>
 * </ul>
 */
@OnlyIn(Dist.CLIENT)
public class RecycleConfirmOverlay {

    // Animation state
    private static boolean active = false;
    /**
     * Cleared by the first frame whose elapsed time reaches FADE_IN; until then clicks are ignored
     * and the buttons are neither drawn nor given hit areas.
     */
    private static boolean fadingIn = true;
    private static boolean fadingOut = false;
    private static long startTime = 0;
    private static long fadeOutStart = 0;
    private static boolean playedOpenSound = false;
    private static final long FADE_IN = 200;
    private static final long FADE_OUT = 200;

    /**
     * Held true only around the setScreen(null) in clearState, so DummyScreen.onClose can tell a
     * close from code apart from one by the player and sends no decline for it.
     */
    private static boolean closingFromCode = false;

    // Preview data
    private static String itemName = "";
    private static String targetItemTypeLabel = "item";
    private static int rarityColor = 0xFFFFFF;
    private static String rarityName = "";
    private static int level = 0;
    private static int maxLevel = 0;
    private static String mainStatName = "";
    private static String mainStatIcon = "";
    private static double mainStatValue = 0;
    private static List<RecyclePreviewPacket.SubStatEntry> subStats = new ArrayList<>();
    private static int coresReturned = 0;
    private static int rerollCount = 0;

    // Button hit areas
    private static int yesBtnX, yesBtnY, yesBtnW, yesBtnH;
    private static int noBtnX, noBtnY, noBtnW, noBtnH;

    // Colors
    private static final int COL_BG = 0xf0101018;
    private static final int COL_BORDER = 0xff2a2a3a;
    private static final int COL_WHITE = 0xFFFFFFFF;
    private static final int COL_LIGHT_GRAY = 0xffbbbbbb;
    private static final int COL_DARK_GRAY = 0xff555555;
    private static final int COL_GREEN = 0xff55ff55;
    private static final int COL_GOLD = 0xffc8a854;
    private static final int COL_GOLD_BRIGHT = 0xffffd700;
    private static final int COL_CYAN = 0xff55ffff;
    private static final int COL_ORANGE = 0xffff9900;
    private static final int COL_RED = 0xffff5555;
    private static final int COL_RED_DARK = 0xffcc2222;
    private static final int COL_SEPARATOR = 0xff333344;
    private static final int COL_BTN_YES = 0xff225522;
    private static final int COL_BTN_YES_HL = 0xff337733;
    private static final int COL_BTN_NO = 0xff552222;
    private static final int COL_BTN_NO_HL = 0xff773333;
    private static final int COL_BTN_BORDER = 0xff444455;
    private static final int COL_WARNING_BG = 0xe0331111;
    private static final int COL_WARNING_BD = 0xffff3333;

    // ===== Public API =====

    /**
     * Bare Screen shell pushed onto the client while the recycle overlay is active.
     * Any close that does not come from our own code while the overlay is still
     * active counts as the player declining: a decline response is sent to the
     * server and local state is cleared.
     * {@link #closingFromCode} suppresses this when we intentionally call
     * {@code setScreen(null)} from {@link #clearState}.
     */
    @OnlyIn(Dist.CLIENT)
    private static class DummyScreen extends Screen {
        /**
         * Empty title, because the screen draws nothing of its own and the overlay panel is
         * rendered through the screen render event.
         */
        protected DummyScreen() { super(net.minecraft.network.chat.Component.literal("")); }
        @Override public boolean shouldCloseOnEsc() { return false; }
        @Override public boolean isPauseScreen() { return false; }
        @Override public void render(net.minecraft.client.gui.GuiGraphics gfx, int mouseX, int mouseY, float partialTicks) {}

        @Override
        public void onClose() {
            // A close from clearState must not send a second response after confirmYes or
            // confirmNo has already sent one.
            if (closingFromCode) return;
            // After active is false, closing the screen is no longer a decision, so nothing is
            // sent.
            if (!RecycleConfirmOverlay.active) return;
            // Any other close while active, for example another screen replacing this one, counts
            // as the player declining. The state is reset inline rather than through clearState,
            // which would call setScreen(null) again from inside a close.
            RecycleConfirmOverlay.sendResponse(false);
            RecycleConfirmOverlay.active = false;
            RecycleConfirmOverlay.fadingIn = false;
            RecycleConfirmOverlay.fadingOut = false;
            RecycleConfirmOverlay.startTime = 0;
            RecycleConfirmOverlay.fadeOutStart = 0;
            RecycleConfirmOverlay.playedOpenSound = false;
            RecycleConfirmOverlay.yesBtnX = RecycleConfirmOverlay.yesBtnY =
                RecycleConfirmOverlay.yesBtnW = RecycleConfirmOverlay.yesBtnH = 0;
            RecycleConfirmOverlay.noBtnX = RecycleConfirmOverlay.noBtnY =
                RecycleConfirmOverlay.noBtnW = RecycleConfirmOverlay.noBtnH = 0;
        }

        /**
         * Swallow scroll so it can't leak through to anything underneath.
         */
        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
            // Returning true marks the scroll as handled.
            return true;
        }
    }

    /**
     * Called from packet handler when preview data arrives.
     */
    public static void showConfirmation(RecyclePreviewPacket pkt) {
        // Reset all state
        clearState();

        // clearState just set active to false and closed any old DummyScreen, so a new preview
        // always restarts the fade-in from zero.
        active = true;
        fadingIn = true;
        startTime = System.currentTimeMillis();
        playedOpenSound = false;

        itemName = pkt.getItemName();
        // A null or empty label falls back to "item", so the warning line always looks up an
        // "item_type." key with a non-empty suffix.
        targetItemTypeLabel = pkt.getTargetItemTypeLabel() != null && !pkt.getTargetItemTypeLabel().isEmpty()
            ? pkt.getTargetItemTypeLabel() : "item";
        rarityColor = pkt.getRarityColor();
        rarityName = pkt.getRarityName();
        level = pkt.getLevel();
        maxLevel = pkt.getMaxLevel();
        mainStatName = pkt.getMainStatName();
        mainStatIcon = pkt.getMainStatIcon();
        mainStatValue = pkt.getMainStatValue();
        // Copied into a new list so that this overlay only ever changes its own list.
        subStats = new ArrayList<>(pkt.getSubStats());
        coresReturned = pkt.getCoresReturned();
        rerollCount = pkt.getRerollCount();

        // Push the transparent Screen. DummyScreen overrides shouldCloseOnEsc
        // and isPauseScreen so ESC does not close it and the game keeps running.
        Minecraft.getInstance().setScreen(new DummyScreen());
    }

    /**
     * Stays true through the fade-out after active has been cleared, so input keeps being blocked
     * until the panel has fully disappeared.
     */
    public static boolean isActive() { return active || fadingOut; }

    /**
     * Hard-clear all state. Unlike a dismissal of the screen by the player,
     * this never fires a decline packet.
     */
    public static void forceClose() {
        // Same as clearState: no packet is ever sent from here.
        clearState();
    }

    /**
     * Reset animation and button state and close the DummyScreen if it is open.
     */
    private static void clearState() {
        active = false;
        fadingIn = false;
        fadingOut = false;
        // The other preview fields are replaced wholesale by the next
        // showConfirmation() call.
        targetItemTypeLabel = "item";
        startTime = 0;
        fadeOutStart = 0;
        playedOpenSound = false;
        // Zero widths turn off the click tests in onMouseClick until renderPanel stores new button
        // areas.
        yesBtnX = yesBtnY = yesBtnW = yesBtnH = 0;
        noBtnX = noBtnY = noBtnW = noBtnH = 0;

        // If DummyScreen is still on screen, close it so inventory etc.
        // don't get stuck behind a dead overlay.
        Minecraft mc = Minecraft.getInstance();
        // Only our own screen is closed, so a screen opened by something else is left untouched.
        if (mc.screen instanceof DummyScreen) {
            closingFromCode = true;
            // closingFromCode is checked by DummyScreen.onClose during this call.
            mc.setScreen(null);
            closingFromCode = false;
        }
    }

    // ===== Response handling =====

    private static void sendResponse(boolean confirmed) {
        net.neoforged.neoforge.client.network.ClientPacketDistributor.sendToServer(
            new RecycleConfirmResponsePacket(confirmed));
    }

    private static void confirmYes() {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.ITEM_BREAK.value(), 0.8f, 0.5f));
        sendResponse(true);
        // active stays true during the fade-out; clearState clears it once FADE_OUT has passed in
        // renderOverlay.
        fadingOut = true;
        fadeOutStart = System.currentTimeMillis();
    }

    private static void confirmNo() {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
        sendResponse(false);
        fadingOut = true;
        fadeOutStart = System.currentTimeMillis();
    }

    // ===== Event Handlers =====
    // While the overlay is active every screen input event is cancelled.

    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.HIGHEST)
    public void onDrawScreen(ScreenEvent.Render.Pre event) {
        // At HIGHEST priority and cancelled, the screen's own render and any other renderers that
        // honour cancellation are skipped.
        if (!isActive()) return;

        event.setCanceled(true);
        // Replace the screen's own rendering with the overlay.
        renderOverlay(event.getGuiGraphics());
    }

    /**
     * Render the overlay on top of everything via RenderGuiEvent.Post.
     * This fires after all GUI elements (hotbar, HUD) are drawn.
     */
    @SubscribeEvent
    public void onRenderOverlay(RenderGuiEvent.Post event) {
        if (!isActive()) return;
        // When a screen is open, onDrawScreen does the drawing, so returning here avoids drawing
        // the panel twice in one frame.
        if (Minecraft.getInstance().screen != null) { return; }

        // If the DummyScreen was closed while the overlay is still active,
        // re-push it. Skipped during fadeOut so a pending close doesn't
        // immediately re-claim the input lock.
        if (active && !fadingOut) {
            // The new screen's onClose can decline later, so leaving through any path still ends
            // in a response.
            Minecraft.getInstance().setScreen(new DummyScreen());
            return; // next frame will render via the screen render event
        }

        // Render the overlay content (no Screen backdrop).
        renderOverlay(event.getGuiGraphics());
    }

    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.HIGHEST)
    public void onMouseClick(ScreenEvent.MouseButtonPressed.Pre event) {
        if (!isActive()) return;
        // The click is cancelled even when it hits no button, so nothing underneath receives it.
        event.setCanceled(true);

        // No clicks are accepted during the fade-in or the fade-out, so a second response cannot
        // be sent while one is already in progress.
        if (fadingOut || fadingIn) return;
        if (!active) return;
        double mx = event.getMouseX();
        double my = event.getMouseY();
        // Both edges count as inside, so a 40-wide button at x=100 accepts any x from 100 to 140.
        if (yesBtnW > 0 && mx >= yesBtnX && mx <= yesBtnX + yesBtnW && my >= yesBtnY && my <= yesBtnY + yesBtnH) {
            confirmYes(); return;
        }
        if (noBtnW > 0 && mx >= noBtnX && mx <= noBtnX + noBtnW && my >= noBtnY && my <= noBtnY + noBtnH) {
            confirmNo();
        }
    }

    /** Block all key presses on the screen while the overlay is active. */
    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.HIGHEST)
    public void onKeyPressed(ScreenEvent.KeyPressed.Pre event) {
        if (!isActive()) return;
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.HIGHEST)
    public void onKeyReleased(ScreenEvent.KeyReleased.Pre event) {
        if (!isActive()) return;
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.HIGHEST)
    public void onCharTyped(ScreenEvent.CharacterTyped.Pre event) {
        if (!isActive()) return;
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.HIGHEST)
    public void onMouseReleased(ScreenEvent.MouseButtonReleased.Pre event) {
        if (!isActive()) return;
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.HIGHEST)
    public void onMouseDragged(ScreenEvent.MouseDragged.Pre event) {
        if (!isActive()) return;
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.HIGHEST)
    public void onRawMouseScroll(InputEvent.MouseScrollingEvent event) {
        if (!isActive()) return;
        // Raw scrolling is cancelled as well, which blocks hotbar scrolling even when no screen is
        // open during the fade-out.
        event.setCanceled(true);
    }

    // ===== Rendering (NO Screen backdrop = see-through) =====

    private void renderOverlay(GuiGraphics gfx) {
        Minecraft mc = Minecraft.getInstance();
        int screenW = mc.getWindow().getGuiScaledWidth();
        int screenH = mc.getWindow().getGuiScaledHeight();

        // Handle fade-out
        if (fadingOut) {
            long fadeElapsed = System.currentTimeMillis() - fadeOutStart;
            // The close happens from inside the render path, so the overlay ends on the first
            // frame drawn after 200 ms and not at an exact time.
            if (fadeElapsed > FADE_OUT) { clearState(); return; }
            float alpha = 1.0f - (fadeElapsed / (float) FADE_OUT);
            renderPanel(gfx, mc, screenW, screenH, Math.max(0f, Math.min(1f, alpha)));
            return;
        }

        if (!active) return;

        long elapsed = System.currentTimeMillis() - startTime;
        float alpha = 1.0f;

        if (elapsed < FADE_IN) {
            // For example, 100 ms after opening gives an alpha of 0.5.
            alpha = elapsed / (float) FADE_IN;
            // fadingIn is updated here on every frame, so onMouseClick and renderPanel both see
            // the same state.
            fadingIn = true;
        } else {
            fadingIn = false;
        }
        alpha = Math.max(0, Math.min(1, alpha));

        // Open sound (plays shortly after open for UI feedback)
        if (!playedOpenSound && elapsed >= 50) {
            playedOpenSound = true;
            mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_TOAST_IN, 1.2f, 0.8f));
        }

        renderPanel(gfx, mc, screenW, screenH, alpha);
    }

    // ===== Panel Layout =====
    //  - Compact dark panel with thin accent border
    //  - Content hierarchy (header, item info, stats)
    //  - Dark translucent full-screen overlay (ARGB 0xCC000000)
    //  - Warning band + Recycle/Cancel buttons with hover highlight

    private void renderPanel(GuiGraphics gfx, Minecraft mc, int screenW, int screenH, float alpha) {
        int lineH = 14;
        int panelW = 270;

        // Calculate content height
        int contentLines = 0;
        contentLines++; // header
        contentLines++; // item name + level
        contentLines++; // rarity
        contentLines++; // separator
        contentLines++; // "Main Stat" header
        contentLines++; // main stat
        contentLines++; // separator

        if (!subStats.isEmpty()) {
            contentLines++; // "Sub Stats" header
            contentLines += subStats.size();
            contentLines++; // separator
        }

        if (rerollCount > 0) contentLines++;        // reroll info
        contentLines++; // cores returned

        // Warning band + spacing + buttons
        contentLines += 2; // top/bottom pad of warning band
        contentLines++; // spacer after warning band
        contentLines++; // button spacer

        int warningBoxExtra = lineH; // warning box height

        // With no sub stats and no rerolls there are 12 lines, so 16 + 168 + 10 + 14 = 208 px.
        int panelH = 16 + (contentLines * lineH) + 10 + warningBoxExtra;
        int panelX = (screenW - panelW) / 2;
        int panelY = (screenH - panelH) / 2 - 10; // slightly above center

        // Slide-in animation
        if (fadingIn) {
            long elapsed = System.currentTimeMillis() - startTime;
            float t = (float) elapsed / FADE_IN;
            // t is at most 1 here because fadingIn is only true while elapsed is under FADE_IN.
            // For example, t=0.5 gives eased=0.75, which moves the panel down by 5 px.
            float eased = 1.0f - (1.0f - t) * (1.0f - t); // ease-out quad
            panelY += (int)(20 * (1.0f - eased));
        }

        int alphaInt = (int)(alpha * 255);
        // Alpha goes in the top byte, so at 0.5 this is 120 << 24 on top of the RGB value.
        int bgAlpha = (int)(alpha * 240) << 24;
        int borderAlpha = (int)(alpha * 255) << 24;

        // Full-screen dark overlay
        int overlayAlpha = (int)(alpha * 204) << 24; // 0xCC alpha
        gfx.fill(0, 0, screenW, screenH, 0x000000 | overlayAlpha);

        // Panel border (2px)
        int borderColor = 0x2a2a3a | borderAlpha;
        gfx.fill(panelX - 2, panelY - 2, panelX + panelW + 2, panelY + panelH + 2, borderColor);

        // Panel background (dark)
        int panelBg = 0x101018 | bgAlpha;
        gfx.fill(panelX, panelY, panelX + panelW, panelY + panelH, panelBg);

        // Accent stripe on top
        gfx.fill(panelX, panelY, panelX + panelW, panelY + 2, applyAlpha(COL_RED_DARK, alphaInt));

        int y = panelY + 8;

        // Header
        String header = RelicText.get("overlay.recycle.header");
        int headerW = mc.font.width(header);
        drawStringAlpha(gfx, mc, header, panelX + (panelW - headerW) / 2, y, COL_RED, alphaInt);
        y += lineH + 2;

        // Item name + level on same line
        String levelStr = RelicText.get("overlay.item_level", itemName, level, maxLevel);
        int nameW = mc.font.width(levelStr);
        // Shortened by one character at a time, but never below 10 characters, so a very long name
        // can still run past the panel.
        if (nameW > panelW - 16) {
            while (mc.font.width(levelStr + "..") > panelW - 16 && levelStr.length() > 10) {
                levelStr = levelStr.substring(0, levelStr.length() - 1);
            }
            levelStr = levelStr + "..";
            nameW = mc.font.width(levelStr);
        }
        // The packet's rarity colour has its alpha byte removed, because drawStringAlpha supplies
        // the fade alpha.
        drawStringAlpha(gfx, mc, levelStr, panelX + (panelW - nameW) / 2, y, rarityColor & 0x00FFFFFF, alphaInt);
        y += lineH;

        // Rarity (centered, dimmed, gray)
        String rarStr = RelicText.rarity(rarityName);
        int rarW = mc.font.width(rarStr);
        // Three quarters of the current alpha, so with alphaInt 255 this is 191.
        drawStringAlpha(gfx, mc, rarStr, panelX + (panelW - rarW) / 2, y, 0x555555, alphaInt * 3 / 4);
        y += lineH;

        // Separator
        drawSeparator(gfx, panelX, panelW, y, alpha);
        y += 5;

        // Main stat (centered header, then value)
        String mainHeader = RelicText.get("label.main_stat");
        int mainHeaderW = mc.font.width(mainHeader);
        drawStringAlpha(gfx, mc, mainHeader, panelX + (panelW - mainHeaderW) / 2, y, 0x555555, alphaInt * 3 / 4);
        y += lineH;
        drawStringAlpha(gfx, mc, "  " + mainStatIcon, panelX + 8, y, 0xFFD700, alphaInt);
        drawStringAlpha(gfx, mc, RelicText.statShort(mainStatName), panelX + 30, y, 0xFFFFFF, alphaInt);
        String mainValStr = formatValue(mainStatValue, mainStatName);
        int mainValW = mc.font.width(mainValStr);
        drawStringAlpha(gfx, mc, mainValStr, panelX + panelW - 12 - mainValW, y, 0x55FF55, alphaInt);
        y += lineH;

        drawSeparator(gfx, panelX, panelW, y, alpha);
        y += 5;

        // Sub stats
        if (!subStats.isEmpty()) {
            String subHeader = RelicText.get("label.sub_stats");
            int subHeaderW = mc.font.width(subHeader);
            drawStringAlpha(gfx, mc, subHeader, panelX + (panelW - subHeaderW) / 2, y, 0x555555, alphaInt * 3 / 4);
            y += lineH;

            for (RecyclePreviewPacket.SubStatEntry ss : subStats) {
                drawStringAlpha(gfx, mc, "  " + ss.icon, panelX + 8, y, 0xbbbbbb, alphaInt);
                String localizedType = RelicText.statShort(ss.typeName);
                drawStringAlpha(gfx, mc, localizedType, panelX + 30, y, 0xbbbbbb, alphaInt);
                if (ss.upgrades > 0) {
                    // Measure where the (+N) should start
                    int nameBaseW = mc.font.width(localizedType);
                    String tag = " (+" + ss.upgrades + ")";
                    drawStringAlpha(gfx, mc, tag, panelX + 30 + nameBaseW, y, 0xFF9900, alphaInt);
                }
                String valStr = formatValue(ss.value, ss.typeName);
                int valW = mc.font.width(valStr);
                drawStringAlpha(gfx, mc, valStr, panelX + panelW - 12 - valW, y, 0x55FF55, alphaInt);
                y += lineH;
            }

            drawSeparator(gfx, panelX, panelW, y, alpha);
            y += 5;
        }

        // Reroll count (if > 0)
        if (rerollCount > 0) {
            String rerollStr = RelicText.get("overlay.recycle.rerolls", rerollCount);
            drawStringAlpha(gfx, mc, rerollStr, panelX + 14, y, 0x55FFFF, alphaInt);
            y += lineH;
        }

        // Cores returned
        String refundStr = RelicText.get("overlay.recycle.refund", coresReturned);
        drawStringAlpha(gfx, mc, refundStr, panelX + 14, y, 0x55FFFF, alphaInt);
        y += lineH + 4;

        // Warning box: red-tinted background with bright red border
        int warnBoxX = panelX + 8;
        int warnBoxW = panelW - 16;
        int warnBoxY = y;
        // 2 * 14 + 10 = 38 px. This box is taller than the one lineH that panelH reserves for it,
        // and the two warning pad lines make up most of the difference.
        int warnBoxH = lineH * 2 + 10; // 2 centered lines + padding

        // Red border
        gfx.fill(warnBoxX - 1, warnBoxY - 1, warnBoxX + warnBoxW + 1, warnBoxY + warnBoxH + 1, applyAlpha(COL_WARNING_BD, alphaInt));
        // Dark-red background
        gfx.fill(warnBoxX, warnBoxY, warnBoxX + warnBoxW, warnBoxY + warnBoxH, applyAlpha(COL_WARNING_BG, alphaInt));

        String warn1 = RelicText.get("overlay.recycle.warning");
        int warn1W = mc.font.width(warn1);
        drawStringAlpha(gfx, mc, warn1, warnBoxX + (warnBoxW - warn1W) / 2, warnBoxY + 4, COL_RED, alphaInt);

        String warn2 = RelicText.get("overlay.recycle.destroyed", RelicText.get("item_type." + targetItemTypeLabel));
        int warn2W = mc.font.width(warn2);
        drawStringAlpha(gfx, mc, warn2, warnBoxX + (warnBoxW - warn2W) / 2, warnBoxY + 4 + lineH, COL_WHITE, alphaInt);
        y = warnBoxY + warnBoxH + 8;

        // Buttons are only shown (and clickable) once the fade-in has finished
        if (!fadingIn && !fadingOut) {
            String yesText = RelicText.get("button.recycle");
            String noText = RelicText.get("button.cancel");
            // 8 px of padding on each side of the text.
            int yesW = mc.font.width(yesText) + 16;
            int noW = mc.font.width(noText) + 16;
            int btnH = 16;
            int spacing = 20;
            int totalBtnW = yesW + noW + spacing;
            int btnStartX = panelX + (panelW - totalBtnW) / 2;

            int yesX = btnStartX;
            int noX = btnStartX + yesW + spacing;
            int btnY = y;

            // Store for click detection
            yesBtnX = yesX; yesBtnY = btnY; yesBtnW = yesW; yesBtnH = btnH;
            noBtnX = noX; noBtnY = btnY; noBtnW = noW; noBtnH = btnH;

            // Hover detection, used only for color feedback
            double mx = mc.mouseHandler.xpos() * mc.getWindow().getGuiScaledWidth() / mc.getWindow().getScreenWidth();
            double my = mc.mouseHandler.ypos() * mc.getWindow().getGuiScaledHeight() / mc.getWindow().getScreenHeight();
            boolean yesHover = mx >= yesX && mx <= yesX + yesW && my >= btnY && my <= btnY + btnH;
            boolean noHover = mx >= noX && mx <= noX + noW && my >= btnY && my <= btnY + btnH;

            // Recycle button -- red
            int yesBg = yesHover ? applyAlpha(COL_BTN_NO_HL, (int)(alpha * 224)) : applyAlpha(COL_BTN_NO, (int)(alpha * 192));
            int yesBorder = yesHover ? applyAlpha(COL_RED, alphaInt) : applyAlpha(COL_BTN_BORDER, alphaInt);
            gfx.fill(yesX - 1, btnY - 1, yesX + yesW + 1, btnY + btnH + 1, yesBorder);
            gfx.fill(yesX, btnY, yesX + yesW, btnY + btnH, yesBg);
            int yesTextColor = yesHover ? COL_WHITE : COL_RED;
            int yesTextX = yesX + (yesW - mc.font.width(yesText)) / 2;
            // Assumes text 8 px high, so in a 16 px button the text starts 4 px down.
            int yesTextY = btnY + (btnH - 8) / 2;
            drawStringAlpha(gfx, mc, yesText, yesTextX, yesTextY, yesTextColor, alphaInt);

            // Cancel button -- green
            int noBg = noHover ? applyAlpha(COL_BTN_YES_HL, (int)(alpha * 224)) : applyAlpha(COL_BTN_YES, (int)(alpha * 192));
            int noBorder = noHover ? applyAlpha(COL_GREEN, alphaInt) : applyAlpha(COL_BTN_BORDER, alphaInt);
            gfx.fill(noX - 1, btnY - 1, noX + noW + 1, btnY + btnH + 1, noBorder);
            gfx.fill(noX, btnY, noX + noW, btnY + btnH, noBg);
            int noTextColor = noHover ? COL_WHITE : COL_GREEN;
            int noTextX = noX + (noW - mc.font.width(noText)) / 2;
            int noTextY = btnY + (btnH - 8) / 2;
            drawStringAlpha(gfx, mc, noText, noTextX, noTextY, noTextColor, alphaInt);
        }
    }

    // ===== Helpers =====

    private static void drawStringAlpha(GuiGraphics gfx, Minecraft mc, String text, int x, int y, int rgb, int alpha) {
        // Alpha has a minimum of 4, because text with a very low alpha byte may be drawn as fully
        // opaque. Only this minimum is applied, so callers must pass a value of at most 255.
        int color = (rgb & 0x00FFFFFF) | (Math.max(4, alpha) << 24);
        gfx.drawString(mc.font, text, x, y, color);
    }

    private static int applyAlpha(int argbColor, int alpha) {
        return (argbColor & 0x00FFFFFF) | (Math.max(4, Math.min(255, alpha)) << 24);
    }

    private static void drawSeparator(GuiGraphics gfx, int panelX, int panelW, int y, float alpha) {
        int sepColor = applyAlpha(COL_SEPARATOR, (int)(alpha * 128));
        gfx.fill(panelX + 10, y, panelX + panelW - 10, y + 1, sepColor);
    }

    private static String formatValue(double value, String typeName) {
        boolean isPercent = RelicText.isPercentStat(typeName);
        String suffix = isPercent ? "%" : "";
        // Whole values are shown without a decimal, so 12.0 becomes "+12" and 12.5 becomes
        // "+12.5". Values too large for an int would be clipped by the cast and fail this test.
        if (value == (int) value) {
            return String.format("+%d%s", (int) value, suffix);
        }
        return String.format("+%.1f%s", value, suffix);
    }
}
