// Stand-in for Minecraft's Window (host, not rebuilt): a fixed 1280x720 window at GUI scale 2.
package com.mojang.blaze3d.platform;

public class Window {
    public static final int GUI_SCALE = 2;

    /**
     * Fixed size, unlike Minecraft's, which reports the real window.
     */
    public int getScreenWidth() {
        return 1280;
    }

    public int getScreenHeight() {
        return 720;
    }

    public int getGuiScaledWidth() {
        return getScreenWidth() / GUI_SCALE;
    }

    public int getGuiScaledHeight() {
        return getScreenHeight() / GUI_SCALE;
    }
}
