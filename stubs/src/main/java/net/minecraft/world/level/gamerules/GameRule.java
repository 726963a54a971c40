// Stand-in for Minecraft's GameRule (host, not rebuilt): a named rule with a default value.
package net.minecraft.world.level.gamerules;

public record GameRule<T>(String name, T defaultValue) {
}
