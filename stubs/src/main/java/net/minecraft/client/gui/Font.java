// Stand-in for Minecraft's Font (host, not rebuilt): fixed width, 6 px a character, 9 px a line.
package net.minecraft.client.gui;

public class Font {
    public final int lineHeight = 9;

    /** Width in GUI pixels; a formatting code (section sign and the character after it) takes no room. */
    public int width(String text) {
        int chars = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\u00a7' && i + 1 < text.length()) {
                i++;
            } else {
                chars++;
            }
        }
        return chars * 6;
    }
}
