/*
 * Builds the mod's common settings spec and loads JSON side files that choose which mobs drop
 * Aster Cores or Dust, which items are relic-eligible or blocked, and which set bonuses exist.
 * loadJsonConfigs(Path) fixes the solsrelicsystem subfolder; each create method then writes a
 * default file if none exists, otherwise folds older layouts into the current one and rewrites it,
 * and fills a static table. The no-argument overload repeats this on reload.
 * migrateLegacyCommonConfig edits the TOML text directly, and the getters prefer values from
 * syncFromServer once it has run.
 */
package com.velrovel.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velrovel.VelroVelMod;
import com.velrovel.core.SetBonusManager;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Every member is static, so the spec handles, the synced copies and the loaded tables are shared
 * by all callers in the process. The JSON tables are cleared and refilled in place on each reload
 * rather than swapped for new objects, so any reference to one of them sees the new contents.
 */
public class RelicConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Resolved against the directory handed to migrateLegacyCommonConfig, not against the
     * solsrelicsystem subfolder that the JSON files live in.
     */
    private static final String COMMON_CONFIG_FILE_NAME = "solsrelicsystem-common.toml";
    /**
     * Each marker is a TOML comment line, so prepending it changes no setting. Presence is tested
     * with contains on the whole text, so a marker still counts if it is moved to another line,
     * and deleting one makes its migration run again on the next start.
     */
    private static final String DUST_CHEST_MIGRATION_MARKER = "# srs_migration_dust_chest_dropchance_3_0_applied";
    private static final String ASTER_T1_MIGRATION_MARKER = "# srs_migration_aster_t1_dropchance_2_5_applied";
    private static final String ASTER_DROP_NERF_MIGRATION_MARKER = "# srs_migration_aster_dropchances_1_3_8_applied";
    private static final String ATK_PERCENT_SCALING_MIGRATION_MARKER = "# srs_migration_atkpercent_scaling_0_7_applied";
    /**
     * Target of the atkPercentScaling migration and the starting value of syncAtkPercentScaling.
     * The migration writes the text 0.70, which parses to this same number.
     */
    private static final double ATK_PERCENT_SCALING_MIGRATED_VALUE = 0.7;
    /**
     * (?m) makes ^ and $ match at each line, so the pattern finds the key on its own line anywhere
     * in the file. Group 1 keeps the key, the equals sign and the spaces around it so a
     * replacement preserves formatting; group 2 is the number. For "  dropChance = 0.2", group 1
     * is "  dropChance = " and group 2 is "0.2". Values with an exponent, a trailing dot or a
     * comment after them on the same line do not match, so such lines are left alone.
     */
    private static final Pattern DUST_DROP_CHANCE_LINE_PATTERN = Pattern.compile(
        "(?m)^(\\s*dropChance\\s*=\\s*)([-+]?[0-9]*\\.?[0-9]+)\\s*$"
    );
    /**
     * The tier patterns share this shape. Section headers are not part of the match, so find()
     * stops at the first line carrying the key wherever it sits in the file, and the migration
     * only ever edits that one line.
     */
    private static final Pattern ASTER_T1_DROP_CHANCE_LINE_PATTERN = Pattern.compile(
        "(?m)^(\\s*tier1DropChance\\s*=\\s*)([-+]?[0-9]*\\.?[0-9]+)\\s*$"
    );
    private static final Pattern ASTER_T2_DROP_CHANCE_LINE_PATTERN = Pattern.compile(
        "(?m)^(\\s*tier2DropChance\\s*=\\s*)([-+]?[0-9]*\\.?[0-9]+)\\s*$"
    );
    private static final Pattern ASTER_T3_DROP_CHANCE_LINE_PATTERN = Pattern.compile(
        "(?m)^(\\s*tier3DropChance\\s*=\\s*)([-+]?[0-9]*\\.?[0-9]+)\\s*$"
    );
    /**
     * Only the first matching line is ever read or rewritten; in the spec below this key exists
     * only under statScaling.
     */
    private static final Pattern ATK_PERCENT_SCALING_LINE_PATTERN = Pattern.compile(
        "(?m)^(\\s*atkPercentScaling\\s*=\\s*)([-+]?[0-9]*\\.?[0-9]+)\\s*$"
    );

    /**
     * Built once at the end of the static block; every handle declared below is a view into this
     * one spec, addressed by its section path.
     */
    public static final ModConfigSpec COMMON_SPEC;

    /**
     * ENABLED and SHOW_LEVEL_IN_NAME are read through isRelicSystemEnabled and
     * shouldShowLevelInName, which switch to server values after a sync; the two tooltip flags
     * have no such getter in this class.
     */
    public static final ModConfigSpec.BooleanValue ENABLED;
    public static final ModConfigSpec.BooleanValue SHOW_RELIC_TOOLTIP;
    public static final ModConfigSpec.BooleanValue SHOW_LEVEL_IN_NAME;
    public static final ModConfigSpec.BooleanValue SHOW_SET_BONUSES_TOOLTIP;

    /**
     * CRIT_SYSTEM_ENABLED, BASE_CRIT_RATE and BASE_CRIT_DAMAGE have sync-aware getters below;
     * DISABLE_VANILLA_CRIT and MAX_CRIT_RATE are reachable only through these fields, so they
     * always reflect the local file.
     */
    public static final ModConfigSpec.BooleanValue CRIT_SYSTEM_ENABLED;
    public static final ModConfigSpec.BooleanValue DISABLE_VANILLA_CRIT;
    public static final ModConfigSpec.DoubleValue BASE_CRIT_RATE;
    public static final ModConfigSpec.DoubleValue BASE_CRIT_DAMAGE;
    public static final ModConfigSpec.DoubleValue MAX_CRIT_RATE;

    public static final ModConfigSpec.BooleanValue ASTER_CORES_DROP_ENABLED;
    public static final ModConfigSpec.DoubleValue ASTER_CORE_T1_DROP_CHANCE;
    public static final ModConfigSpec.DoubleValue ASTER_CORE_T2_DROP_CHANCE;
    public static final ModConfigSpec.DoubleValue ASTER_CORE_T3_DROP_CHANCE;
    /**
     * Not final: assigned at the end of the static block to the same handle objects as
     * ASTER_CORE_T1_DROP_CHANCE to ASTER_CORE_T3_DROP_CHANCE, so both names read one setting.
     * Assigning a different handle to one of them later would split the two names apart.
     */
    public static ModConfigSpec.DoubleValue CORE_DROP_CHANCE_T1;
    public static ModConfigSpec.DoubleValue CORE_DROP_CHANCE_T2;
    public static ModConfigSpec.DoubleValue CORE_DROP_CHANCE_T3;
    /**
     * Each tier's XP is bounded 1..10000, so a core is always worth at least 1 XP; by default tier
     * 1 gives the most (500) and tier 3 the least (80).
     */
    public static final ModConfigSpec.IntValue ASTER_CORE_T1_XP;
    public static final ModConfigSpec.IntValue ASTER_CORE_T2_XP;
    public static final ModConfigSpec.IntValue ASTER_CORE_T3_XP;
    /**
     * BASE_XP_PER_LEVEL, XP_SCALING_FACTOR and SUB_STAT_UPGRADE_INTERVAL have sync-aware getters,
     * so a client uses the server's leveling numbers after a sync rather than its own file.
     */
    public static final ModConfigSpec.IntValue BASE_XP_PER_LEVEL;
    public static final ModConfigSpec.DoubleValue XP_SCALING_FACTOR;
    public static final ModConfigSpec.IntValue SUB_STAT_UPGRADE_INTERVAL;

    public static final ModConfigSpec.BooleanValue SET_BONUSES_ENABLED;
    public static final ModConfigSpec.BooleanValue RECYCLING_ENABLED;
    /**
     * Second name for RECYCLING_ENABLED, assigned in the static block; isRecyclingEnabled reads
     * through this one.
     */
    public static ModConfigSpec.BooleanValue RECYCLE_ENABLED;
    public static final ModConfigSpec.DoubleValue RECYCLE_REFUND_PERCENT;

    /**
     * MAX_SUB_STATS and OFFHAND_STAT_EFFICIENCY have sync-aware getters;
     * CRIT_SUB_STAT_WEIGHT_MULTIPLIER does not and is read from the local file.
     */
    public static final ModConfigSpec.IntValue MAX_SUB_STATS;
    public static final ModConfigSpec.DoubleValue CRIT_SUB_STAT_WEIGHT_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue OFFHAND_STAT_EFFICIENCY;

    public static final ModConfigSpec.DoubleValue MAX_ATK_SPEED_BONUS;
    public static final ModConfigSpec.DoubleValue MAX_MOVEMENT_SPEED_BONUS;

    /**
     * Only PHANTOM_SLOTS_ENABLED has a sync-aware getter; the combat lock, operator bypass and HUD
     * placement settings are read from the local file.
     */
    public static final ModConfigSpec.BooleanValue PHANTOM_SLOTS_ENABLED;
    public static final ModConfigSpec.IntValue PHANTOM_COMBAT_LOCK_SECONDS;
    public static final ModConfigSpec.BooleanValue PHANTOM_COMBAT_OP_BYPASS;
    public static final ModConfigSpec.ConfigValue<String> PHANTOM_COMBAT_HUD_ANCHOR;
    public static final ModConfigSpec.IntValue PHANTOM_COMBAT_HUD_X_OFFSET;
    public static final ModConfigSpec.IntValue PHANTOM_COMBAT_HUD_Y_OFFSET;

    /**
     * All six scaling multipliers have sync-aware getters and share the range 0.1..2.0, so none of
     * them can be set to zero.
     */
    public static final ModConfigSpec.DoubleValue HP_FLAT_SCALING;
    public static final ModConfigSpec.DoubleValue HP_PERCENT_SCALING;
    public static final ModConfigSpec.DoubleValue DEF_FLAT_SCALING;
    public static final ModConfigSpec.DoubleValue DEF_PERCENT_SCALING;
    public static final ModConfigSpec.DoubleValue ATK_FLAT_SCALING;
    public static final ModConfigSpec.DoubleValue ATK_PERCENT_SCALING;
    public static final ModConfigSpec.BooleanValue DISABLE_RARITY_STAT_BONUSES;

    /**
     * Normalized keys of entities that may drop Aster Cores, in three forms looked up in this
     * order: "uuid:<id>", a full entity id, or a bare namespace. Rebuilt by
     * createAsterCoreMobsConfig and emptied when that load fails.
     */
    private static final Set<String> asterCoreAllowedEntities = new HashSet<>();
    /**
     * Applied after normalizeMobKey has lowercased the text; group 1 is everything after the
     * prefix and is trimmed afterwards, so "UUID: ABC" ends up as "uuid:abc".
     */
    private static final Pattern UUID_PATTERN = Pattern.compile("^uuid:(.+)$", Pattern.CASE_INSENSITIVE);
    /**
     * A file whose _config_version is lower than this, or missing and therefore read as 0, is
     * rewritten in the current allow-list format.
     */
    private static final int ASTER_CORE_MOBS_CONFIG_VERSION = 6;

    /**
     * Dust chance per key in percent, clamped to 0..100, with the same three key forms as the
     * Aster Core set. A key stored with 0 blocks Dust for that key; a key that is absent makes
     * getDustDropChanceForEntity return -1.
     */
    private static final Map<String, Double> dustEntityDropChances = new HashMap<>();
    private static final int DUST_MOBS_CONFIG_VERSION = 4;

    /**
     * Split by shape at load time: entries containing a colon go to the item sets as full ids, the
     * others to the mod sets as bare namespaces.
     */
    private static final Set<String> relicBlacklistMods = new HashSet<>();
    private static final Set<String> relicBlacklistItems = new HashSet<>();
    /**
     * Written into the default file only; neither list loader reads _config_version back.
     */
    private static final int RELIC_BLACKLIST_CONFIG_VERSION = 1;
    private static final Set<String> relicWhitelistMods = new HashSet<>();
    private static final Set<String> relicWhitelistItems = new HashSet<>();
    private static final int RELIC_WHITELIST_CONFIG_VERSION = 1;

    /**
     * The Dust and chest loot settings below have no sync-aware getters in this class and are read
     * straight from the spec.
     */
    public static final ModConfigSpec.BooleanValue DUST_DROP_ENABLED;
    public static final ModConfigSpec.IntValue DUST_PITY_THRESHOLD;
    public static final ModConfigSpec.BooleanValue CHEST_LOOT_ENABLED;
    public static final ModConfigSpec.DoubleValue CHEST_MULTIPLIER_COMMON;
    public static final ModConfigSpec.DoubleValue CHEST_MULTIPLIER_RARE;
    public static final ModConfigSpec.DoubleValue CHEST_MULTIPLIER_ANCIENT_CITY;
    public static final ModConfigSpec.DoubleValue CHEST_MULTIPLIER_END_CITY;
    public static final ModConfigSpec.DoubleValue CHEST_MULTIPLIER_MODDED;
    public static final ModConfigSpec.DoubleValue DUST_CHEST_CHANCE_COMMON;
    public static final ModConfigSpec.DoubleValue DUST_CHEST_CHANCE_RARE;
    public static final ModConfigSpec.DoubleValue DUST_CHEST_CHANCE_ANCIENT_CITY;
    public static final ModConfigSpec.DoubleValue DUST_CHEST_CHANCE_END_CITY;
    public static final ModConfigSpec.BooleanValue DUST_MODDED_CHEST_LOOT_ENABLED;
    public static final ModConfigSpec.DoubleValue DUST_CHEST_CHANCE_MODDED;

    /**
     * Universal damage settings are read only through these fields; both efficiencies are bounded
     * 0..2.
     */
    public static final ModConfigSpec.BooleanValue UNIVERSAL_ATK_DAMAGE;
    public static final ModConfigSpec.DoubleValue UNIVERSAL_ATK_FLAT_EFFICIENCY;
    public static final ModConfigSpec.DoubleValue UNIVERSAL_ATK_PERCENT_EFFICIENCY;

    /**
     * Client-side copies filled by syncFromServer. Their initial values are never returned: each
     * getter reads them only when hasSyncData is true, and syncFromServer assigns every one of
     * them before it sets that flag.
     */
    private static boolean syncEnabled = true;
    private static double syncBaseCritRate = 5.0;
    private static double syncBaseCritDamage = 50.0;
    private static boolean syncCritSystemEnabled = true;
    private static boolean syncSetBonusesEnabled = true;
    private static boolean syncShowLevelInName = true;
    private static boolean syncRecycleEnabled = true;
    private static boolean syncPhantomSlotsEnabled = false;
    /**
     * Switches every sync-aware getter from the local spec to the fields above. Nothing in this
     * class sets it back to false, so after the first sync the local values for these settings are
     * no longer consulted by those getters.
     */
    private static boolean hasSyncData = false;

    private static int syncBaseXpPerLevel = 50;
    private static double syncXpScalingFactor = 0.25;
    private static int syncSubStatUpgradeInterval = 4;
    private static int syncMaxSubStats = 4;
    private static double syncOffhandStatEfficiency = 0.5;
    private static double syncHpFlatScaling = 0.7;
    private static double syncHpPercentScaling = 0.7;
    private static double syncDefFlatScaling = 0.7;
    private static double syncDefPercentScaling = 0.7;
    private static double syncAtkFlatScaling = 0.5;
    private static double syncAtkPercentScaling = ATK_PERCENT_SCALING_MIGRATED_VALUE;

    static {
        // Each push opens a TOML table that the matching pop closes before the next section
        // begins. Keys are addressed by their full path, so the six settings named "enabled" and
        // the two named "dropEnabled" do not collide, e.g. asterCores.dropEnabled and
        // dustOfEnlightenment.dropEnabled.
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        builder.comment("Sol's Relic System - Configuration", "Author: relicsmith").push("general");
        ENABLED = builder.comment("Enable or disable the entire relic system").define("enabled", true);
        SHOW_RELIC_TOOLTIP = builder
            .comment("Client-side display option: show relic stats in item tooltips.", "Each multiplayer player controls this through their own local config.")
            .define("showRelicTooltip", true);
        SHOW_LEVEL_IN_NAME =
            builder.comment("Show relic level prefix in item name (e.g., '+15 Diamond Helmet')").define("showLevelInName", true);
        SHOW_SET_BONUSES_TOOLTIP = builder
            .comment("Client-side display option: show set bonus information in armor tooltips.", "Each multiplayer player controls this through their own local config.")
            .define("showSetBonusesTooltip", true);
        builder.pop();

        // Everything defined between this push and the next pop lands under crit in the TOML file,
        // e.g. crit.baseCritRate.
        builder.comment("Crit Rate / Crit Damage system settings").push("crit");
        CRIT_SYSTEM_ENABLED = builder.comment("Enable the revamped crit system").define("critSystemEnabled", true);
        DISABLE_VANILLA_CRIT = builder.comment("Disable vanilla Minecraft crit (jump + hit = 1.5x)").define("disableVanillaCrit", true);
        BASE_CRIT_RATE =
            builder.comment("Base crit rate for all players (percentage)").defineInRange("baseCritRate", 5.0, 0.0, 100.0);
        BASE_CRIT_DAMAGE = builder.comment("Base crit damage for all players (percentage, 50 = 1.0x, 100 = 1.25x, 150 = 1.5x)")
            .defineInRange("baseCritDamage", 50.0, 0.0, 1000.0);
        // The lower bound of 1.0 keeps the crit cap above zero; crit values here are all
        // percentages.
        MAX_CRIT_RATE = builder.comment("Maximum crit rate cap (percentage)").defineInRange("maxCritRate", 100.0, 1.0, 100.0);
        builder.pop();

        // The tier keys defined in this section are the ones migrateLegacyCommonConfig rewrites by
        // line pattern, so renaming a key here would leave that migration matching nothing.
        builder.comment("Aster Core settings for mob/chest drops and Aster Table leveling").push("asterCores");
        ASTER_CORES_DROP_ENABLED =
            builder.comment("Enable Aster Core drops from configured mobs and chest loot.").define("dropEnabled", true);
        // Each tier is bounded to 0..100 on its own; this spec does not limit their sum, so for
        // example 60 + 30 + 20 is accepted.
        ASTER_CORE_T1_DROP_CHANCE = builder.comment(
                "Tier 1 Aster Core chance per eligible mob (percentage, 1 = 1%).",
                "Chest loot uses this as its base chance before the category multiplier.",
                "The combined chance of any Aster Core is the sum of all three tier chances, capped at 100%."
            )
            .defineInRange("tier1DropChance", 1.0, 0.0, 100.0);
        ASTER_CORE_T2_DROP_CHANCE = builder.comment(
                "Tier 2 Aster Core chance per eligible mob (percentage, 3 = 3%).",
                "Chest loot uses this as its base chance before the category multiplier."
            )
            .defineInRange("tier2DropChance", 3.0, 0.0, 100.0);
        ASTER_CORE_T3_DROP_CHANCE = builder.comment(
                "Tier 3 Aster Core chance per eligible mob (percentage, 8 = 8%).",
                "Chest loot uses this as its base chance before the category multiplier."
            )
            .defineInRange("tier3DropChance", 8.0, 0.0, 100.0);
        ASTER_CORE_T1_XP = builder.comment("XP given by Tier 1 Aster Core (highest tier, fastest leveling)").defineInRange("tier1XP", 500, 1, 10000);
        ASTER_CORE_T2_XP = builder.comment("XP given by Tier 2 Aster Core (moderate leveling)").defineInRange("tier2XP", 200, 1, 10000);
        ASTER_CORE_T3_XP = builder.comment("XP given by Tier 3 Aster Core (slowest leveling)").defineInRange("tier3XP", 80, 1, 10000);
        builder.pop();

        // Shares the key name dropEnabled with the Aster Core section; the full paths keep the two
        // switches independent.
        builder.comment("Dust of Enlightenment - Supreme rarity sub-stat reroll item").push("dustOfEnlightenment");
        DUST_DROP_ENABLED = builder.comment(
            "Enable Dust of Enlightenment drops from configured mobs and chest loot.",
            "When disabled, Dust is obtainable only via commands or Creative mode."
        ).define("dropEnabled", true);
        // 0 lies inside the range and, per the comment, turns the pity rule off; the upper bound
        // is 100 rerolls.
        DUST_PITY_THRESHOLD =
            builder.comment(
                "After this many consecutive rerolls on the same item,",
                "guarantee at least one sub-stat rolls the highest-tier value.",
                "Set to 0 to disable pity system."
            )
                .defineInRange("pityThreshold", 5, 0, 100);
        builder.pop();

        // Chest loot mixes two models: Aster values are multipliers on the tier chances, while the
        // Dust values are final percentages that do not depend on the tier chances.
        builder.comment(
            "Chest loot settings for Aster Cores and Dust of Enlightenment.",
            "Aster Core chances use multipliers; Dust chances are direct final percentages.",
            "Higher Aster multipliers can also allow multi-core stacks."
        ).push("chestLoot");
        CHEST_LOOT_ENABLED = builder.comment("Enable Aster Cores and Dust as chest loot.").define("enabled", true);
        // Each Aster multiplier is bounded 0..10, while the Dust chances further down are bounded
        // 0..100 as final percentages.
        CHEST_MULTIPLIER_COMMON =
            builder.comment("Aster Core chance multiplier for regular Minecraft chest loot tables.", "Higher multipliers can also allow multi-core stacks.")
                .defineInRange("commonMultiplier", 1.0, 0.0, 10.0);
        CHEST_MULTIPLIER_RARE =
            builder.comment("Aster Core multiplier for rare vanilla chest loot tables (e.g. bastion treasure, nether bridge).")
                .defineInRange("rareMultiplier", 1.5, 0.0, 10.0);
        CHEST_MULTIPLIER_ANCIENT_CITY =
            builder.comment("Aster Core multiplier for Ancient City chest loot tables.")
                .defineInRange("ancientCityMultiplier", 2.0, 0.0, 10.0);
        CHEST_MULTIPLIER_END_CITY =
            builder.comment("Aster Core multiplier for End City chest loot tables.")
                .defineInRange("endCityMultiplier", 3.0, 0.0, 10.0);
        CHEST_MULTIPLIER_MODDED = builder.comment("Aster Core multiplier for non-minecraft namespace chest loot tables.")
            .defineInRange("moddedMultiplier", 1.25, 0.0, 10.0);
        DUST_CHEST_CHANCE_COMMON =
            builder.comment("Final Dust of Enlightenment chance for common vanilla chest loot tables.")
                .defineInRange("dustCommonChance", 1.0, 0.0, 100.0);
        DUST_CHEST_CHANCE_RARE =
            builder.comment("Final Dust of Enlightenment chance for rare vanilla chest loot tables.")
                .defineInRange("dustRareChance", 3.0, 0.0, 100.0);
        DUST_CHEST_CHANCE_ANCIENT_CITY =
            builder.comment("Final Dust of Enlightenment chance for Ancient City and Ancient City Ice Box chest loot tables.")
                .defineInRange("dustAncientCityChance", 5.0, 0.0, 100.0);
        DUST_CHEST_CHANCE_END_CITY =
            builder.comment("Final Dust of Enlightenment chance for End City Treasure chest loot tables.")
                .defineInRange("dustEndCityChance", 7.0, 0.0, 100.0);
        // Off by default; DUST_CHEST_CHANCE_MODDED is described in its own comment as applying
        // only when this is enabled.
        DUST_MODDED_CHEST_LOOT_ENABLED = builder
            .comment(
                "Allow Dust of Enlightenment in non-minecraft namespace chest loot tables.",
                "Disabled by default so common barrels/chests in modded structures cannot make this endgame material easy to farm."
            )
            .define("enableDustInModdedChests", false);
        DUST_CHEST_CHANCE_MODDED =
            builder.comment("Final Dust of Enlightenment chance for non-minecraft namespace chest loot tables when enabled.")
                .defineInRange("dustModdedChance", 3.0, 0.0, 100.0);
        builder.pop();

        builder.comment("Relic leveling system settings").push("leveling");
        // Only the range 1..10000 is enforced here; the XP curve that uses this value is computed
        // elsewhere and reads it through getBaseXpPerLevel.
        BASE_XP_PER_LEVEL = builder.comment("Base value used by the relic XP curve.", "At the default value of 50, the first level costs 135 XP.")
            .defineInRange("baseXPPerLevel", 50, 1, 10000);
        XP_SCALING_FACTOR =
            builder.comment(
                "Quadratic growth factor for XP requirements.",
                "Higher values make later levels progressively more expensive; 0 disables quadratic growth."
            )
                .defineInRange("xpScalingFactor", 0.25, 0.0, 5.0);
        // Bounded 1..10, so the upgrade interval can never be zero.
        SUB_STAT_UPGRADE_INTERVAL = builder.comment("Level interval for sub-stat upgrades (4 = upgrade at +4, +8, +12, +16, +20, +24)")
            .defineInRange("subStatUpgradeInterval", 4, 1, 10);
        builder.pop();

        // areSetBonusesEnabled syncs this switch; the bonus data itself comes from
        // set_bonuses.json, not from this spec.
        builder.comment("Armor set bonus settings").push("setBonuses");
        SET_BONUSES_ENABLED = builder.comment("Enable material and custom item set bonuses (including 2-piece and 4-piece bonuses)")
            .define("enabled", true);
        builder.pop();

        builder.comment("Relic recycling settings").push("recycling");
        RECYCLING_ENABLED = builder.comment("Enable /srs recycle, which converts an upgraded held relic into Tier 3 Aster Cores")
            .define("enabled", true);
        // Refund share bounded 0..100 percent of invested XP.
        RECYCLE_REFUND_PERCENT = builder.comment("Percentage of invested XP refunded as Aster Core T3 equivalent (60 = 60%)")
            .defineInRange("refundPercent", 60.0, 0.0, 100.0);
        builder.pop();

        builder.comment("Balance and tuning settings").push("balance");
        MAX_SUB_STATS = builder.comment(
                "Maximum number of generated sub-stats a relic can have.",
                "Lowering this does not delete sub-stats already stored on existing relics."
            )
            .defineInRange("maxSubStats", 4, 1, 8);
        CRIT_SUB_STAT_WEIGHT_MULTIPLIER =
            builder.comment("Weight multiplier for Crit Rate/DMG appearing as sub-stats (0.5 = half as likely)")
                .defineInRange("critSubStatWeightMultiplier", 0.5, 0.1, 2.0);
        OFFHAND_STAT_EFFICIENCY =
            builder.comment(
                    "Stat effectiveness multiplier for offhand (second weapon) relics.",
                    "0.5 = offhand relic stats apply at 50% effectiveness.",
                    "Prevents dual-wielding swords for double stat stacking exploitation.",
                    "Set to 1.0 to disable the penalty (not recommended)."
                )
                .defineInRange("offhandStatEfficiency", 0.5, 0.0, 1.0);
        // Both speed caps are percentages bounded 0..200.
        MAX_ATK_SPEED_BONUS = builder.comment(
                "Maximum total ATK Speed bonus from relics (percentage).",
                "25 = relics can increase attack speed by up to +25% total.",
                "Prevents stacking ATK SPD on every slot for absurd attack rates."
            )
            .defineInRange("maxAtkSpeedBonus", 25.0, 0.0, 200.0);
        MAX_MOVEMENT_SPEED_BONUS = builder.comment(
                "Maximum total Movement Speed bonus from relics (percentage).",
                "20 = relics can increase move speed by up to +20% total.",
                "Prevents stacking Move SPD for uncatchable PvP speeds."
            )
            .defineInRange("maxMovementSpeedBonus", 20.0, 0.0, 200.0);
        builder.pop();

        builder.comment("Phantom slot interaction lock while in combat.").push("phantomSlots");
        PHANTOM_SLOTS_ENABLED = builder.comment(
                "Enable phantom slots feature globally.",
                "When false, phantom slots are hidden and unusable."
            )
            .define("enabled", true);
        // Bounded 0..600 seconds; 0 lies inside the range and switches the lock off.
        PHANTOM_COMBAT_LOCK_SECONDS = builder.comment(
                "Seconds after combat before phantom slots can be toggled or changed.",
                "Set to 0 to disable combat lock."
            )
            .defineInRange("combatLockSeconds", 30, 0, 600);
        PHANTOM_COMBAT_OP_BYPASS =
            builder.comment("Allow operators/admins (permission level 2+) to bypass phantom combat lock.")
                .define("opsBypassCombatLock", false);
        PHANTOM_COMBAT_HUD_ANCHOR =
            builder.comment(
                    "Client-side display option: where to show the phantom combat lock HUD badge.",
                    "Options: HOTBAR_LEFT, HOTBAR_RIGHT, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT, CENTER.",
                    "HOTBAR_LEFT places it beside the hotbar to avoid most minimap overlays."
                )
                .define("combatHudAnchor", "HOTBAR_LEFT");
        // The HUD offsets are pixel values bounded to plus or minus 10000 on each axis.
        PHANTOM_COMBAT_HUD_X_OFFSET =
            builder.comment(
                    "Client-side horizontal offset for the phantom combat lock HUD badge, in pixels.",
                    "Negative moves left, positive moves right."
                )
                .defineInRange("combatHudXOffset", 0, -10000, 10000);
        PHANTOM_COMBAT_HUD_Y_OFFSET =
            builder.comment(
                    "Client-side vertical offset for the phantom combat lock HUD badge, in pixels.",
                    "Negative moves up, positive moves down."
                )
                .defineInRange("combatHudYOffset", 0, -10000, 10000);
        builder.pop();

        // Every multiplier in this section has a sync-aware getter, so clients use the server's
        // scaling after a sync.
        builder.comment(
            "Stat scaling multipliers. Use these to nerf or buff specific stat types.",
            "1.0 = default (100%), 0.5 = halved, 0.7 = 70% of original value.",
            "These apply to BOTH main stat and sub-stat contributions."
        ).push("statScaling");
        HP_FLAT_SCALING =
            builder.comment("Multiplier for HP Flat stat effectiveness (default 0.7 = 70%)").defineInRange("hpFlatScaling", 0.7, 0.1, 2.0);
        HP_PERCENT_SCALING =
            builder.comment("Multiplier for HP% stat effectiveness (default 0.7 = 70%)").defineInRange("hpPercentScaling", 0.7, 0.1, 2.0);
        DEF_FLAT_SCALING =
            builder.comment("Multiplier for DEF Flat stat effectiveness (default 0.7 = 70%)").defineInRange("defFlatScaling", 0.7, 0.1, 2.0);
        DEF_PERCENT_SCALING =
            builder.comment("Multiplier for DEF% stat effectiveness (default 0.7 = 70%)").defineInRange("defPercentScaling", 0.7, 0.1, 2.0);
        ATK_FLAT_SCALING =
            builder
                .comment(
                    "Multiplier for ATK Flat stat effectiveness (default 0.50 = 50%).",
                    "Reducing this prevents flat ATK stacking from closing the gap",
                    "between low-tier and high-tier weapons via relic sub-stats alone."
                )
                .defineInRange("atkFlatScaling", 0.5, 0.1, 2.0);
        // The default here, ATK_PERCENT_SCALING_MIGRATED_VALUE and the initial
        // syncAtkPercentScaling are all 0.7; changing one of them alone would make the migration
        // write a value that differs from the spec default.
        ATK_PERCENT_SCALING =
            builder
                .comment(
                    "Multiplier for ATK% stat effectiveness (default 0.70 = 70%).",
                    "Manual config changes are preserved across restarts.",
                    "IMPORTANT: This is the primary ATK balance knob.",
                    "ATK% is easy to stack (available on all 6 equipment slots). Without",
                    "scaling, pure ATK builds can outdamage crit builds that require",
                    "investment in BOTH Crit Rate AND Crit DMG. Higher values make ATK%",
                    "feel more rewarding; lower values make crit builds more dominant."
                )
                .defineInRange("atkPercentScaling", 0.7, 0.1, 2.0);
        builder.pop();

        builder.comment("Cross-mod integration settings with Sol's Item Rarity Mod.").push("crossMod");
        DISABLE_RARITY_STAT_BONUSES =
            builder
                .comment(
                    "When true, disables ItemRarityMod's rarity-based stat bonuses (attribute modifiers)",
                    "while both mods are installed. This prevents stat stacking since VelroVelSystem",
                    "provides its own sub-stat system. Set to false if you want both stat systems active."
                )
                .define("disableRarityStatBonuses", true);
        builder.pop();

        builder.comment(
            "Universal ATK damage settings.",
            "When enabled, ATK/ATK% bonuses apply to supported non-melee damage whose owning player can be resolved,",
            "including direct player damage, projectiles, and supported tameable summons."
        ).push("universalDamage");
        UNIVERSAL_ATK_DAMAGE = builder.comment("Enable universal ATK damage (ATK/ATK% buffs all player damage sources)")
            .define("enabled", true);
        UNIVERSAL_ATK_FLAT_EFFICIENCY =
            builder.comment("Efficiency of ATK Flat when applied to non-melee damage (1.0 = full, 0.5 = half)")
                .defineInRange("flatEfficiency", 0.75, 0.0, 2.0);
        UNIVERSAL_ATK_PERCENT_EFFICIENCY =
            builder.comment("Efficiency of ATK% when applied to non-melee damage (1.0 = full, 0.5 = half)")
                .defineInRange("percentEfficiency", 0.75, 0.0, 2.0);
        builder.pop();

        COMMON_SPEC = builder.build();

        // Copies references, not values: RECYCLE_ENABLED and CORE_DROP_CHANCE_T1 to T3 become
        // second names for handles that already exist, so reading either name gives the current
        // config value.
        RECYCLE_ENABLED = RECYCLING_ENABLED;

        CORE_DROP_CHANCE_T1 = ASTER_CORE_T1_DROP_CHANCE;
        CORE_DROP_CHANCE_T2 = ASTER_CORE_T2_DROP_CHANCE;
        CORE_DROP_CHANCE_T3 = ASTER_CORE_T3_DROP_CHANCE;
    }

    /**
     * Same choice as the other sync-aware getters below: the server's value after syncFromServer
     * has run, the local spec value before it.
     */
    public static double getAtkPercentScaling() {
        return hasSyncData ? syncAtkPercentScaling : ATK_PERCENT_SCALING.get();
    }

    /**
     * Stores the server's values on the client. Every argument is positional and many share the
     * type double, so the order of parameters must match the fields they are assigned to below.
     */
    public static void syncFromServer(
        boolean enabled,
        double baseCritRate,
        double baseCritDamage,
        boolean critSystemEnabled,
        boolean setBonusesEnabled,
        boolean showLevelInName,
        boolean recycleEnabled,
        boolean phantomSlotsEnabled,
        int baseXpPerLevel,
        double xpScalingFactor,
        int subStatUpgradeInterval,
        int maxSubStats,
        double offhandStatEfficiency,
        double hpFlatScaling,
        double hpPercentScaling,
        double defFlatScaling,
        double defPercentScaling,
        double atkFlatScaling,
        double atkPercentScaling
    ) {
        syncEnabled = enabled;
        syncBaseCritRate = baseCritRate;
        syncBaseCritDamage = baseCritDamage;
        syncCritSystemEnabled = critSystemEnabled;
        syncSetBonusesEnabled = setBonusesEnabled;
        syncShowLevelInName = showLevelInName;
        syncRecycleEnabled = recycleEnabled;
        syncPhantomSlotsEnabled = phantomSlotsEnabled;
        syncBaseXpPerLevel = baseXpPerLevel;
        syncXpScalingFactor = xpScalingFactor;
        syncSubStatUpgradeInterval = subStatUpgradeInterval;
        syncMaxSubStats = maxSubStats;
        syncOffhandStatEfficiency = offhandStatEfficiency;
        syncHpFlatScaling = hpFlatScaling;
        syncHpPercentScaling = hpPercentScaling;
        syncDefFlatScaling = defFlatScaling;
        syncDefPercentScaling = defPercentScaling;
        syncAtkFlatScaling = atkFlatScaling;
        syncAtkPercentScaling = atkPercentScaling;
        // Set last, so that no getter switches to the synced fields before all of them hold server
        // values.
        hasSyncData = true;
        VelroVelMod.LOGGER.info("Synced relic config from server");
    }

    /**
     * Each getter from here down follows one rule: when hasSyncData is true the server copy is
     * returned, otherwise the spec handle is read. Without a prior sync they return the local spec
     * values.
     */
    public static boolean isRelicSystemEnabled() {
        return hasSyncData ? syncEnabled : ENABLED.get();
    }

    public static double getBaseCritRate() {
        return hasSyncData ? syncBaseCritRate : BASE_CRIT_RATE.get();
    }

    public static double getBaseCritDamage() {
        return hasSyncData ? syncBaseCritDamage : BASE_CRIT_DAMAGE.get();
    }

    public static boolean isCritSystemEnabled() {
        return hasSyncData ? syncCritSystemEnabled : CRIT_SYSTEM_ENABLED.get();
    }

    public static boolean areSetBonusesEnabled() {
        return hasSyncData ? syncSetBonusesEnabled : SET_BONUSES_ENABLED.get();
    }

    public static boolean shouldShowLevelInName() {
        return hasSyncData ? syncShowLevelInName : SHOW_LEVEL_IN_NAME.get();
    }

    /**
     * Reads RECYCLE_ENABLED, the alias of RECYCLING_ENABLED, so both names give the same local
     * value.
     */
    public static boolean isRecyclingEnabled() {
        return hasSyncData ? syncRecycleEnabled : RECYCLE_ENABLED.get();
    }

    public static boolean isPhantomSlotsEnabled() {
        return hasSyncData ? syncPhantomSlotsEnabled : PHANTOM_SLOTS_ENABLED.get();
    }

    public static int getBaseXpPerLevel() {
        return hasSyncData ? syncBaseXpPerLevel : BASE_XP_PER_LEVEL.get();
    }

    public static double getXpScalingFactor() {
        return hasSyncData ? syncXpScalingFactor : XP_SCALING_FACTOR.get();
    }

    public static int getSubStatUpgradeInterval() {
        return hasSyncData ? syncSubStatUpgradeInterval : SUB_STAT_UPGRADE_INTERVAL.get();
    }

    public static int getMaxSubStats() {
        return hasSyncData ? syncMaxSubStats : MAX_SUB_STATS.get();
    }

    public static double getOffhandStatEfficiency() {
        return hasSyncData ? syncOffhandStatEfficiency : OFFHAND_STAT_EFFICIENCY.get();
    }

    public static double getHpFlatScaling() {
        return hasSyncData ? syncHpFlatScaling : HP_FLAT_SCALING.get();
    }

    public static double getHpPercentScaling() {
        return hasSyncData ? syncHpPercentScaling : HP_PERCENT_SCALING.get();
    }

    public static double getDefFlatScaling() {
        return hasSyncData ? syncDefFlatScaling : DEF_FLAT_SCALING.get();
    }

    public static double getDefPercentScaling() {
        return hasSyncData ? syncDefPercentScaling : DEF_PERCENT_SCALING.get();
    }

    public static double getAtkFlatScaling() {
        return hasSyncData ? syncAtkFlatScaling : ATK_FLAT_SCALING.get();
    }

    /**
     * Null until loadJsonConfigs(Path) runs. Every create method resolves its file against it, so
     * they may only run after that call; the no-argument reload guards against a null value.
     */
    private static Path configDir;

    /**
     * Reload entry point: does nothing until the directory is known, then reloads every file in
     * the same order as the first load.
     */
    public static void loadJsonConfigs() {
        if (configDir != null) {
            VelroVelMod.LOGGER.info("Reloading Sol's Relic System configs...");
            createSetBonusConfig();
            createAsterCoreMobsConfig();
            createDustMobsConfig();
            createRelicBlacklistConfig();
            createRelicWhitelistConfig();
            // instructions.txt is rewritten on every load and reload, so edits to it do not
            // survive.
            createInstructionsFile();
            VelroVelMod.LOGGER.info("Relic configs reloaded");
        }
    }

    public static void loadJsonConfigs(Path configDirectory) {
        // All JSON files go into a solsrelicsystem subfolder of the given directory.
        configDir = configDirectory.resolve("solsrelicsystem");

        try {
            // createDirectories succeeds when the folder already exists. If it fails, loading
            // continues, and each later write fails on its own and is logged by writeFile.
            Files.createDirectories(configDir);
            VelroVelMod.LOGGER.info("Relic config directory: {}", configDir.toAbsolutePath());
        } catch (IOException e) {
            VelroVelMod.LOGGER.error("Failed to create config directory", e);
        }

        // Each call reads and writes only its own file and fills its own table, and each logs its
        // own read and parse failures instead of throwing, so one broken file does not stop the
        // others from loading.
        createSetBonusConfig();
        createAsterCoreMobsConfig();
        createDustMobsConfig();
        createRelicBlacklistConfig();
        createRelicWhitelistConfig();
        createInstructionsFile();
    }

    // Each migration runs once; a marker line prepended to the file records that it was applied.
    public static void migrateLegacyCommonConfig(Path configDirectory) {
        Path commonConfig = configDirectory.resolve(COMMON_CONFIG_FILE_NAME);
        if (!Files.exists(commonConfig)) {
            // A fresh install has nothing to migrate. Its markers are written now, so the values the
            // loader then writes into this file, and the user's edits of them, are never migrated.
            writeFile(commonConfig, DUST_CHEST_MIGRATION_MARKER + "\n" + ASTER_T1_MIGRATION_MARKER + "\n"
                + ASTER_DROP_NERF_MIGRATION_MARKER + "\n" + ATK_PERCENT_SCALING_MIGRATION_MARKER + "\n");
            return;
        }

        try {
            // The whole file is read as one UTF-8 string; every step below edits this string, and
            // a single write at the end replaces the file.
            String content = new String(Files.readAllBytes(commonConfig), StandardCharsets.UTF_8);
            boolean hasDustMarker = content.contains(DUST_CHEST_MIGRATION_MARKER);
            boolean hasAsterMarker = content.contains(ASTER_T1_MIGRATION_MARKER);
            boolean hasAsterNerfMarker = content.contains(ASTER_DROP_NERF_MIGRATION_MARKER);
            boolean hasAtkPercentScalingMarker = content.contains(ATK_PERCENT_SCALING_MIGRATION_MARKER);
            // When all four markers are present the method returns without writing, so a fully
            // migrated file is never touched again.
            if (hasDustMarker && hasAsterMarker && hasAsterNerfMarker && hasAtkPercentScalingMarker) {
                return;
            }

            boolean migratedDustValue = false;
            boolean migratedAsterValue = false;
            boolean migratedAsterNerfValues = false;
            boolean migratedAtkPercentScaling = false;

            // Dust step: only the first dropChance line is examined, and it is rewritten to 3.0
            // only when its value is one listed in isLegacyDustChestDropChance, e.g. 0.4 becomes
            // 3.0 while 0.5 stays. The marker is prepended either way, so a value left alone here
            // is not revisited.
            if (!hasDustMarker) {
                Matcher dustMatcher = DUST_DROP_CHANCE_LINE_PATTERN.matcher(content);
                if (dustMatcher.find()) {
                    double currentValue = parseDoubleSafe(dustMatcher.group(2), Double.NaN);
                    if (isLegacyDustChestDropChance(currentValue)) {
                        String replacement = dustMatcher.group(1) + "3.0";
                        // replaceFirst restarts the matcher and replaces the first match in the
                        // full text, which is the same line find() reported. quoteReplacement
                        // stops a dollar sign or backslash in group 1 from being read as a group
                        // reference.
                        content = dustMatcher.replaceFirst(Matcher.quoteReplacement(replacement));
                        migratedDustValue = true;
                    }
                }
                content = DUST_CHEST_MIGRATION_MARKER + "\n" + content;
            }

            // Aster tier 1 step: a tier1DropChance of exactly 1.0 becomes 2.5; any other value is
            // kept. The marker is added whether or not a line was found.
            if (!hasAsterMarker) {
                Matcher asterMatcher = ASTER_T1_DROP_CHANCE_LINE_PATTERN.matcher(content);
                if (asterMatcher.find()) {
                    double currentValue = parseDoubleSafe(asterMatcher.group(2), Double.NaN);
                    if (isLegacyAsterTier1DropChance(currentValue)) {
                        String replacement = asterMatcher.group(1) + "2.5";
                        content = asterMatcher.replaceFirst(Matcher.quoteReplacement(replacement));
                        migratedAsterValue = true;
                    }
                }
                content = ASTER_T1_MIGRATION_MARKER + "\n" + content;
            }

            // Runs after the tier 1 step in the same pass, so for a file with no markers and
            // tier1DropChance = 1.0 the value goes 1.0 to 2.5 here and back to 1.0 below. Tier 2
            // changes only from 5.0 to 3.0 and tier 3 only from 10.0 to 8.0.
            if (!hasAsterNerfMarker) {
                Matcher t1Matcher = ASTER_T1_DROP_CHANCE_LINE_PATTERN.matcher(content);
                // Values are compared with a 1e-9 tolerance, so 2.5 and 2.50 both count. A value
                // that fails to parse becomes NaN, and NaN never passes the test, so it stays as
                // written.
                if (t1Matcher.find() && Math.abs(parseDoubleSafe(t1Matcher.group(2), Double.NaN) - 2.5) < 1.0e-9) {
                    content = t1Matcher.replaceFirst(Matcher.quoteReplacement(t1Matcher.group(1) + "1.0"));
                    migratedAsterNerfValues = true;
                }

                // The tiers are checked one by one, so only tiers still at their listed values
                // change; e.g. tier2 = 5.0 with tier3 = 12.0 gives 3.0 and 12.0.
                Matcher t2Matcher = ASTER_T2_DROP_CHANCE_LINE_PATTERN.matcher(content);
                if (t2Matcher.find() && Math.abs(parseDoubleSafe(t2Matcher.group(2), Double.NaN) - 5.0) < 1.0e-9) {
                    content = t2Matcher.replaceFirst(Matcher.quoteReplacement(t2Matcher.group(1) + "3.0"));
                    migratedAsterNerfValues = true;
                }

                Matcher t3Matcher = ASTER_T3_DROP_CHANCE_LINE_PATTERN.matcher(content);
                if (t3Matcher.find() && Math.abs(parseDoubleSafe(t3Matcher.group(2), Double.NaN) - 10.0) < 1.0e-9) {
                    content = t3Matcher.replaceFirst(Matcher.quoteReplacement(t3Matcher.group(1) + "8.0"));
                    migratedAsterNerfValues = true;
                }

                content = ASTER_DROP_NERF_MIGRATION_MARKER + "\n" + content;
            }

            // A NaN from parseDoubleSafe fails the comparison below as well, so an unreadable
            // value is left in place even by this step.
            if (!hasAtkPercentScalingMarker) {
                Matcher atkPercentScalingMatcher = ATK_PERCENT_SCALING_LINE_PATTERN.matcher(content);
                if (atkPercentScalingMatcher.find()) {
                    double currentValue = parseDoubleSafe(atkPercentScalingMatcher.group(2), Double.NaN);
                    // Unlike the other migrations, this one overwrites any value that is not 0.7,
                    // not just known old defaults. A user's custom atkPercentScaling in a file
                    // from before this marker is reset once. After that, and in a file created
                    // fresh, manual edits persist.
                    if (Math.abs(currentValue - ATK_PERCENT_SCALING_MIGRATED_VALUE) >= 1.0e-9) {
                        String replacement = atkPercentScalingMatcher.group(1) + "0.70";
                        content = atkPercentScalingMatcher.replaceFirst(Matcher.quoteReplacement(replacement));
                        migratedAtkPercentScaling = true;
                    }
                }
                // Markers are prepended in step order, so in a file that needed every step the
                // atkPercentScaling marker ends up on the first line and the Dust marker on the
                // fourth.
                content = ATK_PERCENT_SCALING_MIGRATION_MARKER + "\n" + content;
            }

            // Written even when no value changed, because new markers were added; the log lines
            // below report only the values that actually changed.
            writeFile(commonConfig, content);
            if (migratedDustValue) {
                VelroVelMod.LOGGER.info("Migrated legacy dustOfEnlightenment.dropChance to 3.0 in {}", COMMON_CONFIG_FILE_NAME);
            }
            if (migratedAsterValue) {
                VelroVelMod.LOGGER.info("Migrated legacy asterCores.tier1DropChance to 2.5 in {}", COMMON_CONFIG_FILE_NAME);
            }
            if (migratedAsterNerfValues) {
                VelroVelMod.LOGGER.info("Migrated default Aster Core drop chances to 1/3/8 in {}", COMMON_CONFIG_FILE_NAME);
            }
            if (migratedAtkPercentScaling) {
                VelroVelMod.LOGGER.info("Migrated atkPercentScaling to 0.70 in {}", COMMON_CONFIG_FILE_NAME);
            }
        } catch (Exception e) {
            // A failure before the write leaves the file as it was and its markers still absent,
            // so the same migrations are tried again on the next start.
            VelroVelMod.LOGGER.error("Failed to migrate {}", COMMON_CONFIG_FILE_NAME, e);
        }
    }

    /**
     * Match against five specific values with a 1e-9 tolerance; any value outside this list, such
     * as 0.3, is kept by the Dust step.
     */
    private static boolean isLegacyDustChestDropChance(double value) {
        return Math.abs(value - 0.1) < 1.0e-9 ||
            Math.abs(value - 0.2) < 1.0e-9 ||
            Math.abs(value - 0.4) < 1.0e-9 ||
            Math.abs(value - 0.9) < 1.0e-9 ||
            Math.abs(value - 1.2) < 1.0e-9;
    }

    /**
     * Only 1.0 counts; combined with the nerf step that follows in the same pass, a tier1 of 1.0
     * ends at 1.0 again.
     */
    private static boolean isLegacyAsterTier1DropChance(double value) {
        return Math.abs(value - 1.0) < 1.0e-9;
    }

    /**
     * Callers pass NaN as the fallback, so a failed parse can never satisfy any of the tolerance
     * comparisons in the migration.
     */
    private static double parseDoubleSafe(String raw, double fallback) {
        try {
            return Double.parseDouble(raw);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Short-named forwarders for the Aster Core checks; each returns exactly what the longer-named
     * method returns.
     */
    public static boolean isInCoreWhitelist(String registryName, String entityUuid) {
        return isInAsterCoreWhitelist(registryName, entityUuid);
    }

    public static boolean isInCoreBlacklist(String registryName, String entityUuid) {
        return isInAsterCoreBlacklist(registryName, entityUuid);
    }

    public static boolean isInAsterCoreWhitelist(String registryName, String entityUuid) {
        return isAsterCoreEntityAllowed(registryName, entityUuid);
    }

    /**
     * Returns false for every input. Blacklisted mobs are removed from the allow-list when
     * aster_core_mobs.json is loaded, so being absent from the allow-list is how an entity is
     * excluded.
     */
    public static boolean isInAsterCoreBlacklist(String registryName, String entityUuid) {
        return false;
    }

    public static boolean isAsterCoreEntityAllowed(String registryName, String entityUuid) {
        return findEntityInSet(asterCoreAllowedEntities, registryName, entityUuid);
    }

    /**
     * True only when the entity resolves to a positive chance; an unlisted entity yields -1 and a
     * listed 0 yields 0, both false.
     */
    public static boolean isInDustWhitelist(String registryName, String entityUuid) {
        return getDustDropChanceForEntity(registryName, entityUuid) > 0.0;
    }

    /**
     * True only for an entity that resolves to a listed chance of 0 or less; an unlisted entity
     * gives null here and so counts as neither whitelisted nor blacklisted.
     */
    public static boolean isInDustBlacklist(String registryName, String entityUuid) {
        Double configured = findDropChance(dustEntityDropChances, registryName, entityUuid);
        return configured != null && configured <= 0.0;
    }

    /**
     * Returns 0.1 for an allowed entity and -1.0 otherwise; the per-tier chances from the common
     * config are not consulted here.
     */
    public static double getAsterCoreDropChanceForEntity(String registryName, String entityUuid) {
        return isAsterCoreEntityAllowed(registryName, entityUuid) ? 0.1 : -1.0;
    }

    /**
     * -1.0 marks an entity with no entry under any of its keys, kept distinct from a configured 0,
     * which means blocked.
     */
    public static double getDustDropChanceForEntity(String registryName, String entityUuid) {
        Double configured = findDropChance(dustEntityDropChances, registryName, entityUuid);
        return configured != null ? configured : -1.0;
    }

    /**
     * Returns null for a null entity, which the lookups treat as having no UUID key to check.
     */
    public static String getEntityUuid(LivingEntity entity) {
        if (entity == null) {
            return null;
        }
        return entity.getUUID().toString();
    }

    /**
     * Checks three keys, most specific first: "uuid:<id>", the full registry name, then its
     * namespace. For registryName " Minecraft:Zombie" the keys tried are "minecraft:zombie" and
     * then "minecraft". Inputs are trimmed and lowercased to match the normalized set entries, and
     * a name starting with a colon skips the namespace step because the colon must sit after
     * position 0.
     */
    private static boolean findEntityInSet(Set<String> source, String registryName, String entityUuid) {
        if (entityUuid != null) {
            String uuidKey = "uuid:" + entityUuid.trim().toLowerCase();
            if (source.contains(uuidKey)) {
                return true;
            }
        }

        if (registryName != null) {
            String exactKey = registryName.trim().toLowerCase();
            if (source.contains(exactKey)) {
                return true;
            }

            int colon = exactKey.indexOf(':');
            if (colon > 0) {
                String namespace = exactKey.substring(0, colon);
                if (source.contains(namespace)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Same key order as findEntityInSet, so a more specific entry overrides a broader one: with
     * {"minecraft": 0.2, "minecraft:warden": 5.0}, a warden resolves to 5.0 and a zombie to 0.2.
     * Null means no key matched at all.
     */
    private static Double findDropChance(Map<String, Double> source, String registryName, String entityUuid) {
        if (entityUuid != null) {
            String uuidKey = "uuid:" + entityUuid.trim().toLowerCase();
            if (source.containsKey(uuidKey)) {
                return source.get(uuidKey);
            }
        }

        if (registryName != null) {
            String exactKey = registryName.trim().toLowerCase();
            if (source.containsKey(exactKey)) {
                return source.get(exactKey);
            }

            int colon = exactKey.indexOf(':');
            if (colon > 0) {
                String namespace = exactKey.substring(0, colon);
                if (source.containsKey(namespace)) {
                    return source.get(namespace);
                }
            }
        }

        return null;
    }

    /**
     * Loads the Aster Core allow-list and rewrites the file in the version 6 format. Every legacy
     * shape is folded into "allowed_entities": chance-map keys and whitelist entries are added,
     * blacklist entries taken out. Any failure leaves the in-memory set empty, so no entity is
     * allowed.
     */
    private static void createAsterCoreMobsConfig() {
        Path file = configDir.resolve("aster_core_mobs.json");
        String defaultJson = buildDefaultAsterCoreMobsJson();

        try {
            boolean migrated = false;
            JsonObject obj;

            if (!Files.exists(file)) {
                obj = GSON.fromJson(defaultJson, JsonObject.class);
                // A fresh file is written from the parsed default object and that same object is
                // loaded below, so the first run needs no second read of the file.
                writeFile(file, new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(obj));
                VelroVelMod.LOGGER.info("Created default aster_core_mobs.json (v{})", ASTER_CORE_MOBS_CONFIG_VERSION);
            } else {
                String content = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
                obj = GSON.fromJson(content, JsonObject.class);
                // Gson returns null for an empty file, which is then rebuilt and rewritten.
                // Malformed JSON throws instead and lands in the catch, which empties the set and
                // leaves the file on disk unchanged.
                if (obj == null) {
                    obj = new JsonObject();
                    migrated = true;
                }

                // A missing version reads as 0; a non-numeric value throws, and the catch then
                // leaves no mob allowed.
                int version = obj.has("_config_version") ? obj.get("_config_version").getAsInt() : 0;
                // When present, the file's own array is used and edited in place by the merges
                // below; otherwise an empty array is started and a rewrite is forced.
                JsonArray allowedArray = obj.has("allowed_entities") && obj.get("allowed_entities").isJsonArray()
                    ? obj.getAsJsonArray("allowed_entities")
                    : new JsonArray();
                if (!obj.has("allowed_entities") || !obj.get("allowed_entities").isJsonArray()) {
                    migrated = true;
                }

                // Only the keys of the chance map survive; the chances themselves are dropped, so
                // an entry such as "minecraft:zombie": 0.0 becomes an allowed entity.
                if (obj.has("entity_drop_chances") && obj.get("entity_drop_chances").isJsonObject()) {
                    JsonObject legacyMap = obj.getAsJsonObject("entity_drop_chances");
                    for (Map.Entry<String, JsonElement> entry : legacyMap.entrySet()) {
                        appendUniqueAllowedEntity(allowedArray, normalizeMobKey(entry.getKey()));
                    }
                    migrated = true;
                }

                // Whitelist entries are merged before blacklist entries are removed, so a key
                // found in both lists ends up excluded.
                if (obj.has("whitelist") && obj.get("whitelist").isJsonArray()) {
                    mergeLegacyEntityListToAllowed(obj.getAsJsonArray("whitelist"), allowedArray);
                    migrated = true;
                }

                // Blacklist entries are taken out of the allow-list, so those mobs drop no cores.
                if (obj.has("blacklist") && obj.get("blacklist").isJsonArray()) {
                    for (JsonElement el : obj.getAsJsonArray("blacklist")) {
                        if (!el.isJsonPrimitive()) continue;
                        String blocked = normalizeMobKey(el.getAsString());
                        // asList() is a live view of the array, so removeIf deletes from
                        // allowedArray itself. Matching is on the whole normalized key: a
                        // blacklisted "minecraft" removes only a bare "minecraft" entry, not
                        // "minecraft:creeper".
                        allowedArray.asList().removeIf(e -> e.isJsonPrimitive() && normalizeMobKey(e.getAsString()).equals(blocked));
                    }
                    migrated = true;
                }

                // Drops non-strings, blanks and underscore-prefixed entries and removes duplicates
                // after normalization, so "Minecraft:Blaze" and "minecraft:blaze" collapse into
                // one entry.
                JsonArray sanitized = sanitizeAllowedEntityArray(allowedArray);
                JsonObject normalized = new JsonObject();
                normalized.addProperty("_config_version", ASTER_CORE_MOBS_CONFIG_VERSION);
                normalized.add("allowed_entities", sanitized);

                // A current-version file with no legacy keys is not rewritten even if sanitizing
                // changed some entries; the cleaned list is still what gets loaded into memory.
                if (migrated || version < ASTER_CORE_MOBS_CONFIG_VERSION) {
                    writeFile(file, new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(normalized));
                    VelroVelMod.LOGGER.info("Migrated aster_core_mobs.json to v{} (entity allow-list format)", ASTER_CORE_MOBS_CONFIG_VERSION);
                }

                // In this branch the in-memory result comes from the sanitized object, whether or
                // not the file was rewritten.
                obj = normalized;
            }

            // loadAllowedEntitySet clears the set first, so entries from an earlier load do not
            // linger after a reload.
            loadAllowedEntitySet(obj.getAsJsonArray("allowed_entities"), asterCoreAllowedEntities);
            VelroVelMod.LOGGER.info("Aster Core mob config loaded: {} allowed entity entries", asterCoreAllowedEntities.size());
        } catch (Exception e) {
            asterCoreAllowedEntities.clear();
            VelroVelMod.LOGGER.error("Failed to load aster_core_mobs.json, using empty allow-list", e);
        }
    }

    /**
     * Hand-built default allow-list of 27 vanilla entity ids; it is parsed with Gson before being
     * written, so the saved file is Gson's pretty-printed form of this text.
     */
    private static String buildDefaultAsterCoreMobsJson() {
        StringBuilder sb = new StringBuilder();
        sb.append("{\n");
        sb.append("  \"_config_version\": ").append(ASTER_CORE_MOBS_CONFIG_VERSION).append(",\n");
        sb.append("  \"allowed_entities\": [\n");
        sb.append("    \"minecraft:zombie\",\n");
        sb.append("    \"minecraft:husk\",\n");
        sb.append("    \"minecraft:drowned\",\n");
        sb.append("    \"minecraft:skeleton\",\n");
        sb.append("    \"minecraft:stray\",\n");
        sb.append("    \"minecraft:creeper\",\n");
        sb.append("    \"minecraft:spider\",\n");
        sb.append("    \"minecraft:cave_spider\",\n");
        sb.append("    \"minecraft:enderman\",\n");
        sb.append("    \"minecraft:witch\",\n");
        sb.append("    \"minecraft:pillager\",\n");
        sb.append("    \"minecraft:vindicator\",\n");
        sb.append("    \"minecraft:evoker\",\n");
        sb.append("    \"minecraft:ravager\",\n");
        sb.append("    \"minecraft:blaze\",\n");
        sb.append("    \"minecraft:ghast\",\n");
        sb.append("    \"minecraft:magma_cube\",\n");
        sb.append("    \"minecraft:silverfish\",\n");
        sb.append("    \"minecraft:endermite\",\n");
        sb.append("    \"minecraft:guardian\",\n");
        sb.append("    \"minecraft:elder_guardian\",\n");
        sb.append("    \"minecraft:phantom\",\n");
        sb.append("    \"minecraft:shulker\",\n");
        sb.append("    \"minecraft:piglin_brute\",\n");
        sb.append("    \"minecraft:wither\",\n");
        sb.append("    \"minecraft:ender_dragon\",\n");
        sb.append("    \"minecraft:warden\"\n");
        sb.append("  ]\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Loads per-entity Dust chances, in percent and clamped to 0..100. Legacy whitelist entries
     * become 0.1% entries and blacklist entries 0% entries, without overwriting existing keys.
     * Default mobs missing from the map are added back. On any failure the map is cleared, so no
     * mob drops Dust.
     */
    private static void createDustMobsConfig() {
        Path file = configDir.resolve("dust_of_enlightenment_mobs.json");
        String defaultJson = buildDefaultDustMobsJson();

        try {
            boolean migrated = false;
            JsonObject obj;

            // A missing file gets the default map, and that same map is what gets loaded below.
            if (!Files.exists(file)) {
                obj = GSON.fromJson(defaultJson, JsonObject.class);
                writeFile(file, new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(obj));
                VelroVelMod.LOGGER.info("Created default dust_of_enlightenment_mobs.json (v{})", DUST_MOBS_CONFIG_VERSION);
            } else {
                String content = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
                obj = GSON.fromJson(content, JsonObject.class);
                // An empty file parses to null and is refilled from the defaults further down;
                // malformed JSON throws into the catch, which empties the map without touching the
                // file.
                if (obj == null) {
                    obj = new JsonObject();
                    migrated = true;
                }

                int version = obj.has("_config_version") ? obj.get("_config_version").getAsInt() : 0;
                JsonObject dropChanceObj = obj.has("entity_drop_chances") && obj.get("entity_drop_chances").isJsonObject()
                    ? obj.getAsJsonObject("entity_drop_chances")
                    : new JsonObject();
                if (!obj.has("entity_drop_chances") || !obj.get("entity_drop_chances").isJsonObject()) {
                    migrated = true;
                }

                // Whitelist entries are merged before blacklist entries and neither overwrites a
                // key already present, so a key in both lists keeps the whitelist's 0.1, and a key
                // already in the map keeps its own value.
                if (obj.has("whitelist") && obj.get("whitelist").isJsonArray()) {
                    mergeLegacyEntityList(obj.getAsJsonArray("whitelist"), dropChanceObj, 0.1);
                    migrated = true;
                }

                if (obj.has("blacklist") && obj.get("blacklist").isJsonArray()) {
                    mergeLegacyEntityList(obj.getAsJsonArray("blacklist"), dropChanceObj, 0.0);
                    migrated = true;
                }

                // Parses and clamps every chance: "2.5" as text becomes 2.5, a non-number becomes
                // 0.1, -5 becomes 0 and 250 becomes 100. If two keys normalize to the same key,
                // the one later in the file wins.
                JsonObject sanitized = sanitizeDropChanceObject(dropChanceObj, 0.1);
                JsonObject defaultObj = GSON.fromJson(defaultJson, JsonObject.class);
                JsonObject defaultDropMap = defaultObj.has("entity_drop_chances") && defaultObj.get("entity_drop_chances").isJsonObject()
                    ? defaultObj.getAsJsonObject("entity_drop_chances")
                    : new JsonObject();

                // Runs before the defaults are merged in, so it only touches values the file
                // already had; files already at the current version are skipped inside.
                upgradeDefaultDustDropChances(sanitized, version);
                // Puts back any default mob whose key is missing, so a deleted minecraft:warden
                // returns at 5.0 on the next load; setting it to 0.0 is what keeps its drops off.
                mergeMissingDefaultDropChances(sanitized, defaultDropMap);

                JsonObject normalized = new JsonObject();
                normalized.addProperty("_config_version", DUST_MOBS_CONFIG_VERSION);
                normalized.add("entity_drop_chances", sanitized);

                // Rewritten only when a legacy shape was found or the version is old, so a current
                // file keeps its on-disk formatting even though the loaded map is normalized.
                if (migrated || version < DUST_MOBS_CONFIG_VERSION) {
                    writeFile(file, new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(normalized));
                    VelroVelMod.LOGGER.info(
                        "Migrated dust_of_enlightenment_mobs.json to v{} (legacy whitelist and blacklist converted to 0.1% and 0% entries)",
                        DUST_MOBS_CONFIG_VERSION
                    );
                }

                obj = normalized;
            }

            // The values pass through parse and clamp once more, so the first-run default map gets
            // the same treatment as a loaded file.
            loadDropChanceMap(obj.getAsJsonObject("entity_drop_chances"), dustEntityDropChances, 0.1);
            VelroVelMod.LOGGER.info("Dust mob config loaded: {} entity drop-rate entries", dustEntityDropChances.size());
        } catch (Exception e) {
            dustEntityDropChances.clear();
            VelroVelMod.LOGGER.error("Failed to load dust_of_enlightenment_mobs.json, using empty entity map", e);
        }
    }

    /**
     * Hand-built default map of seven vanilla entity ids to percent chances; these numbers are
     * also the new values that upgradeDefaultDustDropChances writes.
     */
    private static String buildDefaultDustMobsJson() {
        StringBuilder sb = new StringBuilder();
        sb.append("{\n");
        sb.append("  \"_config_version\": ").append(DUST_MOBS_CONFIG_VERSION).append(",\n");
        sb.append("  \"entity_drop_chances\": {\n");
        sb.append("    \"minecraft:warden\": 5.0,\n");
        sb.append("    \"minecraft:ender_dragon\": 8.0,\n");
        sb.append("    \"minecraft:wither\": 3.0,\n");
        sb.append("    \"minecraft:elder_guardian\": 2.0,\n");
        sb.append("    \"minecraft:ravager\": 1.0,\n");
        sb.append("    \"minecraft:piglin_brute\": 0.5,\n");
        sb.append("    \"minecraft:vindicator\": 0.5\n");
        sb.append("  }\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Adds each usable entry at defaultChance unless its key is already present; non-strings,
     * blank entries and underscore-prefixed entries are skipped.
     */
    private static void mergeLegacyEntityList(JsonArray legacyEntries, JsonObject dropChanceObj, double defaultChance) {
        for (JsonElement el : legacyEntries) {
            if (!el.isJsonPrimitive()) continue;
            String raw = el.getAsString().trim();
            if (raw.isEmpty() || raw.startsWith("_")) continue;
            String normalized = normalizeMobKey(raw);
            if (!dropChanceObj.has(normalized)) {
                dropChanceObj.addProperty(normalized, defaultChance);
            }
        }
    }

    /**
     * Same filtering as mergeLegacyEntityList, but adds each entry to the allow-list at most once
     * instead of giving it a chance.
     */
    private static void mergeLegacyEntityListToAllowed(JsonArray legacyEntries, JsonArray allowedArray) {
        for (JsonElement el : legacyEntries) {
            if (!el.isJsonPrimitive()) continue;
            String raw = el.getAsString().trim();
            if (raw.isEmpty() || raw.startsWith("_")) continue;
            appendUniqueAllowedEntity(allowedArray, normalizeMobKey(raw));
        }
    }

    /**
     * Runs only for files below the current version, and only replaces a value that still equals
     * the previous default for that mob, e.g. wither at 0.65 becomes 3.0 while wither at 0.7 is
     * kept.
     */
    private static void upgradeDefaultDustDropChances(JsonObject dropChances, int version) {
        if (version >= DUST_MOBS_CONFIG_VERSION) return;

        replaceIfOldDefault(dropChances, "minecraft:warden", 1.0, 5.0);
        replaceIfOldDefault(dropChances, "minecraft:ender_dragon", 1.0, 8.0);
        replaceIfOldDefault(dropChances, "minecraft:wither", 0.65, 3.0);
        replaceIfOldDefault(dropChances, "minecraft:elder_guardian", 0.4, 2.0);
        replaceIfOldDefault(dropChances, "minecraft:ravager", 0.35, 1.0);
        replaceIfOldDefault(dropChances, "minecraft:piglin_brute", 0.35, 0.5);
        replaceIfOldDefault(dropChances, "minecraft:vindicator", 0.35, 0.5);
    }

    /**
     * A missing key stays missing here; mergeMissingDefaultDropChances later adds it at the new
     * default. The NaN fallback makes an unparseable value fail the comparison and stay.
     */
    private static void replaceIfOldDefault(JsonObject dropChances, String key, double oldValue, double newValue) {
        String normalizedKey = normalizeMobKey(key);
        if (!dropChances.has(normalizedKey)) return;
        double current = parseChance(dropChances.get(normalizedKey), Double.NaN);
        if (Math.abs(current - oldValue) < 1.0e-9) {
            dropChances.addProperty(normalizedKey, newValue);
        }
    }

    /**
     * Linear scan for a matching entry before adding. Only the existing entries are trimmed and
     * lowercased here, so the value passed in must already be normalized for duplicates to be
     * caught.
     */
    private static void appendUniqueAllowedEntity(JsonArray allowedArray, String value) {
        for (JsonElement existing : allowedArray) {
            if (existing.isJsonPrimitive() && value.equals(existing.getAsString().trim().toLowerCase())) {
                return;
            }
        }
        allowedArray.add(value);
    }

    /**
     * Builds a new array, so the input array is left as it was; the filters match those used when
     * loading the set.
     */
    private static JsonArray sanitizeAllowedEntityArray(JsonArray input) {
        JsonArray sanitized = new JsonArray();
        for (JsonElement el : input) {
            if (!el.isJsonPrimitive()) continue;
            String raw = el.getAsString().trim();
            if (raw.isEmpty() || raw.startsWith("_")) continue;
            appendUniqueAllowedEntity(sanitized, normalizeMobKey(raw));
        }
        return sanitized;
    }

    /**
     * Clears the target first, then adds normalized strings; a null source leaves the set empty,
     * so no entity is allowed.
     */
    private static void loadAllowedEntitySet(JsonArray source, Set<String> target) {
        target.clear();
        if (source == null) {
            return;
        }

        for (JsonElement el : source) {
            if (!el.isJsonPrimitive()) continue;
            String raw = el.getAsString().trim();
            if (raw.isEmpty() || raw.startsWith("_")) continue;
            target.add(normalizeMobKey(raw));
        }
    }

    /**
     * Keys are normalized and values clamped; missing or unparseable values take fallbackChance
     * before clamping.
     */
    private static JsonObject sanitizeDropChanceObject(JsonObject input, double fallbackChance) {
        JsonObject sanitized = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : input.entrySet()) {
            String normalizedKey = normalizeMobKey(entry.getKey());
            double chance = parseChance(entry.getValue(), fallbackChance);
            sanitized.addProperty(normalizedKey, clampChance(chance));
        }
        return sanitized;
    }

    /**
     * Only fills gaps: an existing key is never replaced, whatever its value. A null default map
     * does nothing.
     */
    private static void mergeMissingDefaultDropChances(JsonObject target, JsonObject defaults) {
        if (defaults == null) return;

        for (Map.Entry<String, JsonElement> entry : defaults.entrySet()) {
            String normalizedKey = normalizeMobKey(entry.getKey());
            if (!target.has(normalizedKey)) {
                target.addProperty(normalizedKey, clampChance(parseChance(entry.getValue(), 0.1)));
            }
        }
    }

    /**
     * Clears the target before filling it, so a reload that reads a smaller map also drops the
     * removed keys.
     */
    private static void loadDropChanceMap(JsonObject source, Map<String, Double> target, double fallbackChance) {
        target.clear();
        if (source == null) {
            return;
        }

        for (Map.Entry<String, JsonElement> entry : source.entrySet()) {
            String normalizedKey = normalizeMobKey(entry.getKey());
            double chance = clampChance(parseChance(entry.getValue(), fallbackChance));
            target.put(normalizedKey, chance);
        }
    }

    /**
     * Trims and lowercases; a null input becomes the empty string. The uuid form is rebuilt so
     * spaces after the prefix vanish.
     */
    private static String normalizeMobKey(String raw) {
        String value = raw == null ? "" : raw.trim().toLowerCase();
        Matcher matcher = UUID_PATTERN.matcher(value);
        if (matcher.matches()) {
            return "uuid:" + matcher.group(1).trim().toLowerCase();
        }
        return value;
    }

    /**
     * Accepts a JSON number or numeric text; null, JSON null, booleans, objects, arrays and text
     * that does not parse all give fallbackChance.
     */
    private static double parseChance(JsonElement element, double fallbackChance) {
        try {
            if (element == null || element.isJsonNull()) {
                return fallbackChance;
            }
            if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
                return element.getAsDouble();
            }
            if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
                return Double.parseDouble(element.getAsString().trim());
            }
        } catch (Exception ignored) {
        }
        return fallbackChance;
    }

    /**
     * Values below 0 become 0 and values above 100 become 100; the rest pass unchanged.
     */
    private static double clampChance(double chance) {
        if (chance < 0.0) return 0.0;
        if (chance > 100.0) return 100.0;
        return chance;
    }

    /**
     * Files below this version are backed up once and migrated; files at or above it are loaded as
     * they are.
     */
    private static final int SET_BONUS_CONFIG_VERSION = 6;

    private static void createSetBonusConfig() {
        Path file = configDir.resolve("set_bonuses.json");

        String defaultJson = buildDefaultSetBonusJson();

        // A missing file is written from the default text and then loaded by the final step below
        // like any other file.
        if (!Files.exists(file)) {
            writeFile(file, defaultJson);
            VelroVelMod.LOGGER.info("Created default set_bonuses.json (v{})", SET_BONUS_CONFIG_VERSION);
        } else {
            try {
                String existing = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
                // Uses a plain Gson instance; an empty file yields null here, and the resulting
                // exception is caught below, so the existing file is kept.
                JsonObject existingObj = new Gson().fromJson(existing, JsonObject.class);

                int existingVersion = 0;
                if (existingObj.has("_config_version")) {
                    existingVersion = existingObj.get("_config_version").getAsInt();
                }

                if (existingVersion < SET_BONUS_CONFIG_VERSION) {
                    // The backup name carries the old version, and an existing backup is never
                    // overwritten, so the first copy made for a given version is kept across
                    // restarts.
                    Path backup = configDir.resolve("set_bonuses_backup_v" + existingVersion + ".json");
                    if (!Files.exists(backup)) {
                        Files.copy(file, backup);
                        VelroVelMod.LOGGER.info("Backed up old set_bonuses.json to {}", backup.getFileName());
                    }

                    // Below version 3, every top-level object not starting with an underscore is
                    // read as a material set and moved under material_sets, gaining a capitalized
                    // name and an empty lore when they are missing; key "iron" gets name "Iron".
                    // custom_sets is taken from the defaults.
                    if (existingVersion < 3) {
                        JsonObject migrated = new JsonObject();
                        migrated.addProperty(
                            "_comment",
                            "Set bonus configuration for Sol's Relic System. Supports material-based and custom item-based sets."
                        );
                        migrated.addProperty(
                            "_comment2",
                            "material_sets: matched by armor material name. custom_sets: matched by specific item registry names."
                        );
                        migrated.addProperty(
                            "_comment3",
                            "Stats: ATK_PERCENT, DEF_PERCENT, HP_PERCENT, CRIT_RATE, CRIT_DAMAGE, MOVEMENT_SPEED, LUCK_PERCENT, ATTACK_SPEED, ATK_FLAT, DEF_FLAT, HP_FLAT, JUMP_SPEED"
                        );
                        migrated.addProperty(
                            "_comment4",
                            "You can define 2-piece only sets by omitting the 4piece field. Custom set items use 'modid:item_name' registry names."
                        );
                        // This branch stamps the current version directly, so the later
                        // per-version steps are not applied to its result.
                        migrated.addProperty("_config_version", SET_BONUS_CONFIG_VERSION);

                        JsonObject materialSets = new JsonObject();
                        for (Map.Entry<String, JsonElement> entry : existingObj.entrySet()) {
                            String key = entry.getKey();
                            if (key.startsWith("_")) continue;
                            if (!entry.getValue().isJsonObject()) continue;
                            JsonObject matEntry = entry.getValue().getAsJsonObject();
                            if (!matEntry.has("name")) {
                                matEntry.addProperty("name", capitalize(key));
                            }
                            if (!matEntry.has("lore")) {
                                matEntry.addProperty("lore", "");
                            }
                            materialSets.add(key, matEntry);
                        }
                        migrated.add("material_sets", materialSets);

                        JsonObject defaultObj = new Gson().fromJson(defaultJson, JsonObject.class);
                        if (defaultObj.has("custom_sets")) {
                            migrated.add("custom_sets", defaultObj.get("custom_sets"));
                        } else {
                            migrated.add("custom_sets", new JsonObject());
                        }

                        Gson prettyGson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
                        writeFile(file, prettyGson.toJson(migrated));
                        VelroVelMod.LOGGER.info("Migrated set_bonuses.json from v{} to v{}", existingVersion, SET_BONUS_CONFIG_VERSION);
                    } else {
                        // Versions 3 to 5 go through the steps below in order, each guarded by the
                        // version it brings the file past.
                        JsonObject defaultObj = new Gson().fromJson(defaultJson, JsonObject.class);

                        // Step to version 4: fills a lore that is missing or empty from the
                        // default set with the same key; sets that already have a lore keep it.
                        if (existingVersion < 4 && existingObj.has("material_sets") && defaultObj.has("material_sets")) {
                            JsonObject existingMats = existingObj.getAsJsonObject("material_sets");
                            JsonObject defaultMats = defaultObj.getAsJsonObject("material_sets");

                            for (Map.Entry<String, JsonElement> entry : defaultMats.entrySet()) {
                                String matKey = entry.getKey();
                                if (matKey.startsWith("_")) continue;
                                if (!entry.getValue().isJsonObject()) continue;

                                if (existingMats.has(matKey) && existingMats.get(matKey).isJsonObject()) {
                                    JsonObject existingMat = existingMats.getAsJsonObject(matKey);
                                    JsonObject defaultMat = entry.getValue().getAsJsonObject();

                                    if (
                                        (!existingMat.has("lore") || existingMat.get("lore").getAsString().isEmpty()) &&
                                        defaultMat.has("lore") &&
                                        !defaultMat.get("lore").getAsString().isEmpty()
                                    ) {
                                        existingMat.addProperty("lore", defaultMat.get("lore").getAsString());
                                    }
                                }
                            }
                        }

                        // Step to version 5: the 2piece and 4piece bonuses of diamond and
                        // netherite are replaced with the defaults, overwriting any edits to those
                        // two entries; other sets are not touched.
                        if (existingVersion < 5 && existingObj.has("material_sets")) {
                            JsonObject existingMats = existingObj.getAsJsonObject("material_sets");
                            JsonObject defaultMats = defaultObj.has("material_sets") ? defaultObj.getAsJsonObject("material_sets") : new JsonObject();

                            String[] nerfedSets = { "diamond", "netherite" };
                            for (String setKey : nerfedSets) {
                                if (defaultMats.has(setKey) && defaultMats.get(setKey).isJsonObject()) {
                                    JsonObject defaultMat = defaultMats.getAsJsonObject(setKey);
                                    if (existingMats.has(setKey) && existingMats.get(setKey).isJsonObject()) {
                                        JsonObject existingMat = existingMats.getAsJsonObject(setKey);
                                        if (defaultMat.has("2piece")) existingMat.add("2piece", defaultMat.get("2piece"));
                                        if (defaultMat.has("4piece")) existingMat.add("4piece", defaultMat.get("4piece"));
                                    }
                                }
                            }
                            VelroVelMod.LOGGER.info("Balance update: Nerfed Diamond and Netherite ATK% set bonuses");
                        }

                        // Step to version 6: name_key and lore_key are added only where name or
                        // lore still equal the default text, so a set the user renamed keeps
                        // showing its own literal name.
                        if (existingVersion < 6 && existingObj.has("material_sets") && defaultObj.has("material_sets")) {
                            JsonObject existingMats = existingObj.getAsJsonObject("material_sets");
                            JsonObject defaultMats = defaultObj.getAsJsonObject("material_sets");

                            for (Map.Entry<String, JsonElement> entry : defaultMats.entrySet()) {
                                if (!existingMats.has(entry.getKey()) || !entry.getValue().isJsonObject()) continue;
                                JsonObject oldSet = existingMats.getAsJsonObject(entry.getKey());
                                JsonObject defaultSet = entry.getValue().getAsJsonObject();

                                if (sameJsonString(oldSet, defaultSet, "name")) {
                                    oldSet.add("name_key", defaultSet.get("name_key"));
                                }
                                if (sameJsonString(oldSet, defaultSet, "lore")) {
                                    oldSet.add("lore_key", defaultSet.get("lore_key"));
                                }
                            }
                        }

                        // _comment keys are always refreshed from the defaults; any other
                        // top-level key is only added when absent, so the user's material_sets and
                        // custom_sets are kept.
                        for (Map.Entry<String, JsonElement> entry : defaultObj.entrySet()) {
                            String key = entry.getKey();
                            if (key.startsWith("_comment")) {
                                existingObj.add(key, entry.getValue());
                            } else if (!existingObj.has(key)) {
                                existingObj.add(key, entry.getValue());
                            }
                        }

                        existingObj.addProperty("_config_version", SET_BONUS_CONFIG_VERSION);
                        Gson prettyGson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
                        writeFile(file, prettyGson.toJson(existingObj));
                        VelroVelMod.LOGGER.info("Migrated set_bonuses.json from v{} to v{}", existingVersion, SET_BONUS_CONFIG_VERSION);
                    }
                }
            } catch (Exception e) {
                // Any failure here leaves the file as last written; for an old version a backup
                // may already exist. Loading below still runs on the existing file.
                VelroVelMod.LOGGER.error("Failed to migrate set_bonuses.json, keeping existing file", e);
            }
        }

        try {
            // Reads the file back from disk, so SetBonusManager receives exactly what was written,
            // or the untouched file if migration failed.
            String content = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
            JsonObject root = GSON.fromJson(content, JsonObject.class);
            SetBonusManager.loadFromJson(root);
        } catch (Exception e) {
            VelroVelMod.LOGGER.error("Failed to load set_bonuses.json into SetBonusManager", e);
        }
    }

    /**
     * False when either side lacks the key or holds a non-primitive there; otherwise the string
     * forms are compared exactly, including case.
     */
    private static boolean sameJsonString(JsonObject left, JsonObject right, String key) {
        return left.has(key) &&
            right.has(key) &&
            left.get(key).isJsonPrimitive() &&
            right.get(key).isJsonPrimitive() &&
            left.get(key).getAsString().equals(right.get(key).getAsString());
    }

    /**
     * Hand-built default with seven material sets and a custom_sets block whose keys all start
     * with an underscore: one instructions object and two example sets. Each material set carries
     * a literal name and lore plus name_key and lore_key.
     */
    private static String buildDefaultSetBonusJson() {
        StringBuilder sb = new StringBuilder();
        sb.append("{\n");
        sb.append(
            "  \"_comment\": \"Set bonus configuration for Sol's Relic System. Supports material-based and custom item-based sets.\",\n"
        );
        sb.append(
            "  \"_comment2\": \"material_sets: matched by armor material name (e.g. 'leather', 'iron'). custom_sets: matched by specific item registry names.\",\n"
        );
        sb.append(
            "  \"_comment3\": \"Supported stats: ATK_PERCENT, DEF_PERCENT, HP_PERCENT, CRIT_RATE, CRIT_DAMAGE, MOVEMENT_SPEED, LUCK_PERCENT, ATTACK_SPEED, ATK_FLAT, DEF_FLAT, HP_FLAT, JUMP_SPEED, DURABILITY_PERCENT\",\n"
        );
        sb.append(
            "  \"_comment4\": \"You can define 2-piece only sets by omitting the 4piece field. Custom set items use 'modid:item_name' registry names.\",\n"
        );
        sb.append(
            "  \"_comment5\": \"HOW TO ADD CUSTOM SETS: Under 'custom_sets', create a new entry with a unique ID (no underscore prefix). List the item registry names in 'items'. See the example below.\",\n"
        );
        sb.append(
            "  \"_comment6\": \"Optional name_key/lore_key values are resolved from client lang files; name/lore remain literal fallbacks for custom sets.\",\n"
        );
        sb.append("  \"_config_version\": ").append(SET_BONUS_CONFIG_VERSION).append(",\n");

        sb.append("  \"material_sets\": {\n");

        sb.append("    \"leather\": {\n");
        sb.append("      \"name\": \"Leather\",\n");
        sb.append("      \"name_key\": \"solsrelicsystem.set.leather.name\",\n");
        sb.append("      \"lore\": \"Worn by wanderers who endure the wild.\",\n");
        sb.append("      \"lore_key\": \"solsrelicsystem.set.leather.lore\",\n");
        sb.append("      \"2piece\": { \"HP_PERCENT\": 5.0 },\n");
        sb.append("      \"4piece\": { \"HP_PERCENT\": 10.0, \"DEF_PERCENT\": 5.0 }\n");
        sb.append("    },\n");

        sb.append("    \"iron\": {\n");
        sb.append("      \"name\": \"Iron\",\n");
        sb.append("      \"name_key\": \"solsrelicsystem.set.iron.name\",\n");
        sb.append("      \"lore\": \"The steadfast armor of front-line knights.\",\n");
        sb.append("      \"lore_key\": \"solsrelicsystem.set.iron.lore\",\n");
        sb.append("      \"2piece\": { \"DEF_PERCENT\": 10.0 },\n");
        sb.append("      \"4piece\": { \"DEF_PERCENT\": 15.0, \"ATK_PERCENT\": 5.0 }\n");
        sb.append("    },\n");

        sb.append("    \"gold\": {\n");
        sb.append("      \"name\": \"Gold\",\n");
        sb.append("      \"name_key\": \"solsrelicsystem.set.gold.name\",\n");
        sb.append("      \"lore\": \"Fortune favors those who gleam.\",\n");
        sb.append("      \"lore_key\": \"solsrelicsystem.set.gold.lore\",\n");
        sb.append("      \"2piece\": { \"LUCK_PERCENT\": 15.0 },\n");
        sb.append("      \"4piece\": { \"LUCK_PERCENT\": 20.0, \"CRIT_DAMAGE\": 10.0 }\n");
        sb.append("    },\n");

        sb.append("    \"diamond\": {\n");
        sb.append("      \"name\": \"Diamond\",\n");
        sb.append("      \"name_key\": \"solsrelicsystem.set.diamond.name\",\n");
        sb.append("      \"lore\": \"Cut from the earth's unbreakable heart.\",\n");
        sb.append("      \"lore_key\": \"solsrelicsystem.set.diamond.lore\",\n");
        sb.append("      \"2piece\": { \"ATK_PERCENT\": 8.0 },\n");
        sb.append("      \"4piece\": { \"ATK_PERCENT\": 12.0, \"CRIT_RATE\": 8.0 }\n");
        sb.append("    },\n");

        sb.append("    \"netherite\": {\n");
        sb.append("      \"name\": \"Netherite\",\n");
        sb.append("      \"name_key\": \"solsrelicsystem.set.netherite.name\",\n");
        sb.append("      \"lore\": \"Forged in hellfire, tempered by conquest.\",\n");
        sb.append("      \"lore_key\": \"solsrelicsystem.set.netherite.lore\",\n");
        sb.append("      \"2piece\": { \"ATK_PERCENT\": 10.0 },\n");
        sb.append("      \"4piece\": { \"ATK_PERCENT\": 15.0, \"CRIT_RATE\": 5.0, \"CRIT_DAMAGE\": 10.0 }\n");
        sb.append("    },\n");

        sb.append("    \"chainmail\": {\n");
        sb.append("      \"name\": \"Chainmail\",\n");
        sb.append("      \"name_key\": \"solsrelicsystem.set.chainmail.name\",\n");
        sb.append("      \"lore\": \"Light rings for those who strike and fade.\",\n");
        sb.append("      \"lore_key\": \"solsrelicsystem.set.chainmail.lore\",\n");
        sb.append("      \"2piece\": { \"DEF_PERCENT\": 8.0 },\n");
        sb.append("      \"4piece\": { \"DEF_PERCENT\": 12.0, \"MOVEMENT_SPEED\": 3.0 }\n");
        sb.append("    },\n");

        sb.append("    \"turtle\": {\n");
        sb.append("      \"name\": \"Turtle\",\n");
        sb.append("      \"name_key\": \"solsrelicsystem.set.turtle.name\",\n");
        sb.append("      \"lore\": \"The ocean's blessing shields its bearer.\",\n");
        sb.append("      \"lore_key\": \"solsrelicsystem.set.turtle.lore\",\n");
        sb.append("      \"2piece\": { \"HP_PERCENT\": 10.0 },\n");
        sb.append("      \"4piece\": { \"HP_PERCENT\": 15.0, \"DEF_PERCENT\": 5.0 }\n");
        sb.append("    }\n");

        sb.append("  },\n");

        sb.append("  \"custom_sets\": {\n");
        sb.append("    \"_instructions\": {\n");
        sb.append(
            "      \"_1\": \"To add a custom set, create an entry WITHOUT the underscore prefix.\",\n"
        );
        sb.append("      \"_2\": \"The key is the set ID (any unique name you want).\",\n");
        sb.append("      \"_3\": \"'items' is an array of item registry names (modid:item_name).\",\n");
        sb.append("      \"_4\": \"Find item registry names with F3+H (advanced tooltips) in-game.\",\n");
        sb.append("      \"_5\": \"Example: 'minecraft:diamond_helmet' or 'mymod:custom_chestplate'.\",\n");
        sb.append("      \"_6\": \"You can have 2-piece only sets by omitting '4piece'.\"\n");
        sb.append("    },\n");
        sb.append("    \"_example_shadow_set\": {\n");
        sb.append("      \"name\": \"Shadow Walker\",\n");
        sb.append("      \"lore\": \"Born from the void between worlds.\",\n");
        sb.append("      \"items\": [\n");
        sb.append("        \"examplemod:shadow_helmet\",\n");
        sb.append("        \"examplemod:shadow_chestplate\",\n");
        sb.append("        \"examplemod:shadow_leggings\",\n");
        sb.append("        \"examplemod:shadow_boots\"\n");
        sb.append("      ],\n");
        sb.append("      \"2piece\": { \"MOVEMENT_SPEED\": 8.0, \"CRIT_RATE\": 5.0 },\n");
        sb.append("      \"4piece\": { \"CRIT_RATE\": 15.0, \"CRIT_DAMAGE\": 25.0, \"ATK_PERCENT\": 10.0 }\n");
        sb.append("    },\n");
        sb.append("    \"_example_guardian_set\": {\n");
        sb.append("      \"name\": \"Guardian's Oath\",\n");
        sb.append("      \"lore\": \"An unbreakable vow to protect.\",\n");
        sb.append("      \"items\": [\n");
        sb.append("        \"examplemod:guardian_helmet\",\n");
        sb.append("        \"examplemod:guardian_chestplate\",\n");
        sb.append("        \"examplemod:guardian_leggings\",\n");
        sb.append("        \"examplemod:guardian_boots\"\n");
        sb.append("      ],\n");
        sb.append("      \"2piece\": { \"HP_PERCENT\": 15.0, \"DEF_PERCENT\": 10.0 }\n");
        sb.append("    }\n");
        sb.append("  }\n");

        sb.append("}");
        return sb.toString();
    }

    /**
     * Unlike the whitelist loader, the sets are cleared only after the file has been read and
     * parsed, so a file that cannot be read or parsed leaves the previous blacklist in force.
     */
    private static void createRelicBlacklistConfig() {
        Path file = configDir.resolve("relic_blacklist.json");

        String defaultJson = buildDefaultRelicBlacklistJson();

        // A new default file holds only underscore examples, so emptying the sets gives the same
        // result as loading it.
        if (!Files.exists(file)) {
            relicBlacklistMods.clear();
            relicBlacklistItems.clear();
            writeFile(file, defaultJson);
            VelroVelMod.LOGGER.info("Created default relic_blacklist.json");
        } else {
            try {
                String content = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
                JsonObject obj = GSON.fromJson(content, JsonObject.class);

                relicBlacklistMods.clear();
                relicBlacklistItems.clear();

                if (obj.has("blacklist") && obj.get("blacklist").isJsonArray()) {
                    for (JsonElement el : obj.getAsJsonArray("blacklist")) {
                        // Entries are lowercased here and isItemBlacklisted lowercases the item's
                        // id too, so matching ignores case.
                        String entry = el.getAsString().trim().toLowerCase();
                        if (entry.isEmpty() || entry.startsWith("_")) continue;

                        // The colon decides the kind: "somemod" blocks a whole namespace, while
                        // "minecraft:wooden_sword" blocks one item.
                        if (entry.contains(":")) {
                            relicBlacklistItems.add(entry);
                        } else {
                            relicBlacklistMods.add(entry);
                        }
                    }
                }

                VelroVelMod.LOGGER.info(
                    "Relic blacklist loaded: {} mods, {} items",
                    relicBlacklistMods.size(),
                    relicBlacklistItems.size()
                );
            } catch (Exception e) {
                VelroVelMod.LOGGER.error("Failed to load relic_blacklist.json", e);
            }
        }
    }

    /**
     * Each example string starts with an underscore, so loading skips it and a fresh blacklist
     * blocks nothing.
     */
    private static String buildDefaultRelicBlacklistJson() {
        StringBuilder sb = new StringBuilder();
        sb.append("{\n");
        sb.append("  \"_comment\": \"Items and mods to exclude from the relic stat system.\",\n");
        sb.append("  \"_comment2\": \"Use 'modid' to blacklist ALL items from a mod (e.g., 'somemod').\",\n");
        sb.append("  \"_comment3\": \"Use 'modid:itemid' to blacklist a specific item (e.g., 'minecraft:wooden_sword').\",\n");
        sb.append("  \"_comment4\": \"Entries starting with '_' are treated as examples and ignored.\",\n");
        sb.append("  \"_config_version\": ").append(RELIC_BLACKLIST_CONFIG_VERSION).append(",\n");
        sb.append("  \"blacklist\": [\n");
        sb.append("    \"_example_mod: somemod\",\n");
        sb.append("    \"_example_item: minecraft:wooden_sword\",\n");
        sb.append("    \"_example_item: modid:custom_weapon\"\n");
        sb.append("  ]\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Checks the full id first, then its namespace; minecraft:wooden_sword matches either
     * "minecraft:wooden_sword" or "minecraft". Empty stacks are never blacklisted.
     */
    public static boolean isItemBlacklisted(ItemStack stack) {
        if (stack.isEmpty()) return false;

        Identifier regName = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (regName == null) return false;

        String fullName = regName.toString().toLowerCase();
        String namespace = regName.getNamespace().toLowerCase();

        if (relicBlacklistItems.contains(fullName)) return true;

        if (relicBlacklistMods.contains(namespace)) return true;

        return false;
    }

    private static void createRelicWhitelistConfig() {
        Path file = configDir.resolve("relic_whitelist.json");

        String defaultJson = buildDefaultRelicWhitelistJson();

        // Cleared before the file is read, so a missing or unreadable whitelist leaves nothing
        // whitelisted.
        relicWhitelistMods.clear();
        relicWhitelistItems.clear();

        if (!Files.exists(file)) {
            writeFile(file, defaultJson);
            VelroVelMod.LOGGER.info("Created default relic_whitelist.json");
        } else {
            try {
                String content = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
                JsonObject obj = GSON.fromJson(content, JsonObject.class);

                if (obj.has("whitelist") && obj.get("whitelist").isJsonArray()) {
                    for (JsonElement el : obj.getAsJsonArray("whitelist")) {
                        String entry = el.getAsString().trim().toLowerCase();
                        if (entry.isEmpty() || entry.startsWith("_")) continue;

                        if (entry.contains(":")) {
                            relicWhitelistItems.add(entry);
                        } else {
                            relicWhitelistMods.add(entry);
                        }
                    }
                }

                VelroVelMod.LOGGER.info(
                    "Relic whitelist loaded: {} mods, {} items",
                    relicWhitelistMods.size(),
                    relicWhitelistItems.size()
                );
            } catch (Exception e) {
                VelroVelMod.LOGGER.error("Failed to load relic_whitelist.json", e);
            }
        }
    }

    private static String buildDefaultRelicWhitelistJson() {
        StringBuilder sb = new StringBuilder();
        sb.append("{\n");
        sb.append("  \"_comment\": \"Items and mods that should always be eligible for relic stat rolls.\",\n");
        sb.append("  \"_comment2\": \"Use 'modid' to force ALL items from a mod to become relic-eligible.\",\n");
        sb.append("  \"_comment3\": \"Use 'modid:itemid' to force one specific item to become relic-eligible.\",\n");
        sb.append(
            "  \"_comment4\": \"Blacklist entries take priority. Prefer specific item IDs because a whole mod may include blocks, materials, or food.\",\n"
        );
        sb.append("  \"_comment5\": \"Entries starting with '_' are treated as examples and ignored.\",\n");
        sb.append("  \"_config_version\": ").append(RELIC_WHITELIST_CONFIG_VERSION).append(",\n");
        sb.append("  \"whitelist\": [\n");
        sb.append("    \"_example_mod: someweaponmod\",\n");
        sb.append("    \"_example_item: modid:custom_weapon\"\n");
        sb.append("  ]\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Same lookup as isItemBlacklisted but against the whitelist sets; this method does not
     * consult the blacklist.
     */
    public static boolean isItemWhitelisted(ItemStack stack) {
        if (stack.isEmpty()) return false;

        Identifier regName = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (regName == null) return false;

        String fullName = regName.toString().toLowerCase();
        String namespace = regName.getNamespace().toLowerCase();

        return relicWhitelistItems.contains(fullName) || relicWhitelistMods.contains(namespace);
    }

    /**
     * Upper-cases the first character and lower-cases the rest, so "NETHERITE" gives "Netherite";
     * null or empty input is returned as it is.
     */
    private static String capitalize(String str) {
        if (str == null || str.isEmpty()) return str;
        return str.substring(0, 1).toUpperCase() + str.substring(1).toLowerCase();
    }

    /**
     * Generated text only; nothing in this class reads the file back, and it is overwritten on
     * every load.
     */
    private static void createInstructionsFile() {
        Path file = configDir.resolve("instructions.txt");

        StringBuilder sb = new StringBuilder();
        sb.append("================================================================================\n");
        sb.append("                      SOL'S RELIC SYSTEM\n");
        sb.append("                    Configuration Guide\n");
        sb.append("================================================================================\n\n");

        sb.append("This mod adds an artifact-style stat system to Minecraft!\n");
        sb.append("Requires: Sol's Item Rarity Mod\n\n");

        sb.append("[1] QUICK COMMANDS\n");
        sb.append("  /srs reload   Reload all JSON configs and regenerate instructions.txt\n");
        sb.append("  /srs info     Show mod info\n");
        sb.append("  /srs stats    Show held relic stats\n");
        sb.append("  /srs recycle  Recycle held relic\n\n");

        sb.append("[2] CONFIG FILES\n");
        sb.append("  - solsrelicsystem-common.toml\n");
        sb.append("  - aster_core_mobs.json\n");
        sb.append("  - dust_of_enlightenment_mobs.json\n");
        sb.append("  - relic_blacklist.json\n");
        sb.append("  - relic_whitelist.json\n");
        sb.append("  - set_bonuses.json\n\n");

        sb.append("[3] DUST DROP CONFIGURATION\n");
        sb.append("  Dust mob drop rates are configured in dust_of_enlightenment_mobs.json.\n");
        sb.append("  Dust chest rates are configured per category under chestLoot in the common TOML.\n\n");

        sb.append("[4] ASTER CORE MOBS (aster_core_mobs.json)\n");
        sb.append("  Purpose: choose which entities can drop Aster Cores.\n");
        sb.append("  Default file is prefilled with common hostile mobs as reference.\n");
        sb.append("  Aster Core tier chances are still controlled in common.toml:\n");
        sb.append("    tier1DropChance, tier2DropChance, tier3DropChance\n");
        sb.append("  File format:\n");
        sb.append("    {\n");
        sb.append("      \"_config_version\": 6,\n");
        sb.append("      \"allowed_entities\": [\n");
        sb.append("        \"minecraft:zombie\",\n");
        sb.append("        \"minecraft:blaze\",\n");
        sb.append("        \"minecraft:wither\",\n");
        sb.append("        \"mineminenomi:marine\",\n");
        sb.append("        \"uuid:12345678-1234-1234-1234-123456789abc\"\n");
        sb.append("      ]\n");
        sb.append("    }\n\n");

        sb.append("[5] DUST MOBS (dust_of_enlightenment_mobs.json)\n");
        sb.append("  Purpose: set per-entity Dust mob drop rates (in %).\n");
        sb.append("  Key types: exact entity, namespace, or uuid.\n");
        sb.append("  Set a value to 0.0 to disable Dust drops for that specific key.\n");
        sb.append("  File format:\n");
        sb.append("    {\n");
        sb.append("      \"_config_version\": 3,\n");
        sb.append("      \"entity_drop_chances\": {\n");
        sb.append("        \"minecraft:ender_dragon\": 1.0,\n");
        sb.append("        \"minecraft:wither\": 0.65,\n");
        sb.append("        \"minecraft:warden\": 1.0,\n");
        sb.append("        \"minecraft:elder_guardian\": 0.4,\n");
        sb.append("        \"minecraft:ravager\": 0.35,\n");
        sb.append("        \"minecraft:piglin_brute\": 0.35,\n");
        sb.append("        \"minecraft:vindicator\": 0.35\n");
        sb.append("      }\n");
        sb.append("    }\n\n");

        sb.append("[6] RELIC BLACKLIST (relic_blacklist.json)\n");
        sb.append("  - Use 'modid' to block all items from a mod\n");
        sb.append("  - Use 'modid:item_name' to block one item\n");
        sb.append("  Example blacklist: [\"someweaponmod\", \"minecraft:wooden_sword\"]\n\n");

        sb.append("[7] RELIC WHITELIST (relic_whitelist.json)\n");
        sb.append("  - Whitelisted entries bypass normal weapon/armor detection\n");
        sb.append("  - Use 'modid' to force all items from a mod to be relic-eligible\n");
        sb.append("  - Use 'modid:item_name' to force one item to be relic-eligible\n");
        sb.append("  - Blacklist entries take priority over whitelist entries\n");
        sb.append("  - Prefer item IDs: whole-mod entries also include blocks, materials, and food\n");
        sb.append("  Example whitelist: [\"someweaponmod\", \"anothermod:custom_blade\"]\n\n");

        sb.append("[8] SET BONUSES (set_bonuses.json)\n");
        sb.append("  - material_sets = armor material bonuses\n");
        sb.append("  - custom_sets = explicit item list bonuses\n");
        sb.append("  - Custom set entries need name, items, and piece bonus stats\n\n");

        sb.append("[9] AUTO MIGRATION\n");
        sb.append("  - Old Dust/Aster entity lists are converted automatically on reload/start.\n");
        sb.append("  - Legacy entries are preserved to reduce manual migration work.\n");
        sb.append("  - No backup files are created for this migration path.\n\n");

        sb.append("================================================================================\n");
        sb.append("                  Made by relicsmith - Enjoy!\n");
        sb.append("================================================================================\n");

        writeFile(file, sb.toString());
    }

    /**
     * With no options given, the writer creates the file or truncates an existing one before
     * writing. An I/O error is logged and swallowed, so callers continue as if the write had
     * happened.
     */
    private static void writeFile(Path file, String content) {
        try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            writer.write(content);
        } catch (IOException e) {
            VelroVelMod.LOGGER.error("Failed to write file: {}", file.getFileName(), e);
        }
    }
}
