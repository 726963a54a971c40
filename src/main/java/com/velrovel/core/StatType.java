/*
 * Defines every relic stat with its display text, main-stat growth, substat roll ranges and
 * substat weight, and formats values for tooltips. Each constant passes its numbers by position to
 * the constructor, and the trailing values become the substat roll tiers. Static maps are filled
 * after all constants are built, and they give each equipment slot its main-stat candidates with
 * integer weights. getSubStatPool lists the stats a piece can roll as substats once its main stat
 * is chosen. fromString turns a stored enum name back into a constant.
 */
package com.velrovel.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.EquipmentSlot;

public enum StatType {
    /**
     * Arguments after the symbol are: substat weight, main-stat base, main-stat gain per level,
     * substat min and max at creation, min and max per upgrade, then four roll tiers; every
     * constant here supplies its own tiers.
     */
    ATK_FLAT("ATK", "Attack", false, "⚔", 150, 1.0, 0.2, 0.5, 1.5, 0.5, 1.5, 0.5, 0.8, 1.1, 1.5),
    DEF_FLAT("DEF", "Defense", false, "⛨", 150, 1.0, 0.2, 0.5, 2.0, 0.5, 2.0, 0.5, 1.0, 1.5, 2.0),
    HP_FLAT("HP", "Health", false, "❤", 150, 3.0, 0.6, 1.0, 4.0, 1.0, 4.0, 1.0, 2.0, 3.0, 4.0),
    ATK_PERCENT("ATK%", "Attack", true, "⚔", 100, 7.0, 1.98, 4.1, 5.8, 4.1, 5.8, 4.1, 4.7, 5.3, 5.8),
    DEF_PERCENT("DEF%", "Defense", true, "⛨", 100, 8.7, 2.48, 5.1, 7.3, 5.1, 7.3, 5.1, 5.8, 6.6, 7.3),
    HP_PERCENT("HP%", "Health", true, "❤", 100, 7.0, 1.98, 4.1, 5.8, 4.1, 5.8, 4.1, 4.7, 5.3, 5.8),
    CRIT_RATE("Crit Rate", "Crit Rate", true, "✦", 75, 4.7, 1.32, 2.7, 3.9, 2.7, 3.9, 2.7, 3.1, 3.5, 3.9),
    CRIT_DAMAGE("Crit DMG", "Crit Damage", true, "✧", 75, 9.3, 2.645, 5.4, 7.8, 5.4, 7.8, 5.4, 6.2, 7.0, 7.8),
    MOVEMENT_SPEED("SPD", "Move Speed", true, "➤", 80, 3.0, 0.45, 1.5, 3.0, 1.5, 3.0, 1.5, 2.0, 2.5, 3.0),
    ATTACK_SPEED("ATK SPD", "Atk Speed", true, "⚡", 80, 3.0, 0.45, 1.5, 3.0, 1.5, 3.0, 1.5, 2.0, 2.5, 3.0),
    JUMP_SPEED("Jump Boost", "Jump Boost", true, "↑", 120, 5.0, 0.9, 3.0, 6.5, 3.0, 6.5, 3.0, 4.0, 5.2, 6.5),
    LUCK_PERCENT("LUCK%", "Luck", true, "☘", 80, 4.0, 0.6, 2.0, 4.0, 2.0, 4.0, 2.0, 2.7, 3.3, 4.0),
    DURABILITY_PERCENT("Durability%", "Durability", true, "⬣", 70, 5.0, 1.25, 2.0, 5.0, 2.0, 5.0, 2.0, 3.0, 4.0, 5.0);

    private final String shortName;
    private final String displayName;
    private final boolean isPercent;
    private final String icon;
    private final int subStatWeight;
    private final double mainStatBase;
    private final double mainStatPerLevel;
    private final double subStatMinBase;
    private final double subStatMaxBase;
    private final double subStatMinUpgrade;
    private final double subStatMaxUpgrade;
    /**
     * Holds the discrete roll values; the array is cloned both on the way in and on the way out,
     * so no caller can change a constant's tiers.
     */
    private final double[] subStatRollTiers;

    /**
     * Slot pools keep insertion order, and in each map the values add up to 100, e.g. head is
     * 15+15+25+20+25.
     */
    private static final Map<StatType, Integer> HEAD_MAIN_STATS = new LinkedHashMap<>();
    private static final Map<StatType, Integer> CHEST_MAIN_STATS = new LinkedHashMap<>();
    private static final Map<StatType, Integer> LEGS_MAIN_STATS = new LinkedHashMap<>();
    private static final Map<StatType, Integer> FEET_MAIN_STATS = new LinkedHashMap<>();
    private static final Map<StatType, Integer> WEAPON_MAIN_STATS = new LinkedHashMap<>();

