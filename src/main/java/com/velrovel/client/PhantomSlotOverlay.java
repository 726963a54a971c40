/*
 * Draws two extra "phantom" hand slots inside the survival and creative inventory screens, handles
 * clicks on them, shows their tooltips, and draws an on-screen countdown badge while a combat lock
 * is running. Each foreground render finds the slot positions from the menu's slots and records
 * the GUI origin and the hovered slot; the click handler and the tooltip pass then reuse those
 * values. The phantom items, their active flags and the lock deadline are static client copies:
 * handleSync writes them from server data, and local clicks change them. Every change is also
 * pushed into the player's PhantomSlotCapability, and clicks send toggle or update packets to the
 * server.
 */
package com.velrovel.client;

import com.velrovel.config.RelicConfig;
import com.velrovel.core.PhantomSlotCapability;
import com.velrovel.handler.PhantomSlotHandler;
import com.velrovel.network.PhantomSlotTogglePacket;
import com.velrovel.network.PhantomSlotUpdatePacket;
import com.velrovel.util.RelicText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ContainerScreenEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Slot positions, hover and GUI origin are per-instance and refreshed each frame, while the synced
 * item and lock data is static, so it is shared by every instance and outlasts any one screen.
 */
@OnlyIn(Dist.CLIENT)
public class PhantomSlotOverlay {
    
    /**
     * The border spans the full 18 pixels, while the inner area and the hit box use SLOT_SIZE - 2,
     * which is 16 pixels, the size of a rendered item.
     */
    private static final int SLOT_SIZE = 18; // Vanilla slot boyutu (border dahil)
    private static final int COLOR_ACTIVE_BORDER = 0xFF00CC00;
    private static final int COLOR_INACTIVE_BORDER = 0xFF666666;
    private static final int COLOR_LOCKED_BORDER = 0xFFFF3333;
    /**
     * Drawn last over the 16x16 item area, with alpha 0x80, so the item stays visible under a
     * translucent highlight.
     */
    private static final int COLOR_HOVER = 0x80FFFFFF;
    private static final int COLOR_SLOT_INNER = 0xFF373737; // Vanilla slot iç renk
    private static final int COLOR_LOCKED_OVERLAY = 0x66AA0000;
    
    // Phantom slot GUI pozisyonları (scaled GUI koordinatları)
    private final int[] slotGuiX = new int[2];
    /**
     * Index 0 is the mainhand phantom slot and index 1 the offhand one; the values are
     * menu-relative, so they do not include the screen's left or top offset.
     */
    private final int[] slotGuiY = new int[2];
    /**
     * Stays false until a foreground frame has found the anchor slot, so clicks and tooltips are
     * ignored until then.
     */
    private boolean slotsValid = false;
    
    // Cached GUI position
    private int cachedGuiLeft = 0;
    /**
     * Copied from the screen in the foreground pass, because the click handler only has absolute
     * mouse coordinates and needs this origin to convert them.
     */
    private int cachedGuiTop = 0;
    
    // Hover takibi
    private int hoveredSlot = -1;
    /**
     * Absolute wall-clock deadline in milliseconds; 0 or any past time means no lock. hoveredSlot
     * above is -1 when the mouse is over neither phantom slot.
     */
    private static long combatLockClientUntilMs = 0L;
    
    // Client-side sync data
    private static ItemStack clientMainhand = ItemStack.EMPTY;
    /**
     * Both stacks start as EMPTY, so getClientSlot never returns null before the first sync.
     */
    private static ItemStack clientOffhand = ItemStack.EMPTY;
    private static boolean clientMainhandActive = false;
    private static boolean clientOffhandActive = false;
    
    // === YARDIMCI ===
    
    private boolean isApplicableScreen(Screen screen) {
        // The config check comes first, so turning phantom slots off silences the drawing, click
        // and tooltip handlers that call this method.
        if (!RelicConfig.isPhantomSlotsEnabled()) return false;
        return screen instanceof InventoryScreen || screen instanceof CreativeModeInventoryScreen;
    }

