/*
 * Checks the mod's JSON side-configs in the test host's config directory. Default contents are
 * read raw with Gson and compared with what RelicConfig and SetBonusManager report. Edited copies
 * are then written, reloaded and queried, and the originals are put back. withFiles is the shared
 * harness: it snapshots each named file's bytes, writes the new text and calls
 * RelicConfig.loadJsonConfigs so the static lookups see the edits. A finally block then rewrites
 * the snapshots and reloads again. The relic black/whitelist test drives RelicDataManager
 * eligibility the same way, while the legacy toml test works only in its own temporary
 * directories.
 */
package com.velrovel.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velrovel.TestHost;
import com.velrovel.core.RelicDataManager;
import com.velrovel.core.SetBonusManager;
import com.velrovel.core.StatType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/** The JSON side-configs (defaults, edits read back on reload, drop-chance lookups), relic lists, toml migration. */
class RelicConfigTest {
    /**
     * Every file name in this class resolves against this directory, and withFiles can only
     * snapshot a name that already exists here, since Files.readAllBytes throws
     * NoSuchFileException otherwise.
     */
    private static final Path DIR = TestHost.CONFIG_DIR.resolve("solsrelicsystem");

    private static JsonObject read(String file) throws Exception {
        // getAsJsonObject throws if the file's top level is not an object, so a malformed default
        // fails the test at once.
        return JsonParser.parseString(Files.readString(DIR.resolve(file))).getAsJsonObject();
    }

    /** Writes the files, reloads through RelicConfig's own reload, runs body, then restores and reloads. */
    private static void withFiles(Map<String, String> files, ThrowingRunnable body) throws Exception {
        // Snapshots are taken before anything is written, so the finally block always has the true
        // contents to put back, even if a later write fails.
        Map<String, byte[]> originals = new LinkedHashMap<>();
        for (String name : files.keySet()) {
            originals.put(name, Files.readAllBytes(DIR.resolve(name)));
        }
        try {
            for (var e : files.entrySet()) {
                Files.writeString(DIR.resolve(e.getKey()), e.getValue());
            }
            // The edited files change nothing in RelicConfig's lookups until this reload; it runs
            // after all writes so they are read together.
            RelicConfig.loadJsonConfigs();
            body.run();
        } finally {
            // Runs even when body throws; the second reload that follows makes the in-memory
            // config match the restored files again for later tests.
            for (var e : originals.entrySet()) {
                Files.write(DIR.resolve(e.getKey()), e.getValue());
            }
            RelicConfig.loadJsonConfigs();
        }
    }

