// Stand-in for Minecraft's NumberProvider (host, not rebuilt): a number for rolls and counts.
package net.minecraft.world.level.storage.loot.providers.number;

public interface NumberProvider {
}