    /**
     * Slot'u inventory index'ine göre slot listesinde arar.
     */
    private int[] findSlotPosition(AbstractContainerScreen<?> screen, int inventoryIndex) {
        // Returns the menu-relative position of the first slot whose container is the player
        // Inventory and whose index matches, or null if there is no such slot.
        List<Slot> slots = screen.getMenu().slots;

        for (Slot slot : slots) {
            // Slots from other containers in the same menu can share an index number, so the
            // container type is checked as well.
            if (slot.container instanceof Inventory && slot.getSlotIndex() == inventoryIndex) {
                // Slot'un GUI koordinatı (0-based menu coordinate)
                return new int[]{slot.x, slot.y};
            }
        }
        return null;
    }
    
    /**
     * Slot pozisyonlarını hesaplar (slot listesinden dinamik olarak bulur).
     * Böylece farklı GUI scale/layout varyantlarında panel konumu doğru kalır.
     */
    private boolean computeSlotPositions(AbstractContainerScreen<?> screen) {
        // Creative layout: the phantom slots sit in the same row as inventory index 36, one and
        // two slot widths to its right; a slot at (54,33) gives (73,33) and (92,33).
        if (screen instanceof CreativeModeInventoryScreen) {
            int[] bootsPos = findSlotPosition(screen, 36);

            if (bootsPos == null) {
                slotsValid = false;
                return false;
            }

            slotGuiX[0] = bootsPos[0] + 19;
            slotGuiY[0] = bootsPos[1];
            slotGuiX[1] = bootsPos[0] + 38;
            slotGuiY[1] = bootsPos[1];
        } else {
            // Survival envanteri söz konusu.
            int[] offhandPos = findSlotPosition(screen, Inventory.SLOT_OFFHAND);
            // Survival layout: the phantom slots are stacked directly above the offhand slot; an
            // offhand slot at (77,62) gives (77,26) for mainhand and (77,44) for offhand.
            if (offhandPos == null) {
                slotsValid = false;
                return false;
            }
            slotGuiX[0] = offhandPos[0];
            slotGuiY[0] = offhandPos[1] - 36;
            slotGuiX[1] = offhandPos[0];
            slotGuiY[1] = offhandPos[1] - 18;
        }

        // A missing anchor slot, for example on a creative tab without player slots, makes both
        // branches return false and turns hit-testing off.
        slotsValid = true;
        return true;
    }
    
    // === FOREGROUND ÇİZİMİ ===
    
    @SubscribeEvent
    public void onGuiDrawForeground(ContainerScreenEvent.Render.Foreground event) {
        Screen screen = event.getContainerScreen();
        // The cast below depends on this check, because both accepted screen types are container
        // screens.
        if (!isApplicableScreen(screen)) return;
        
        AbstractContainerScreen<?> invScreen = (AbstractContainerScreen<?>) screen;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) return;
        // Positions are recomputed every frame, so switching creative tabs or resizing moves the
        // panel with the slots.
        if (!computeSlotPositions(invScreen)) return;

        cachedGuiLeft = invScreen.getGuiLeft();
        cachedGuiTop = invScreen.getGuiTop();

        // Fare pozisyonunu bul (event.getMouseX() zaten scaled GUI koordinatında).
        double mx = event.getMouseX() - cachedGuiLeft;
        double my = event.getMouseY() - cachedGuiTop;
        // hoveredSlot is written only here, so the tooltip pass and the click handler act on the
        // hover state from the most recent foreground frame.
        hoveredSlot = getSlotAt(mx, my);

        GuiGraphics gfx = event.getGuiGraphics();
        boolean combatLocked = isClientCombatLocked();