    /**
     * Like Runnable but may throw checked exceptions, so test bodies can do file I/O and
     * assertions without wrapping.
     */
    interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    void jsonConfigsHoldTheirDefaultsAndEditsAreReadBackOnReload() throws Exception {
        JsonObject sets = read("set_bonuses.json");
        JsonObject aster = read("aster_core_mobs.json");
        JsonObject dust = read("dust_of_enlightenment_mobs.json");
        JsonObject iron = sets.getAsJsonObject("material_sets").getAsJsonObject("iron");
        assertEquals(10.0, iron.getAsJsonObject("2piece").get("DEF_PERCENT").getAsDouble());
        assertTrue(aster.getAsJsonArray("allowed_entities").toString().contains("\"minecraft:zombie\""));
        assertEquals(5.0, dust.getAsJsonObject("entity_drop_chances").get("minecraft:warden").getAsDouble());
        assertTrue(RelicConfig.isAsterCoreEntityAllowed("minecraft:zombie", null));
        assertFalse(RelicConfig.isAsterCoreEntityAllowed("minecraft:pig", null));
        assertEquals(5.0, RelicConfig.getDustDropChanceForEntity("minecraft:warden", null));
        assertEquals(-1.0, RelicConfig.getDustDropChanceForEntity("minecraft:pig", null), "not configured");

        // The aster entry carries the UUID upper-cased behind "UUID:", yet the body looks it up
        // with the lower-case string, so the match must ignore case.
        String uuid = UUID.randomUUID().toString();
        // A bare entry with no colon is a namespace and admits every entity id under it, as
        // "othermod:ghost" shows in the body.
        aster.getAsJsonArray("allowed_entities").add("othermod");
        aster.getAsJsonArray("allowed_entities").add("UUID:" + uuid.toUpperCase());
        JsonObject chances = dust.getAsJsonObject("entity_drop_chances");
        chances.addProperty("mymod", 2.0);
        // A zero chance keyed by the UUID; in the body it wins over the warden's own 5 entry and
        // also makes the warden count as blacklisted.
        chances.addProperty("uuid:" + uuid, 0.0);
        // The chance is given as the string "250"; it is still read as a number and then clamped,
        // so the lookup returns 100.
        chances.addProperty("minecraft:pig", "250");
        // Raised from 10 to 20 so the body can tell an edited value read back from the default.
        iron.getAsJsonObject("2piece").addProperty("DEF_PERCENT", 20.0);
        JsonObject guard = new JsonObject();
        JsonArray items = new JsonArray();
        items.add("minecraft:iron_helmet");
        items.add("minecraft:iron_chestplate");
        guard.add("items", items);
        JsonObject two = new JsonObject();
        two.addProperty("CRIT_RATE", 7.0);
        guard.add("2piece", two);
        // A custom set "guard" made of the iron helmet and chestplate, with a 2-piece CRIT_RATE
        // bonus of 7, stored under custom_sets by name.
        sets.getAsJsonObject("custom_sets").add("guard", guard);

        // All three edited files go into one withFiles call, so a single reload sees them
        // together.
        withFiles(Map.of("set_bonuses.json", sets.toString(), "aster_core_mobs.json", aster.toString(),
                "dust_of_enlightenment_mobs.json", dust.toString()), () -> {
            assertTrue(RelicConfig.isAsterCoreEntityAllowed("othermod:ghost", null), "by namespace");
            assertTrue(RelicConfig.isAsterCoreEntityAllowed("minecraft:pig", uuid), "by uuid");
            // A pig with some other UUID matches neither a namespace nor the listed UUID.
            assertFalse(RelicConfig.isAsterCoreEntityAllowed("minecraft:pig", UUID.randomUUID().toString()));
            assertEquals(2.0, RelicConfig.getDustDropChanceForEntity("mymod:ghost", null), "by namespace");
            assertEquals(0.0, RelicConfig.getDustDropChanceForEntity("minecraft:warden", uuid), "uuid before id");
            assertTrue(RelicConfig.isInDustBlacklist("minecraft:warden", uuid));
            assertEquals(100.0, RelicConfig.getDustDropChanceForEntity("minecraft:pig", null), "clamped to 100");

            // The whole iron 2-piece map comes back as just the edited entry, 20 instead of 10.
            assertEquals(Map.of(StatType.DEF_PERCENT, 20.0), SetBonusManager.getSetBonusValues("iron", 2));
            // Helmet and chestplate belong to guard, the leggings do not. Pieces claimed by a
            // custom set stop counting toward iron, leaving iron one piece, below its 2-piece
            // threshold. So iron's DEF_PERCENT falls to 0 while guard's CRIT_RATE 7 applies.
            ServerPlayer p = TestHost.player(false);
            p.setItemSlot(EquipmentSlot.HEAD, new ItemStack(TestHost.IRON_HELMET));
            p.setItemSlot(EquipmentSlot.CHEST, new ItemStack(TestHost.IRON_CHESTPLATE));
            p.setItemSlot(EquipmentSlot.LEGS, new ItemStack(TestHost.IRON_LEGGINGS));
            assertEquals(2, SetBonusManager.countCustomSetPieces(p, "guard"));
            assertEquals(1, SetBonusManager.countSetPieces(p, "iron"), "custom-set pieces leave their material set");
            assertEquals(7.0, SetBonusManager.getSetStatBonus(p, StatType.CRIT_RATE));
            assertEquals(0.0, SetBonusManager.getSetStatBonus(p, StatType.DEF_PERCENT));
        });
        // After withFiles returns, the namespace entry is gone and the lookup is back to -1.
        assertEquals(-1.0, RelicConfig.getDustDropChanceForEntity("mymod:ghost", null), "restored");
    }

