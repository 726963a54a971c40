package com.velrovel.core;

import com.velrovel.attribute.ModAttributes;
import com.velrovel.config.RelicConfig;

import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;

public class CritSystem {
    /**
     * Immutable result of one roll; critRate holds the value after the cap, not the raw total.
     */
    public static class CritResult {
        public final boolean isCrit;
        public final double damageMultiplier;
        public final double critRate;
        public final double critDamage;

        public CritResult(boolean isCrit, double damageMultiplier, double critRate, double critDamage) {
            this.isCrit = isCrit;
            this.damageMultiplier = damageMultiplier;
            this.critRate = critRate;
            this.critDamage = critDamage;
        }
    }

    /**
     * Roll for crit and return result with damage multiplier
     */
    public static CritResult rollCrit(Player player) {
        double totalRate = getTotalCritRate(player);
        double totalDamage = getTotalCritDamage(player);

        // Apply max crit rate cap
        double cap = RelicConfig.MAX_CRIT_RATE.get();
        // A cap of zero or below disables the limit, so the rate can exceed 100 and then every
        // roll crits.
        if (cap > 0 && totalRate > cap) {
            totalRate = cap;
        }

        // Roll for crit (0-100 scale)
        boolean isCrit = Math.random() * 100 < totalRate;
        // Non-crits always get exactly 1.0, even when crit damage is high.
        double multiplier = isCrit ? getCritMultiplier(totalDamage) : 1.0;

        // The returned rate is the capped one, while the damage is uncapped.
        return new CritResult(isCrit, multiplier, totalRate, totalDamage);
    }

    /**
     * Get total crit rate: configured base + crit rate bonus from attributes
     */
    public static double getTotalCritRate(Player player) {
        double base = RelicConfig.getBaseCritRate();
        double bonus = getCritAttributeValue(player, true);
        return base + bonus;
    }

    /**
     * Get total crit damage: configured base + crit damage bonus from attributes (percentage)
     */
    public static double getTotalCritDamage(Player player) {
        double base = RelicConfig.getBaseCritDamage();
        double bonus = getCritAttributeValue(player, false);
        return base + bonus;
    }

    /**
     * Get crit attribute value from player
     * @param isCritRate true for crit rate, false for crit damage
     */
    private static double getCritAttributeValue(Player player, boolean isCritRate) {
        var attribute = isCritRate ? ModAttributes.CRIT_RATE : ModAttributes.CRIT_DAMAGE;
        AttributeInstance instance = player.getAttribute(attribute);
        // A player without the attribute registered contributes no bonus instead of failing.
        return instance != null ? instance.getValue() : 0.0;
    }

    /**
     * Calculate crit multiplier based on crit damage percentage
     * 50% crit damage = 1.0x (no crit)
     * 200% crit damage = 1.75x
     * 300% crit damage = 2.25x
     */
    public static double getCritMultiplier(double critDamagePercent) {
        // At 50%, multiplier is 1.0 (crit = normal hit)
        // Each 1% above 50% adds 0.005 to multiplier
        if (critDamagePercent <= 50.0) {
            return 1.0;
        }
        // Linear above 50%, for example 150% gives 1.0 + 100 * 0.005 = 1.5x, with no upper bound.
        return 1.0 + (critDamagePercent - 50.0) * 0.005;
    }
}
