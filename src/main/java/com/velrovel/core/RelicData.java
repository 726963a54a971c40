/*
 * Per-item relic progress: main stat and its value, level, XP, upgrade seed, sub-stats, reroll
 * count and ascension. Static helpers derive rarity limits, starting sub-stat counts, the XP curve
 * from config values and sub-stat milestones. toNBT and fromNBT round-trip every field under fixed
 * keys. copy gives an independent instance whose sub-stat list holds per-element copies.
 */
package com.velrovel.core;

import com.itemrarity.rarity.ItemRarityTier;
import com.velrovel.config.RelicConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public class RelicData {

    public static final String NBT_KEY = "VelroVelData";

    private StatType mainStat = null;
    private double mainStatValue = 0.0;
    private int level = 0;
    private int currentXP = 0;
    private long upgradeSeed = 0L;
    private final List<SubStat> subStats = new ArrayList<>();
    private int rerollCount = 0;
    private boolean ascended = false;
    private int ascensionLevel = 0;

    public StatType getMainStat() { return mainStat; }
    public double getMainStatValue() { return mainStatValue; }
    public int getLevel() { return level; }
    public int getCurrentXP() { return currentXP; }
    public long getUpgradeSeed() { return upgradeSeed; }
    /**
     * This returns the live list, and callers change sub-stats through it, since there is no
     * setter.
     */
    public List<SubStat> getSubStats() { return subStats; }
    public int getRerollCount() { return rerollCount; }
    public boolean isAscended() { return ascended; }
    public int getAscensionLevel() { return ascensionLevel; }

    /**
     * None of the setters except setAscensionLevel validate their input.
     */
    public void setMainStat(StatType type) { this.mainStat = type; }

    public void setMainStatValue(double value) { this.mainStatValue = value; }

    public void setLevel(int level) { this.level = level; }

    public void setCurrentXP(int xp) { this.currentXP = xp; }

    public void setUpgradeSeed(long seed) { this.upgradeSeed = seed; }

    public void setRerollCount(int count) { this.rerollCount = count; }

    public void setAscended(boolean ascended) { this.ascended = ascended; }

    public void setAscensionLevel(int level) {
        // The value is clamped to 0 through 6, so 9 becomes 6 and -2 becomes 0.
        this.ascensionLevel = Math.max(0, Math.min(level, 6));
    }

    /**
     * Gets maximum upgrade level for a rarity tier.
     */
    public static int getMaxLevel(ItemRarityTier rarity) {
        // The default branch gives any other rarity constant the COMMON limit of 4.
        return switch (rarity) {
            case COMMON -> 4;
            case UNCOMMON -> 4;
            case RARE -> 9;
            case EPIC -> 12;
            case LEGENDARY -> 16;
            case MYTHICAL -> 20;
            case SUPREME -> 24;
            default -> 4;
        };
    }

    /**
     * Gets the fixed starting sub-stat count for a rarity tier.
     */
    public static int getStartingSubStatCount(ItemRarityTier rarity) {
        int count = switch (rarity) {
            case COMMON -> 0;
            case UNCOMMON -> 1;
            case RARE -> 2;
            case EPIC -> 3;
            case LEGENDARY -> 4;
            case MYTHICAL -> 4;
            case SUPREME -> 4;
            default -> 0;
        };
        // The fixed count is still capped by config; with a max of 2, LEGENDARY's 4 becomes 2.
        return clampSubStatCount(count);
    }

    /**
     * Rolls the starting sub-stat count for a rarity.
     */
    public static int rollStartingSubStatCount(ItemRarityTier rarity, Random random) {
        int count = switch (rarity) {
            case COMMON -> 0;
            // nextInt(2) returns 0 or 1, so each of these tiers has a two-value range. SUPREME is
            // always 4 and COMMON is always 0, and the result is clamped afterwards.
            case UNCOMMON -> random.nextInt(2); // 0-1
            case RARE -> 1 + random.nextInt(2); // 1-2
            case EPIC -> 2 + random.nextInt(2); // 2-3
            case LEGENDARY -> 3 + random.nextInt(2); // 3-4
            case MYTHICAL -> 3 + random.nextInt(2); // 3-4
            case SUPREME -> 4;
            default -> 0;
        };
        return clampSubStatCount(count);
    }

    /**
     * Gets XP required to reach specific level using configurable formula.
     */
    public static int getXPForLevel(int targetLevel) {
        // Level 0 and any negative level cost no XP.
        if (targetLevel <= 0) {
            return 0;
        }

        double base = RelicConfig.getBaseXpPerLevel();
        double scaling = RelicConfig.getXpScalingFactor();
        double linearTerm = base * 0.6 * targetLevel;
        double quadraticTerm = base * scaling * 0.4 * targetLevel * targetLevel;

        // The cost is 2b + 0.6bn + 0.4bsn², rounded. With base 100, scaling 1 and n = 3, that is
        // 200 + 180 + 360 = 740.
        return (int) Math.round(base * 2 + linearTerm + quadraticTerm);
    }

    /**
     * Gets total XP needed to reach a level from level 0.
     */
    public static int getTotalXPToLevel(int level) {
        int total = 0;
        // This sums the costs of levels 1 through level. With base 100 and scaling 1, level 1
        // costs 300 and level 2 costs 480, so the total to reach level 2 is 780. Level 0 or below
        // returns 0.
        for (int i = 1; i <= level; i++) {
            total += getXPForLevel(i);
        }
        return total;
    }

    /**
     * Checks if a level is a sub-stat upgrade milestone.
     */
    public static boolean isUpgradeMilestone(int level) {
        // With an interval of 4, levels 4, 8 and 12 are milestones; level 0 never is.
        return level > 0 && level % getSubStatUpgradeInterval() == 0;
    }

    public static int getMaxSubStats() {
        // The floor of 1 holds even when the config value is 0 or negative.
        return Math.max(1, RelicConfig.getMaxSubStats());
    }

    public static int getSubStatUpgradeInterval() {
        // The floor of 1 keeps the modulo in isUpgradeMilestone from dividing by zero.
        return Math.max(1, RelicConfig.getSubStatUpgradeInterval());
    }

    private static int clampSubStatCount(int count) {
        return Math.max(0, Math.min(count, getMaxSubStats()));
    }

    /**
     * Recomputes the stored main stat value for the current level.
     */
    public void recalculateMainStatValue() {
        // With no main stat the stored value is left as it is rather than reset.
        if (mainStat != null) {
            mainStatValue = mainStat.getMainStatValueAtLevel(level);
        }
    }

    public double getSubStatValue(StatType type) {
        // Only the first sub-stat of a given type counts, and any later duplicates are ignored
        // here.
        for (SubStat sub : subStats) {
            if (sub.getType() == type) {
                return sub.getValue();
            }
        }
        return 0.0;
    }

    public boolean hasSubStat(StatType type) {
        for (SubStat sub : subStats) {
            if (sub.getType() == type) {
                return true;
            }
        }
        return false;
    }

    public double getTotalStatValue(StatType type) {
        double total = 0;
        // A main stat and a sub-stat of the same type add together, so a main of 10 plus a sub of
        // 3 gives 13.
        if (mainStat == type) {
            total += mainStatValue;
        }
        total += getSubStatValue(type);
        return total;
    }

    public CompoundTag toNBT() {
        CompoundTag nbt = new CompoundTag();
        
        // A null main stat writes no key, and fromNBT then leaves it null.
        if (mainStat != null) {
            nbt.putString("MainStat", mainStat.name());
        }

        nbt.putDouble("MainStatValue", mainStatValue);
        nbt.putInt("Level", level);
        nbt.putInt("XP", currentXP);
        nbt.putLong("Seed", upgradeSeed);
        nbt.putBoolean("Ascended", ascended);
        nbt.putInt("AscensionLevel", ascensionLevel);
        ListTag subStatList = new ListTag();
        for (SubStat sub : subStats) {
            subStatList.add(sub.toNBT());
        }
        nbt.put("SubStats", subStatList);
        nbt.putInt("RerollCount", rerollCount);

        return nbt;
    }

    public static RelicData fromNBT(CompoundTag nbt) {
        RelicData data = new RelicData();

        if (nbt.contains("MainStat")) {
            // An absent string falls back to "" before it is passed to StatType.fromString.
            data.mainStat = StatType.fromString(nbt.getString("MainStat").orElse(""));
        }
        // Each missing key falls back to the same default the field starts with.
        data.mainStatValue = nbt.getDouble("MainStatValue").orElse(0.0);
        data.level = nbt.getInt("Level").orElse(0);
        data.currentXP = nbt.getInt("XP").orElse(0);
        data.upgradeSeed = nbt.getLong("Seed").orElse(0L);
        data.rerollCount = nbt.getInt("RerollCount").orElse(0);
        data.ascended = nbt.getBoolean("Ascended").orElse(false);
        // This is read straight into the field, so it skips the 0 to 6 clamp in setAscensionLevel.
        data.ascensionLevel = nbt.getInt("AscensionLevel").orElse(0);

        if (nbt.contains("SubStats")) {
            ListTag subStatList = nbt.getList("SubStats").orElseGet(ListTag::new);
            for (int i = 0; i < subStatList.size(); i++) {
                // A non-compound entry becomes an empty tag, and any null result from
                // SubStat.fromNBT is skipped.
                SubStat sub = SubStat.fromNBT(subStatList.getCompound(i).orElseGet(CompoundTag::new));
                if (sub != null) {
                    data.subStats.add(sub);
                }
            }
        }

        return data;
    }

    public RelicData copy() {
        RelicData copy = new RelicData();
        copy.mainStat = mainStat;
        copy.mainStatValue = mainStatValue;
        copy.level = level;
        copy.currentXP = currentXP;
        copy.upgradeSeed = upgradeSeed;
        copy.rerollCount = rerollCount;
        copy.ascended = ascended;
        copy.ascensionLevel = ascensionLevel;
        // Each sub-stat goes through SubStat.copy, so the copy's list is separate from this one.
        for (SubStat sub : subStats) {
            copy.subStats.add(sub.copy());
        }
        return copy;
    }
}
