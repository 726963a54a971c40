// Stand-in for Minecraft's CreativeModeTab (host, not rebuilt): only used as a registry key type.
package net.minecraft.world.item;

public class CreativeModeTab {
}
