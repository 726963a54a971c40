// Stand-in for Minecraft's EnchantmentEffectComponents (host, not rebuilt): only what this mod calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.component.DataComponentType;

public final class EnchantmentEffectComponents {
    public static final DataComponentType<Object> PREVENT_ARMOR_CHANGE = new DataComponentType<>("minecraft:prevent_armor_change");

    private EnchantmentEffectComponents() {
    }
}
