/*
 * Holds one rolled substat, with its stat type, its current value and the number of upgrades it
 * has had, and provides NBT save and load, a copy, and tooltip text.
 */
package com.velrovel.core;

import com.velrovel.util.RelicText;

import net.minecraft.nbt.CompoundTag;

public class SubStat {
    private final StatType type;
    private double value;
    private int upgradeCount;

    public SubStat(StatType type, double value) {
        this(type, value, 0);
    }

    public SubStat(StatType type, double value, int upgradeCount) {
        this.type = type;
        this.value = value;
        this.upgradeCount = upgradeCount;
    }

    public StatType getType() {
        return type;
    }

    public double getValue() {
        return value;
    }

    public int getUpgradeCount() {
        return upgradeCount;
    }

    /**
     * Adds the rolled amount and counts the upgrade; no range or limit is checked here.
     */
    public void upgrade(double amount) {
        this.value += amount;
        this.upgradeCount++;
    }

    public CompoundTag toNBT() {
        CompoundTag nbt = new CompoundTag();
        nbt.putString("Type", type.name());
        nbt.putDouble("Value", value);
        nbt.putInt("Upgrades", upgradeCount);
        return nbt;
    }

    /**
     * Returns null when the type is missing or names no constant, so callers must handle that; a
     * missing value or upgrade count defaults to 0.
     */
    public static SubStat fromNBT(CompoundTag nbt) {
        StatType type = StatType.fromString(nbt.getString("Type").orElse(""));
        if (type == null) {
            return null;
        }
        double value = nbt.getDouble("Value").orElse(0.0);
        int upgrades = nbt.getInt("Upgrades").orElse(0);
        return new SubStat(type, value, upgrades);
    }

    /**
     * The upgrade suffix appears only when the count is positive, e.g. CRIT_DAMAGE at 5.4 with two
     * upgrades reads ✧ +5.4% followed by the short name and §8(+2).
     */
    public String getDisplayString() {
        String upgradeIndicator = upgradeCount > 0 ? " §8(+" + upgradeCount + ")" : "";
        return type.getIcon() + " " + type.formatBonus(value) + " " + RelicText.statShort(type.name()) + upgradeIndicator;
    }

    public SubStat copy() {
        return new SubStat(type, value, upgradeCount);
    }
}
