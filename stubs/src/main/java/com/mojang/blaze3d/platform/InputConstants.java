// Stand-in for Minecraft's InputConstants (host, not rebuilt): only what this mod calls.
package com.mojang.blaze3d.platform;

public class InputConstants {
    /** Kind of input a key code belongs to. */
    public enum Type {
        /**
         * Minecraft's own Type also has SCANCODE and MOUSE.
         */
        KEYSYM
    }
}
