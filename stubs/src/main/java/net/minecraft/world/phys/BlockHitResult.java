// Stand-in for Minecraft's BlockHitResult (host, not rebuilt): only what this mod calls.
package net.minecraft.world.phys;

/** Where a block was clicked; the mod only passes it along. */
public class BlockHitResult {
}
