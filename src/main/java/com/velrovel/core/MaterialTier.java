/*
 * Sorts items into material tiers, each carrying a stat multiplier, a power rank and a display
 * name. fromItem first looks for an armor material key stored by RelicDataManager. If there is
 * none, it falls back to the item's registry path. Both routes end in fromPath, which checks
 * delimited material words in a fixed priority order, then known equipment names such as bows and
 * shields, and returns SPECIAL when nothing matches.
 */
package com.velrovel.core;

import com.velrovel.util.RelicText;

import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public enum MaterialTier {
    /**
     * DIAMOND and SPECIAL share the 1.00 multiplier, and NETHERITE is the only tier above it at
     * 1.12.
     */
    WOOD_LEATHER(0.45, "Wood/Leather"),
    STONE_CHAINMAIL(0.60, "Stone/Chainmail"),
    GOLD(0.70, "Gold"),
    IRON(0.85, "Iron"),
    DIAMOND(1.00, "Diamond"),
    NETHERITE(1.12, "Netherite"),
    SPECIAL(1.00, "Special");

    private final double statMultiplier;
    private final String displayName;

    MaterialTier(double statMultiplier, String displayName) {
        this.statMultiplier = statMultiplier;
        this.displayName = displayName;
    }

    public double getStatMultiplier() {
        return statMultiplier;
    }

    /**
     * Player-facing display name resolved from the active language file.
     */
    public String getDisplayName() {
        // The translation key comes from the constant name, for example STONE_CHAINMAIL becomes
        // "material_tier.stone_chainmail"; the displayName field plays no part here.
        return RelicText.get("material_tier." + name().toLowerCase(Locale.ROOT));
    }

    /**
     * Untranslated display name.
     */
    public String getDefaultDisplayName() {
        // This is the only place the constructor's displayName argument is read.
        return displayName;
    }

    public static MaterialTier fromItem(ItemStack stack) {
        if (stack.isEmpty()) {
            return SPECIAL;
        }

        // Prefer the stored material key when present.
        String materialKey = RelicDataManager.getArmorMaterialKey(stack);
        // A stored key takes precedence over the item's own id, so an item whose id says iron can
        // still resolve to another tier.
        if (materialKey != null) {
            return fromMaterialName(materialKey);
        }

        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id == null) {
            return SPECIAL;
        }

        // Only the path is used and the namespace is dropped, so "minecraft:iron_sword" is tested
        // as "iron_sword" and gives IRON.
        return fromPath(id.getPath().toLowerCase(Locale.ROOT));
    }

    public static MaterialTier fromItem(Item item) {
        if (item == null) {
            return SPECIAL;
        }
        return fromItem(item.getDefaultInstance());
    }

    private static MaterialTier fromPath(String path) {
        // The first match wins, so the order of these checks decides ties; for example
        // "iron_diamond_blade" gives DIAMOND because diamond is tested before iron.
        if (hasMaterialToken(path, "netherite")) {
            return NETHERITE;
        }
        if (hasMaterialToken(path, "diamond") || hasMaterialToken(path, "turtle")) {
            return DIAMOND;
        }
        if (hasMaterialToken(path, "iron")) {
            return IRON;
        }
        if (hasMaterialToken(path, "gold") || hasMaterialToken(path, "golden")) {
            return GOLD;
        }
        if (hasMaterialToken(path, "stone") || hasMaterialToken(path, "chainmail") || hasMaterialToken(path, "chain")) {
            return STONE_CHAINMAIL;
        }
        if (hasMaterialToken(path, "wood") || hasMaterialToken(path, "wooden") || hasMaterialToken(path, "leather")) {
            return WOOD_LEATHER;
        }
        // Bows and crossbows with no material word fall back to IRON; "crossbow" needs its own
        // checks because it does not end in "_bow".
        if (path.equals("bow") || path.endsWith("_bow") || path.endsWith("-bow")
            || path.equals("crossbow") || path.endsWith("_crossbow") || path.endsWith("-crossbow")) {
            return IRON;
        }
        if (path.equals("shield") || path.endsWith("_shield") || path.endsWith("-shield")) {
            return IRON;
        }
        if (path.equals("trident") || path.endsWith("_trident") || path.endsWith("-trident")) {
            return DIAMOND;
        }
        if (path.equals("elytra") || path.endsWith("_elytra") || path.endsWith("-elytra")) {
            return NETHERITE;
        }
        // Any path that matches none of the checks, an empty one included, ends up here as
        // SPECIAL.
        return SPECIAL;
    }

    private static MaterialTier fromMaterialName(String materialName) {
        // Only the text after the first colon is kept, so "minecraft:diamond" becomes "diamond"
        // and resolves to DIAMOND.
        String clean = materialName.toLowerCase(Locale.ROOT);
        int colonIndex = clean.indexOf(':');
        if (colonIndex >= 0) {
            clean = clean.substring(colonIndex + 1);
        }
        return fromPath(clean);
    }

    /**
     * The token must be a whole part bounded by "_" or "-", so "ironwood" matches neither "iron"
     * nor "wood". A middle token needs the same delimiter on both sides, which means "a_iron-b"
     * does not match.
     */
    private static boolean hasMaterialToken(String path, String token) {
        return path.equals(token)
            || path.startsWith(token + "_")
            || path.startsWith(token + "-")
            || path.endsWith("_" + token)
            || path.endsWith("-" + token)
            || path.contains("_" + token + "_")
            || path.contains("-" + token + "-");
    }

    /**
     * SPECIAL ranks level with DIAMOND at 4. The switch covers every constant, so it needs no
     * default branch.
     */
    public int getPowerRank() {
        return switch (this) {
            case WOOD_LEATHER -> 0;
            case STONE_CHAINMAIL -> 1;
            case GOLD -> 2;
            case IRON -> 3;
            case DIAMOND, SPECIAL -> 4;
            case NETHERITE -> 5;
        };
    }
}
