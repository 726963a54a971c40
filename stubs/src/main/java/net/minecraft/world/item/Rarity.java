// Stand-in for Minecraft's Rarity (host, not rebuilt): only what this mod calls.
package net.minecraft.world.item;

public enum Rarity {
    COMMON,
    UNCOMMON,
    RARE,
    EPIC
}