    @Test
    void blacklistBeatsWhitelistAndWhitelistMakesAnyItemARelic() throws Exception {
        // Defaults: sword and chestplate are eligible, a stick is not.
        ItemStack sword = new ItemStack(TestHost.IRON_SWORD);
        ItemStack chest = new ItemStack(TestHost.IRON_CHESTPLATE);
        ItemStack stick = new ItemStack(TestHost.STICK);
        assertTrue(RelicDataManager.isRelicEligible(sword));
        assertTrue(RelicDataManager.isRelicEligible(chest));
        assertFalse(RelicDataManager.isRelicEligible(stick));
        // The sword gets relic data before the lists change, so the body can show how data on a
        // now-banned item is treated.
        assertTrue(RelicDataManager.assignRelicData(sword));

        // The sword is in both lists. The "_minecraft" entry starts with an underscore and is
        // skipped, so it does not act as a namespace ban on the chestplate.
        withFiles(Map.of("relic_blacklist.json", "{\"blacklist\":[\"minecraft:iron_sword\",\"_minecraft\"]}",
                "relic_whitelist.json", "{\"whitelist\":[\"minecraft:stick\",\"minecraft:iron_sword\"]}"), () -> {
            assertFalse(RelicDataManager.isRelicEligible(sword), "blacklist wins over whitelist");
            // hasRelicData already answers false for the banned sword, while
            // cleanupInvalidRelicData still finds stored data to strip and returns true.
            assertFalse(RelicDataManager.hasRelicData(sword));
            assertTrue(RelicDataManager.cleanupInvalidRelicData(sword), "its stored data is stripped");
            assertTrue(RelicDataManager.isRelicEligible(chest), "entries starting with _ are ignored");
            assertTrue(RelicDataManager.isRelicEligible(stick));
            // A whitelisted item with no equipment slot of its own is given the main hand.
            assertEquals(EquipmentSlot.MAINHAND, RelicDataManager.getSlotForItem(stick));
            assertTrue(RelicDataManager.assignRelicData(stick));
            assertTrue(RelicDataManager.hasRelicData(stick));
        });
        // "Minecraft" has no colon, so it is a namespace entry; it matches
        // minecraft:iron_chestplate despite the capital letter.
        withFiles(Map.of("relic_blacklist.json", "{\"blacklist\":[\"Minecraft\"]}"), () ->
                assertFalse(RelicDataManager.isRelicEligible(chest), "a namespace entry covers the whole mod"));
        // With both files restored the defaults return: chestplate eligible, stick not.
        assertTrue(RelicDataManager.isRelicEligible(chest), "restored");
        assertFalse(RelicDataManager.isRelicEligible(stick), "restored");
    }

    @Test
    void legacyMobListsKeepTheirBlacklistedMobsFromDropping() throws Exception {
        // Older file layouts: the aster file has a chance map plus a blacklist, and the dust file
        // holds only a blacklist.
        withFiles(Map.of("aster_core_mobs.json", "{\"entity_drop_chances\":{\"minecraft:zombie\":0.1},\"blacklist\":[\"minecraft:creeper\"]}",
                "dust_of_enlightenment_mobs.json", "{\"blacklist\":[\"minecraft:pig\"]}"), () -> {
            assertTrue(RelicConfig.isAsterCoreEntityAllowed("minecraft:zombie", null));
            assertFalse(RelicConfig.isAsterCoreEntityAllowed("minecraft:creeper", null));
            // A mob on the legacy dust blacklist gets chance 0 rather than -1: configured, but
            // never dropping.
            assertEquals(0.0, RelicConfig.getDustDropChanceForEntity("minecraft:pig", null));
            assertFalse(RelicConfig.isInDustWhitelist("minecraft:pig", null));
        });
    }

