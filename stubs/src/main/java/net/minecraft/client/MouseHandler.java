// Stand-in for Minecraft's MouseHandler (host, not rebuilt): holds the cursor position in window pixels.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

public class MouseHandler {
    private double xpos;
    private double ypos;

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    /** Moves the cursor to a point given in GUI-scaled coordinates (what screens and overlays use). */
    public void setGuiPos(double guiX, double guiY) {
        this.xpos = guiX * Window.GUI_SCALE;
        this.ypos = guiY * Window.GUI_SCALE;
    }
}
