// Stand-in for Minecraft's InteractionResult (host, not rebuilt): the outcome of using something.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS,
    PASS
}