    @Test
    void legacyCommonTomlReplacesOldDefaultsKeepsUserValuesAndMarksOnce() throws Exception {
        // A temporary directory keeps the migration away from the shared config directory.
        Path dir = Files.createTempDirectory("srs-legacy");
        Path toml = dir.resolve("solsrelicsystem-common.toml");
        // The file holds values the migration treats as old defaults (tier 1 at 2.5, tier 2 at
        // 5.0, dust at 0.4, ATK percent scaling at 0.5). Tier 3 at 7.5 is left alone as a user
        // value.
        Files.writeString(toml, String.join("\n", "[asterCores]", "tier1DropChance = 2.5", "tier2DropChance = 5.0",
                "tier3DropChance = 7.5", "[dustOfEnlightenment]", "dropChance = 0.4", "[stats]", "atkPercentScaling = 0.5", ""));
        RelicConfig.migrateLegacyCommonConfig(dir);
        String migrated = Files.readString(toml);
        // Lines are compared whole, so a value written with other spacing or trailing text fails
        // the check.
        assertTrue(migrated.lines().anyMatch("tier1DropChance = 1.0"::equals), migrated);
        assertTrue(migrated.lines().anyMatch("tier2DropChance = 3.0"::equals), migrated);
        assertTrue(migrated.lines().anyMatch("tier3DropChance = 7.5"::equals), "a user value stays: " + migrated);
        assertTrue(migrated.lines().anyMatch("dropChance = 3.0"::equals), migrated);
        assertTrue(migrated.lines().anyMatch("atkPercentScaling = 0.70"::equals), migrated);
        // Each step leaves a marker. Splitting on "srs_migration_<name>_applied" with limit -1
        // yields one more piece than there are occurrences. For example, text holding one marker
        // splits into 2 pieces, and 2 - 1 = 1, which must be the count.
        for (String marker : new String[] {"dust_chest_dropchance_3_0", "aster_t1_dropchance_2_5",
                "aster_dropchances_1_3_8", "atkpercent_scaling_0_7"}) {
            assertEquals(1, migrated.split("srs_migration_" + marker + "_applied", -1).length - 1, marker);
        }

        // The old defaults are put back by hand; because every marker is present, the second run
        // must leave the text exactly as written.
        String edited = migrated.replace("tier2DropChance = 3.0", "tier2DropChance = 5.0")
                .replace("atkPercentScaling = 0.70", "atkPercentScaling = 0.5");
        Files.writeString(toml, edited);
        RelicConfig.migrateLegacyCommonConfig(dir);
        assertEquals(edited, Files.readString(toml), "with every marker present nothing changes again");

        // A fresh install: the loader writes its defaults into the file after the migration, the user edits them.
        Path fresh = Files.createTempDirectory("srs-fresh");
        // The first run on an empty directory leaves a toml file behind, which the next lines read
        // and append to.
        RelicConfig.migrateLegacyCommonConfig(fresh);
        toml = fresh.resolve("solsrelicsystem-common.toml");
        // Tier 2 at 5.0 equals a value the legacy run replaced, and 0.85 is neither old nor new
        // default; a second run on this fresh install must still keep both.
        edited = Files.readString(toml) + String.join("\n", "[asterCores]", "tier2DropChance = 5.0", "[stats]", "atkPercentScaling = 0.85", "");
        Files.writeString(toml, edited);
        RelicConfig.migrateLegacyCommonConfig(fresh);
        assertEquals(edited, Files.readString(toml), "the user's values stay");
    }
}
