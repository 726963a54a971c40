// Stand-in for Minecraft's EnchantmentHelper (host, not rebuilt): the stand-in has no enchantments.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.ItemStack;

public final class EnchantmentHelper {
    private EnchantmentHelper() {
    }

    /** Whether an enchantment on the stack has this effect; never, as no stack is enchanted here. */
    public static boolean has(ItemStack stack, DataComponentType<?> effect) {
        return false;
    }
}
