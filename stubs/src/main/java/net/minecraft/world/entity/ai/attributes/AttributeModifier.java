// Stand-in for Minecraft's AttributeModifier (host, not rebuilt): only what this mod calls.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.Identifier;

public record AttributeModifier(Identifier id, double amount, Operation operation) {
    public enum Operation {
        /** Added to the base value. */
        ADD_VALUE,
        /** base * amount, added after the ADD_VALUE sum. */
        ADD_MULTIPLIED_BASE,
        /** Multiplies the result by (1 + amount). */
        ADD_MULTIPLIED_TOTAL
    }
}
