// Stand-in for Minecraft's GuiGraphics (host, not rebuilt): draws nothing, records what a frame draws.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Every string, filled rectangle and item is kept in a readable list, in the order drawn and
 * in screen (GUI-scaled) coordinates. Whatever falls wholly outside an active scissor area is not kept,
 * as it would not be seen.
 */
public class GuiGraphics {
    public record Text(String text, int x, int y, int color) {
    }

    public record Rect(int x1, int y1, int x2, int y2, int color) {
    }

    public record Item(ItemStack stack, int x, int y) {
    }

    private final List<Text> texts = new ArrayList<>();
    private final List<Rect> rects = new ArrayList<>();
    private final List<Item> items = new ArrayList<>();
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private int offsetX;
    private int offsetY;

    public List<Text> texts() {
        return texts;
    }

    public List<Rect> rects() {
        return rects;
    }

    public List<Item> items() {
        return items;
    }

    /** Moves the origin of what follows, as the host does around a container screen's labels. */
    public void translate(int dx, int dy) {
        offsetX += dx;
        offsetY += dy;
    }

    public void drawString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x, y, color, true);
    }

    public void drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        int ax = x + offsetX;
        int ay = y + offsetY;
        if (visible(ax, ay, ax + font.width(text), ay + font.lineHeight)) {
            texts.add(new Text(text, ax, ay, color));
        }
    }

    public void drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        drawString(font, text.getString(), x, y, color, shadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        int ax1 = Math.min(x1, x2) + offsetX;
        int ay1 = Math.min(y1, y2) + offsetY;
        int ax2 = Math.max(x1, x2) + offsetX;
        int ay2 = Math.max(y1, y2) + offsetY;
        int[] clip = scissors.peek();
        if (clip != null) {
            ax1 = Math.max(ax1, clip[0]);
            ay1 = Math.max(ay1, clip[1]);
            ax2 = Math.min(ax2, clip[2]);
            ay2 = Math.min(ay2, clip[3]);
        }
        if (ax1 < ax2 && ay1 < ay2) {
            rects.add(new Rect(ax1, ay1, ax2, ay2, color));
        }
    }

    public void renderItem(ItemStack stack, int x, int y) {
        int ax = x + offsetX;
        int ay = y + offsetY;
        if (visible(ax, ay, ax + 16, ay + 16)) {
            items.add(new Item(stack, ax, ay));
        }
    }

    /** Count and durability bar; nothing of it is recorded beyond the item itself. */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
    }

    /** A tooltip drawn on top at the end of the frame; accepted and not recorded. */
    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int x, int y) {
    }

    /** Clips what follows to the given area (intersected with any enclosing one) until disableScissor. */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        int[] area = {x1 + offsetX, y1 + offsetY, x2 + offsetX, y2 + offsetY};
        int[] outer = scissors.peek();
        if (outer != null) {
            area = new int[] {Math.max(area[0], outer[0]), Math.max(area[1], outer[1]),
                    Math.min(area[2], outer[2]), Math.min(area[3], outer[3])};
        }
        scissors.push(area);
    }

    public void disableScissor() {
        // With no area open this throws NoSuchElementException; the game throws
        // IllegalStateException.
        scissors.pop();
    }

    private boolean visible(int x1, int y1, int x2, int y2) {
        int[] clip = scissors.peek();
        return clip == null || (x1 < clip[2] && x2 > clip[0] && y1 < clip[3] && y2 > clip[1]);
    }
}
