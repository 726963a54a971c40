/*
 * Builds translatable text from keys under a fixed prefix and resolves it to plain strings. The
 * stat and rarity helpers lowercase an id into a key path. bonusDescription joins a map of stat
 * bonuses into one localized line, using the separator, the flat or percent template and the short
 * stat names.
 */
package com.velrovel.util;

import com.velrovel.core.StatType;

import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class RelicText {
    private static final String PREFIX = "solsrelicsystem.";

    private RelicText() {}

    public static String key(String path) {
        return PREFIX + path;
    }

    public static MutableComponent component(String path, Object... args) {
        return Component.translatable(key(path), args);
    }

    public static String get(String path, Object... args) {
        return component(path, args).getString();
    }

    /**
     * Resolves a configured translation key, returning the fallback when the key is blank
     * or has no translation.
     */
    public static String configured(String translationKey, String fallback) {
        if (translationKey == null || translationKey.isBlank()) return fallback;
        String resolved = Component.translatable(translationKey).getString();
        // If the lookup hands back the key unchanged, it is treated as untranslated.
        return translationKey.equals(resolved) ? fallback : resolved;
    }

    public static String statShort(String statId) {
        // "MAIN" is matched exactly and uses the main-stat label instead of a per-stat key.
        if ("MAIN".equals(statId)) return get("label.main_stat");
        // The root locale keeps lowercasing stable across system locales, so "ATK_FLAT" maps to
        // solsrelicsystem.stat.atk_flat.short.
        return get("stat." + statId.toLowerCase(Locale.ROOT) + ".short");
    }

    public static String statName(String statId) {
        return get("stat." + statId.toLowerCase(Locale.ROOT) + ".name");
    }

    public static String rarity(String rarityId) {
        return get("rarity." + rarityId.toLowerCase(Locale.ROOT));
    }

    public static boolean isPercentStat(String statId) {
        try {
            // A null or unknown id yields false rather than an exception.
            return StatType.valueOf(statId).isPercent();
        } catch (IllegalArgumentException | NullPointerException e) {
            return false;
        }
    }

    public static String bonusDescription(Map<StatType, Double> bonuses) {
        if (bonuses == null || bonuses.isEmpty()) return get("label.none");
        StringBuilder result = new StringBuilder();
        for (Map.Entry<StatType, Double> entry : bonuses.entrySet()) {
            // The separator goes before every entry except the first, so it never leads or trails.
            if (result.length() > 0) result.append(get("list.separator"));
            // Whole values print without decimals and others with one decimal place, so 5.0 gives
            // "5" and 2.5 gives "2.5".
            String value = entry.getValue() == entry.getValue().intValue()
                    ? Integer.toString(entry.getValue().intValue())
                    : String.format(Locale.ROOT, "%.1f", entry.getValue());
            // The template gets the formatted number and the stat's short name, and entries appear
            // in the map's iteration order.
            result.append(get(entry.getKey().isPercent() ? "bonus.percent" : "bonus.flat", value, statShort(entry.getKey().name())));
        }
        return result.toString();
    }
}
