// Stand-in for Minecraft's AbstractContainerScreen (host, not rebuilt): only what this mod calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.ContainerScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T menu;
    protected final Component playerInventoryTitle;
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int titleLabelX = 8;
    protected int titleLabelY = 6;
    protected int inventoryLabelX = 8;
    protected int inventoryLabelY = imageHeight - 94;
    protected int leftPos;
    protected int topPos;

    protected AbstractContainerScreen(T menu, Inventory playerInventory, Component title) {
        super(title);
        this.menu = menu;
        this.playerInventoryTitle = Component.translatable("container.inventory");
    }

    public T getMenu() {
        return menu;
    }

    public int getGuiLeft() {
        return leftPos;
    }

    public int getGuiTop() {
        return topPos;
    }

    /** Centres the image in the GUI. */
    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    /**
     * Background, then the slots' items, the labels and the Foreground event (posted on
     * NeoForge.EVENT_BUS as the game does), all drawn relative to the image's top-left corner.
     */
    @Override
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        renderBg(gfx, partialTick, mouseX, mouseY);
        super.render(gfx, mouseX, mouseY, partialTick);
        gfx.translate(leftPos, topPos);
        for (Slot slot : menu.slots) {
            if (!slot.getItem().isEmpty()) {
                // Only the item is drawn; the game also draws count, durability and the
                // hovered-slot highlight.
                gfx.renderItem(slot.getItem(), slot.x, slot.y);
            }
        }
        renderLabels(gfx, mouseX, mouseY);
        NeoForge.EVENT_BUS.post(new ContainerScreenEvent.Render.Foreground(this, gfx, mouseX, mouseY));
        gfx.translate(-leftPos, -topPos);
    }

    protected abstract void renderBg(GuiGraphics gfx, float partialTick, int mouseX, int mouseY);

    protected void renderLabels(GuiGraphics gfx, int mouseX, int mouseY) {
        gfx.drawString(font, title, titleLabelX, titleLabelY, 0xFF404040, false);
        gfx.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFF404040, false);
    }

    /** Queues the tooltip of the item in the slot under the cursor, if any. */
    protected void renderTooltip(GuiGraphics gfx, int mouseX, int mouseY) {
        for (Slot slot : menu.slots) {
            ItemStack stack = slot.getItem();
            // The game shows the tooltip only while no stack is carried on the cursor; this
            // ignores the carried stack.
            if (!stack.isEmpty() && isHovering(slot.x, slot.y, 16, 16, mouseX, mouseY)) {
                gfx.setComponentTooltipForNextFrame(font, getTooltipFromItem(minecraft, stack), mouseX, mouseY);
                return;
            }
        }
    }

    protected boolean isHovering(int x, int y, int width, int height, double mouseX, double mouseY) {
        double mx = mouseX - leftPos;
        double my = mouseY - topPos;
        return mx >= x - 1 && mx < x + width + 1 && my >= y - 1 && my < y + height + 1;
    }

    /** Closing closes the menu too, on both sides (see LocalPlayer.closeContainer). */
    @Override
    public void onClose() {
        if (minecraft.player != null) {
            minecraft.player.closeContainer();
        }
        super.onClose();
    }

    /** The client menu is told it is closed, as the game does when the screen goes. */
    @Override
    public void removed() {
        if (minecraft.player != null) {
            menu.removed(minecraft.player);
        }
    }
}
