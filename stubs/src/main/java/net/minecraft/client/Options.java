// Stand-in for Minecraft's Options (host, not rebuilt): only what this mod calls.
package net.minecraft.client;

public class Options {
    public boolean hideGui;
}
