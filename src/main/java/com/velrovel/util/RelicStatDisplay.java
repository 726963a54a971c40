/*
 * Works out the value a relic stat shows by multiplying the raw value by three factors in turn:
 * the item's material tier multiplier, an offhand efficiency factor when the slot is the offhand,
 * and a per-stat scaling from config. It then formats the result through the stat type. The
 * overloads without a slot pass null, so they never apply the offhand factor. detectEquippedSlot
 * finds which slot holds this exact stack, which callers can pass as that slot.
 */
package com.velrovel.util;

import com.velrovel.config.RelicConfig;
import com.velrovel.core.MaterialTier;
import com.velrovel.core.StatType;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class RelicStatDisplay {
    private RelicStatDisplay() {}

    public static double effectiveValue(ItemStack stack, StatType type, double rawValue) {
        return effectiveValue(stack, type, rawValue, null);
    }

    public static double effectiveValue(ItemStack stack, StatType type, double rawValue, EquipmentSlot slot) {
        if (type == null) return rawValue;
        double value = rawValue;
        // A null or empty stack skips the tier multiplier, so only the slot and stat factors
        // apply.
        if (stack != null && !stack.isEmpty()) value *= MaterialTier.fromItem(stack).getStatMultiplier();
        if (slot == EquipmentSlot.OFFHAND) value *= RelicConfig.getOffhandStatEfficiency();
        // Example: raw 10, tier multiplier 1.5, offhand efficiency 0.5 and stat scaling 2 give 10
        // × 1.5 × 0.5 × 2 = 15.
        return value * statScaling(type);
    }

    public static String formatBonus(ItemStack stack, StatType type, double rawValue) {
        return formatBonus(stack, type, rawValue, null);
    }

    public static String formatBonus(ItemStack stack, StatType type, double rawValue, EquipmentSlot slot) {
        // With no type there is no scaling or type formatting, so raw 5.0 becomes "+5.0".
        if (type == null) return "+" + rawValue;
        return type.formatBonus(effectiveValue(stack, type, rawValue, slot));
    }

    public static EquipmentSlot detectEquippedSlot(Player player, ItemStack stack) {
        if (player == null || stack == null || stack.isEmpty()) return null;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack equipped = player.getItemBySlot(slot);
            // The test compares references, so an equal copy of the stack does not match, and the
            // first matching slot in enum order wins.
            if (equipped == stack) return slot;
        }
        return null;
    }

    private static double statScaling(StatType type) {
        return switch (type) {
            case DEF_FLAT -> RelicConfig.getDefFlatScaling();
            case DEF_PERCENT -> RelicConfig.getDefPercentScaling();
            case HP_FLAT -> RelicConfig.getHpFlatScaling();
            case HP_PERCENT -> RelicConfig.getHpPercentScaling();
            case ATK_FLAT -> RelicConfig.getAtkFlatScaling();
            case ATK_PERCENT -> RelicConfig.getAtkPercentScaling();
            // Any other stat type keeps its value unscaled.
            default -> 1.0;
        };
    }
}