        // Phantom slotları çiz
        for (int i = 0; i < 2; i++) {
            // Slot coordinates are passed without the GUI origin because the foreground pass draws
            // relative to the container's top-left corner, which is also why the mouse was shifted
            // by the origin above.
            drawPhantomSlot(gfx, mc, getClientSlot(i), isClientSlotActive(i), i, slotGuiX[i], slotGuiY[i], combatLocked);
        }
    }
    
    /**
     * Layers are drawn in order: border, inner fill, item or empty hint, lock overlay, hover
     * highlight, status dot. Each later fill covers the earlier ones, so changing the order
     * changes what stays visible.
     */
    private void drawPhantomSlot(GuiGraphics gfx, Minecraft mc, ItemStack stack, boolean active, int index,
                               int x, int y, boolean combatLocked) {
        boolean isHovered = hoveredSlot == index;
        
        // Dış kenar (border)
        int borderColor = combatLocked ? COLOR_LOCKED_BORDER : (active ? COLOR_ACTIVE_BORDER : COLOR_INACTIVE_BORDER);
        // The border is 18 pixels square, from x-1 to x+17, and is one pixel larger on each side
        // than the 16-pixel inner fill; for x=77 it covers 76 to 93.
        gfx.fill(x - 1, y - 1, x + SLOT_SIZE - 1, y + SLOT_SIZE - 1, borderColor);
        
        // Slot iç alanı (vanilla slot materyali ile uyumlu)
        gfx.fill(x, y, x + SLOT_SIZE - 2, y + SLOT_SIZE - 2, COLOR_SLOT_INNER);
        
        // İtem çizimi
        if (!stack.isEmpty()) {
            gfx.renderItem(stack, x, y);
            gfx.renderItemDecorations(mc.font, stack, x, y);
            
            // Devre dışı ise soluk overlay
            if (!active) {
                // Darkens an inactive slot's item with a semi-transparent black fill so a stored
                // but disabled item looks faded.
                gfx.fill(x, y, x + 16, y + 16, 0x80000000);
            }
        } else {
            // Boş slot ipucu — ilgili el türünü belli et
            String emptyHint = index == 0 ? "⚔" : "⛏";
            // Shown only for an empty slot; the two symbols tell the mainhand slot from the
            // offhand slot.
            gfx.drawString(mc.font, emptyHint, x + 3, y + 3, 0xFF555555);
        }

        if (combatLocked) {
            // Drawn after the item, so a lock covers both a filled slot and the empty hint; the
            // hover highlight is still added on top.
            gfx.fill(x, y, x + 16, y + 16, COLOR_LOCKED_OVERLAY);
            gfx.drawString(mc.font, "X", x + 5, y + 3, 0xFFFF6666);
        }
        
        // Hover highlight
        if (isHovered) {
            gfx.fill(x, y, x + 16, y + 16, COLOR_HOVER);
        }
        
        // Durum noktası (alt kısımda küçük ışık)
        int dotColor = combatLocked ? 0xFFFF3333 : (active ? 0xFF00FF00 : 0xFF444444);
        // The dot spans x+6 to x+10 and y+16 to y+19, so it crosses the bottom border row and
        // extends two pixels below the slot.
        gfx.fill(x + 6, y + SLOT_SIZE - 2, x + 10, y + SLOT_SIZE + 1, dotColor);
    }
    
    // === MOUSE INPUT (sol tık = yerleştir/çıkar, sağ tık = toggle) ===
    
    @SubscribeEvent
    public void onGuiMouseClick(ScreenEvent.MouseButtonPressed.Pre event) {
        Screen screen = event.getScreen();
        // slotsValid and the cached origin come from the last foreground frame, so a click before
        // any frame has been drawn does nothing here.
        if (!isApplicableScreen(screen) || !slotsValid) return;
        
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) return;

        // Fare pozisyonu — ScreenEvent.MouseButtonPressed event'inin mouseX/mouseY'si
        // zaten scaled GUI koordinatında; tekrar ölçeklemeye gerek yok.
        double mx = event.getMouseX() - cachedGuiLeft;
        // The mouse position is made container-relative with the same origin used for drawing, so
        // the hit test matches what is on screen.
        double my = event.getMouseY() - cachedGuiTop;

        int clicked = getSlotAt(mx, my);
        if (clicked == -1) return;

        // The event is cancelled before the lock and button checks, so any click on a phantom
        // slot, even when locked, invalid or with a middle button, never reaches the inventory
        // screen underneath.
        event.setCanceled(true);

        if (isClientCombatLocked()) {
            return;
        }

        int btn = event.getButton();

        if (btn == 1) {
            // SAĞ TIK — aktif/pasif toggle
            ClientPacketDistributor.sendToServer(new PhantomSlotTogglePacket(clicked));
            // The local flag is flipped at once instead of waiting for the server; a later
            // handleSync replaces it with the server's value.
            setClientSlotActive(clicked, !isClientSlotActive(clicked));
        } else if (btn == 0) {
            // SOL TIK — yerleştir/çıkar
            ItemStack carried = player.containerMenu.getCarried();
            ItemStack inSlot = getClientSlot(clicked);

            // Three cases: empty cursor over a filled slot picks the item up; a valid carried item
            // is placed, swapping out any stored item; anything else, including an empty cursor on
            // an empty slot, leaves everything unchanged.
            if (carried.isEmpty() && !inSlot.isEmpty()) {
                // Slottan al → imleç
                ClientPacketDistributor.sendToServer(new PhantomSlotUpdatePacket(clicked, ItemStack.EMPTY));
                // Copies keep the cursor stack and the cached slot stack from being the same
                // object, so changing one cannot change the other.
                player.containerMenu.setCarried(inSlot.copy());
                setClientSlot(clicked, ItemStack.EMPTY);
            } else if (!carried.isEmpty() && PhantomSlotCapability.isValidPhantomItem(carried)) {
                // Geçerli silah/alet → slota yerleştir
                ClientPacketDistributor.sendToServer(new PhantomSlotUpdatePacket(clicked, carried.copy()));
                // The packet and the local cache each get their own copy of the carried stack.
                setClientSlot(clicked, carried.copy());
                // Eski item imleçte varsa (swap)
                if (!inSlot.isEmpty()) {
                    player.containerMenu.setCarried(inSlot.copy());
                } else {
                    // When the slot was empty, placing clears the cursor; the carried stack now
                    // exists only as the phantom copy.
                    player.containerMenu.setCarried(ItemStack.EMPTY);
                }
            }
            // Değilse: geçersiz item, phantom slot yerleştirmeye izin verme
        }
    }
    
    // === TOOLTIP RENDER (Post — interaktif hover bilgisi) ===
    
    @SubscribeEvent
    public void onGuiDrawPost(ScreenEvent.Render.Post event) {
        Screen screen = event.getScreen();
        // hoveredSlot can only be set by a foreground frame in which the positions were found, and
        // slotsValid is checked again in case a later frame lost the anchor.
        if (!isApplicableScreen(screen) || hoveredSlot == -1 || !slotsValid) return;
        
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) return;
        
        ItemStack phantomItem = getClientSlot(hoveredSlot);
        boolean active = isClientSlotActive(hoveredSlot);
        // Any index other than 0 is labelled as offhand, the same index rule used by getClientSlot
        // and isClientSlotActive.
        String slotName = hoveredSlot == 0 ? RelicText.get("phantom.mainhand") : RelicText.get("phantom.offhand");
        
        GuiGraphics gfx = event.getGuiGraphics();
        
        if (!phantomItem.isEmpty()) {
            // Slot dolu: İteme ait tam tooltip + phantom slot bilgisi
            List<Component> tooltip = Screen.getTooltipFromItem(mc, phantomItem);
            tooltip.add(Component.literal(""));
            tooltip.add(Component.literal(ChatFormatting.GRAY + "--- " + slotName + " ---"));
            if (isClientCombatLocked()) {
                tooltip.add(Component.literal(ChatFormatting.RED + RelicText.get("phantom.combat_locked")));
                // The remaining seconds are rounded up by getClientCombatRemainingSeconds, so the
                // tooltip never shows 0 while the lock is still running.
                tooltip.add(Component.literal(ChatFormatting.GRAY + RelicText.get("phantom.available_in", getClientCombatRemainingSeconds())));
            }
            tooltip.add(Component.literal(
                (active ? ChatFormatting.GREEN + "● " + RelicText.get("phantom.active") : ChatFormatting.DARK_GRAY + "○ " + RelicText.get("phantom.inactive"))
                + ChatFormatting.GRAY + " " + RelicText.get("phantom.toggle_hint")));
            
            if (active) {
                tooltip.add(Component.literal(ChatFormatting.YELLOW + RelicText.get("phantom.override", hoveredSlot == 0 ? RelicText.get("item_type.mainhand") : RelicText.get("item_type.offhand"))));
            }
            
            tooltip.add(Component.literal(""));
            tooltip.add(Component.literal(ChatFormatting.DARK_GRAY + RelicText.get("mod_name")));
            
            // The tooltip is queued for the next frame at the absolute mouse position, not the
            // container-relative one used for hit-testing.
            gfx.setComponentTooltipForNextFrame(mc.font, tooltip, event.getMouseX(), event.getMouseY());
        } else {
            // Slot boş: Yardım metni
            List<Component> tooltip = new ArrayList<>(Arrays.asList(
                Component.literal(ChatFormatting.GOLD + slotName),
                Component.literal(isClientCombatLocked() ? ChatFormatting.RED + RelicText.get("phantom.combat_locked") : ChatFormatting.GRAY + RelicText.get("phantom.place_weapon")),
                Component.literal(isClientCombatLocked() ? ChatFormatting.GRAY + RelicText.get("phantom.available_in", getClientCombatRemainingSeconds()) : ChatFormatting.GRAY + RelicText.get("phantom.without_holding")),
                Component.literal(""),
                Component.literal(ChatFormatting.DARK_GRAY + RelicText.get("phantom.left_click")),
                Component.literal(ChatFormatting.DARK_GRAY + RelicText.get("phantom.right_click")),
                Component.literal(""),
                Component.literal(ChatFormatting.DARK_GRAY + RelicText.get("mod_name"))
            ));
            
            // The empty-slot help switches its second and third lines to the lock message and
            // countdown while a lock is active.
            gfx.setComponentTooltipForNextFrame(mc.font, tooltip, event.getMouseX(), event.getMouseY());
        }
    }

    @SubscribeEvent
    public void onRenderCombatLock(RenderGuiEvent.Post event) {
        // Drawn on the in-game HUD after the normal GUI, whether or not a screen is open, and
        // skipped when the GUI is hidden.
        if (!RelicConfig.isPhantomSlotsEnabled() || !isClientCombatLocked()) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.options.hideGui) return;

        int seconds = getClientCombatRemainingSeconds();
        int[] badgeSize = getCombatLockBadgeSize(mc, seconds);
        int[] badgePos = resolveCombatLockBadgePosition(mc, badgeSize[0], badgeSize[1]);
        drawCombatLockBadge(event.getGuiGraphics(), mc, badgePos[0], badgePos[1], badgeSize[0], badgeSize[1], seconds);
    }

    /**
     * The badge is a fixed 34 by 34 square.
     */
    private static int[] getCombatLockBadgeSize(Minecraft mc, int seconds) {
        int width = 34;
        int height = 34;
        return new int[]{width, height};
    }

    private static int[] resolveCombatLockBadgePosition(Minecraft mc, int width, int height) {
        int screenW = mc.getWindow().getGuiScaledWidth();
        int screenH = mc.getWindow().getGuiScaledHeight();
        int x;
        int y;
        int hotbarWidth = 182;
        // Trimming and upper-casing make config values such as " top_left " match the cases below;
        // any unrecognised value falls through to HOTBAR_LEFT.
        String anchor = RelicConfig.PHANTOM_COMBAT_HUD_ANCHOR.get().trim().toUpperCase(Locale.ROOT);

        switch (anchor) {
            case "HOTBAR_RIGHT":
                // Places the badge 6 pixels right of the 182-pixel hotbar; with a scaled width of
                // 427, x = 213 + 91 + 6 = 310.
                x = (screenW / 2) + (hotbarWidth / 2) + 6;
                y = screenH - 23;
                break;
            case "TOP_LEFT":
                x = 8;
                y = 8;
                break;
            case "TOP_RIGHT":
                x = screenW - width - 8;
                y = 8;
                break;
            case "BOTTOM_LEFT":
                x = 8;
                y = screenH - height - 8;
                break;
            case "BOTTOM_RIGHT":
                x = screenW - width - 8;
                y = screenH - height - 8;
                break;
            case "CENTER":
                x = (screenW - width) / 2;
                y = (screenH - height) / 2;
                break;
            case "HOTBAR_LEFT":
            default:
                // Places the badge 6 pixels left of the hotbar; with a scaled width of 427 and
                // width 34, x = 213 - 91 - 34 - 6 = 82.
                x = (screenW / 2) - (hotbarWidth / 2) - width - 6;
                y = screenH - 23;
                break;
        }

        // Config offsets are added after the anchor position, so they move the badge relative to
        // whichever anchor was chosen.
        x += RelicConfig.PHANTOM_COMBAT_HUD_X_OFFSET.get();
        y += RelicConfig.PHANTOM_COMBAT_HUD_Y_OFFSET.get();

        // Clamping keeps the whole badge on screen; with a scaled width of 427, an x of 420
        // becomes 393. If the screen is narrower than the badge, the minimum goes negative and the
        // maximum then forces 0.
        x = Math.max(0, Math.min(screenW - width, x));
        y = Math.max(0, Math.min(screenH - height, y));
        return new int[]{x, y};
    }

    private static void drawCombatLockBadge(GuiGraphics gfx, Minecraft mc, int x, int y, int width, int height, int seconds) {
        // With the height fixed at 34, the seconds text is drawn at y+23, in the badge's lower
        // part below the icon.
        String text = seconds + "s";
        // Centres the text by splitting the leftover width evenly; integer division puts any odd
        // pixel on the right side.
        int centeredTextX = x + (width - mc.font.width(text)) / 2;

        // Three nested fills, each inset further, build a layered background before the frame and
        // icon are drawn over it.
        gfx.fill(x, y, x + width, y + height, 0xD0061012);
        gfx.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xE0192C2C);
        gfx.fill(x + 3, y + 3, x + width - 3, y + height - 3, 0xE00E191B);
        drawBadgeFrame(gfx, x, y, width, height);
        // A thin bar behind the countdown text, drawn before the text so the text appears on top
        // of it.
        gfx.fill(x + 5, y + 23, x + width - 5, y + 25, 0x80B83A31);
        drawCombatLockIcon(gfx, x + 7, y + 3);
        gfx.drawString(mc.font, text, centeredTextX, y + 23, 0xFFFFD98B, true);
    }

    /**
     * Light and dark edges alternate, with top and left light and bottom and right dark, and the
     * corners are left open by the 2-pixel insets.
     */
    private static void drawBadgeFrame(GuiGraphics gfx, int x, int y, int width, int height) {
        gfx.fill(x + 2, y, x + width - 2, y + 1, 0xFFE6CF7A);
        gfx.fill(x + 2, y + height - 1, x + width - 2, y + height, 0xFF5A4725);
        gfx.fill(x, y + 2, x + 1, y + height - 2, 0xFFE6CF7A);
        gfx.fill(x + width - 1, y + 2, x + width, y + height - 2, 0xFF5A4725);

        gfx.fill(x + 2, y + 2, x + 7, y + 4, 0xFFBBA765);
        gfx.fill(x + 2, y + height - 4, x + 7, y + height - 2, 0xFF6D5A2C);
        gfx.fill(x + width - 7, y + 2, x + width - 2, y + 4, 0xFFBBA765);
        gfx.fill(x + width - 7, y + height - 4, x + width - 2, y + height - 2, 0xFF6D5A2C);
    }

    /**
     * The icon is a fixed 19 by 20 pixel drawing; with the offsets used by drawCombatLockBadge, it
     * sits inside the 34-pixel badge above the text line.
     */
    private static void drawCombatLockIcon(GuiGraphics gfx, int x, int y) {
        // Dış çerçeve ve iç zemin
        gfx.fill(x, y + 3, x + 19, y + 20, 0xFF2B1412);
        gfx.fill(x + 1, y + 2, x + 18, y + 19, 0xFFBBA765);
        gfx.fill(x + 3, y + 4, x + 16, y + 17, 0xFF201F20);

        gfx.fill(x + 5, y + 2, x + 8, y + 4, 0xFF5EF2FF);
        gfx.fill(x + 3, y + 4, x + 6, y + 6, 0xFF5EF2FF);

        gfx.fill(x + 10, y + 3, x + 16, y + 5, 0xFFE8E5D4);
        gfx.fill(x + 8, y + 5, x + 13, y + 7, 0xFFE8E5D4);
        gfx.fill(x + 6, y + 7, x + 11, y + 9, 0xFFE8E5D4);
        gfx.fill(x + 5, y + 9, x + 8, y + 12, 0xFFE8E5D4);
        gfx.fill(x + 4, y + 12, x + 9, y + 14, 0xFF7A4927);

        // Gövde
        gfx.fill(x + 8, y + 10, x + 14, y + 16, 0xFFEBA23A);
        gfx.fill(x + 9, y + 7, x + 13, y + 10, 0xFFFFD98B);
        gfx.fill(x + 10, y + 12, x + 12, y + 15, 0xFF301606);
    }
    
    // === SLOT HİT-TEST ===
    
    /**
     * Fare pozisyonunu test eder. guiX/guiY scaled GUI koordinatında (GuiGraphics koordinatı).
     * Slot positions da scaled GUI koordinatında (0-based).
     */
    private int getSlotAt(double guiX, double guiY) {
        // Returns -1 until positions have been found, so no slot counts as hovered or clicked
        // before that.
        if (!slotsValid) return -1;
        
        for (int i = 0; i < 2; i++) {
            // The hit box is half-open and 16 pixels square; a slot at x=77 accepts 77.0 up to but
            // not including 93.0, so it does not include the outer border.
            if (guiX >= slotGuiX[i] && guiX < slotGuiX[i] + SLOT_SIZE - 2
                && guiY >= slotGuiY[i] && guiY < slotGuiY[i] + SLOT_SIZE - 2) {
                return i;
            }
        }
        return -1;
    }
    
    // === CLIENT SYNC ===
    
    public static void handleSync(ItemStack mainhand, ItemStack offhand,
                                  boolean mainhandActive, boolean offhandActive,
                                  boolean combatLocked, int combatLockRemainingSeconds) {
        if (combatLocked) {
            // The server's remaining seconds become a local deadline; 5 seconds gives now + 5000
            // ms, and a negative value is clamped to now, which already counts as unlocked.
            combatLockClientUntilMs = System.currentTimeMillis() + (Math.max(0, combatLockRemainingSeconds) * 1000L);
        } else {
            combatLockClientUntilMs = 0L;
        }
        // The incoming stacks are copied, so the static cache does not share objects with the data
        // that was passed in.
        clientMainhand = mainhand.copy();
        clientOffhand = offhand.copy();
        clientMainhandActive = mainhandActive;
        clientOffhandActive = offhandActive;
        
        // Keeps the player's capability in step with the synced values.
        updateClientAttachment();
    }

    private static boolean isClientCombatLocked() {
        // The comparison is strict, so the lock ends at the deadline millisecond itself.
        return combatLockClientUntilMs > System.currentTimeMillis();
    }

    private static int getClientCombatRemainingSeconds() {
        long remainingMs = combatLockClientUntilMs - System.currentTimeMillis();
        if (remainingMs <= 0) return 0;
        // Rounds up to whole seconds: 1500 ms gives (1500+999)/1000 = 2, 1000 ms gives 1, and 1 ms
        // still gives 1.
        return (int) ((remainingMs + 999) / 1000);
    }
    
    private static ItemStack getClientSlot(int index) {
        // Any index other than 0, not only 1, returns the offhand stack.
        return index == 0 ? clientMainhand : clientOffhand;
    }
    
    private static boolean isClientSlotActive(int index) {
        return index == 0 ? clientMainhandActive : clientOffhandActive;
    }
    
    private static void setClientSlot(int index, ItemStack stack) {
        if (index == 0) clientMainhand = stack;
        else clientOffhand = stack;
        // Every local write goes through updateClientAttachment, so the capability matches the
        // cache after each change.
        updateClientAttachment();
    }
    
    private static void setClientSlotActive(int index, boolean active) {
        if (index == 0) clientMainhandActive = active;
        else clientOffhandActive = active;
        updateClientAttachment();
    }
    
    /**
     * Does nothing when there is no local player; the next handleSync or local change copies the
     * cache across once a player exists.
     */
    private static void updateClientAttachment() {
        Player player = Minecraft.getInstance().player;
        if (player == null) return;
        PhantomSlotCapability cap = PhantomSlotHandler.getSlots(player);
        cap.setPhantomMainhand(clientMainhand);
        cap.setPhantomOffhand(clientOffhand);
        cap.setPhantomMainhandActive(clientMainhandActive);
        cap.setPhantomOffhandActive(clientOffhandActive);
    }
}
