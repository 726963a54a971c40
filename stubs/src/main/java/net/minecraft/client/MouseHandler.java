// Stand-in for Minecraft's MouseHandler (host, not rebuilt): holds the cursor position in window pixels.
package net.minecraft.client;

public class MouseHandler {
    /**
     * Nothing in this class sets these; the game updates them as the cursor moves.
     */
    private double xpos;
    private double ypos;

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }
}
