// Stand-in for Minecraft's KeyEvent (host, not rebuilt): a key press as the keyboard handler reports it.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
}