    StatType(String shortName, String displayName, boolean isPercent, String icon,
             int subStatWeight, double mainStatBase, double mainStatPerLevel,
             double subStatMinBase, double subStatMaxBase,
             double subStatMinUpgrade, double subStatMaxUpgrade,
             double... subStatRollTiers) {
        this.shortName = shortName;
        this.displayName = displayName;
        this.isPercent = isPercent;
        this.icon = icon;
        this.subStatWeight = subStatWeight;
        this.mainStatBase = mainStatBase;
        this.mainStatPerLevel = mainStatPerLevel;
        this.subStatMinBase = subStatMinBase;
        this.subStatMaxBase = subStatMaxBase;
        this.subStatMinUpgrade = subStatMinUpgrade;
        this.subStatMaxUpgrade = subStatMaxUpgrade;
        // Fallback when no tiers are given: four evenly spaced values from min to max, each
        // rounded to one decimal, so min 0.5 and max 1.5 yield 0.5, 0.8, 1.2 and 1.5.
        if (subStatRollTiers == null || subStatRollTiers.length == 0) {
            double t0 = round1(subStatMinBase);
            double t3 = round1(subStatMaxBase);
            double t1 = round1(subStatMinBase + (subStatMaxBase - subStatMinBase) / 3.0);
            double t2 = round1(subStatMinBase + (subStatMaxBase - subStatMinBase) * 2.0 / 3.0);
            this.subStatRollTiers = new double[] {t0, t1, t2, t3};
        } else {
            this.subStatRollTiers = subStatRollTiers.clone();
        }
    }

    /**
     * Rounds to one decimal through Math.round on the value times ten, e.g. 0.8333 becomes 8.333,
     * rounds to 8 and gives 0.8.
     */
    private static double round1(double value) {
        return (double) Math.round(value * 10.0) / 10.0;
    }

    public String getShortName() { return shortName; }
    public String getDisplayName() { return displayName; }
    public boolean isPercent() { return isPercent; }
    public String getIcon() { return icon; }
    public int getSubStatWeight() { return subStatWeight; }
    public double getMainStatBase() { return mainStatBase; }
    public double getMainStatPerLevel() { return mainStatPerLevel; }
    public double getSubStatMinBase() { return subStatMinBase; }
    public double getSubStatMaxBase() { return subStatMaxBase; }
    public double getSubStatMinUpgrade() { return subStatMinUpgrade; }
    public double getSubStatMaxUpgrade() { return subStatMaxUpgrade; }
    public double[] getSubStatRollTiers() { return subStatRollTiers.clone(); }

    /**
     * Linear growth with no cap or level check; ATK_PERCENT at level 20 gives 7.0 + 1.98 * 20 =
     * 46.6, up to floating-point error.
     */
    public double getMainStatValueAtLevel(int level) {
        return mainStatBase + (mainStatPerLevel * level);
    }

    /**
     * Percent stats always show one decimal and a percent sign (5.8 gives 5.8%); flat stats drop
     * the decimal only when the value is whole, so 3.0 gives 3 and 1.5 gives 1.5.
     */
    public String formatValue(double value) {
        if (isPercent) {
            return String.format("%.1f%%", value);
        } else {
            if (value == (int) value) {
                return String.format("%d", (int) value);
            } else {
                return String.format("%.1f", value);
            }
        }
    }

    public String formatBonus(double value) {
        return "+" + formatValue(value);
    }

    /**
     * Matches the constant name case-insensitively, such as atk_flat, not the short or display
     * name, so ATK% yields null; null, empty or unknown input also yields null instead of an
     * exception.
     */
    public static StatType fromString(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        try {
            return StatType.valueOf(name.toUpperCase());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Returns a read-only view of the slot's weighted pool; main hand and off hand share the
     * weapon pool, and any other slot gets an empty map.
     */
    public static Map<StatType, Integer> getMainStatPool(EquipmentSlot slot) {
        return switch (slot) {
            case HEAD -> Collections.unmodifiableMap(HEAD_MAIN_STATS);
            case CHEST -> Collections.unmodifiableMap(CHEST_MAIN_STATS);
            case LEGS -> Collections.unmodifiableMap(LEGS_MAIN_STATS);
            case FEET -> Collections.unmodifiableMap(FEET_MAIN_STATS);
            case MAINHAND, OFFHAND -> Collections.unmodifiableMap(WEAPON_MAIN_STATS);
            default -> Collections.emptyMap();
        };
    }

    /**
     * Builds a new list in declaration order without the main stat and without DURABILITY_PERCENT,
     * which is never a substat: a regular main stat leaves 11 entries, while null or
     * DURABILITY_PERCENT leaves 12.
     */
    public static List<StatType> getSubStatPool(StatType excludeMainStat) {
        List<StatType> result = new ArrayList<>();
        for (StatType st : values()) {
            if (st == excludeMainStat) {
                continue;
            }
            if (st == DURABILITY_PERCENT) {
                continue;
            }
            result.add(st);
        }
        return result;
    }

    static {
        // Runs after every constant is constructed, so the constants can serve as keys here.
        HEAD_MAIN_STATS.put(CRIT_DAMAGE, 15);
        HEAD_MAIN_STATS.put(CRIT_RATE, 15);
        HEAD_MAIN_STATS.put(LUCK_PERCENT, 25);
        HEAD_MAIN_STATS.put(ATTACK_SPEED, 20);
        HEAD_MAIN_STATS.put(MOVEMENT_SPEED, 25);

        CHEST_MAIN_STATS.put(DEF_PERCENT, 35);
        CHEST_MAIN_STATS.put(HP_PERCENT, 35);
        CHEST_MAIN_STATS.put(ATK_PERCENT, 30);

        LEGS_MAIN_STATS.put(ATK_FLAT, 100);
        FEET_MAIN_STATS.put(HP_FLAT, 100);

        WEAPON_MAIN_STATS.put(ATK_PERCENT, 25);
        WEAPON_MAIN_STATS.put(ATTACK_SPEED, 25);
        WEAPON_MAIN_STATS.put(CRIT_RATE, 15);
        WEAPON_MAIN_STATS.put(CRIT_DAMAGE, 15);
        WEAPON_MAIN_STATS.put(DURABILITY_PERCENT, 20);
    }
}
