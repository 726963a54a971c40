/*
 * Runs chat commands through the dispatcher the mod registered, using a source built for an
 * operator or a non-operator player. Collected success and failure messages are compared line by
 * line. `run()` lists successes first and then failures prefixed "FAIL ", and it rejects raw
 * translation keys. `relic()` builds stacks whose main-stat value is recalculated from their
 * level. Commands that do not parse, or that the player may not use, throw CommandSyntaxException
 * instead of producing failure lines. The reload test edits set_bonuses.json on disk and restores
 * it in `finally`.
 */
package com.velrovel.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.itemrarity.rarity.ItemRarityTier;
import com.itemrarity.rarity.RarityManager;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.velrovel.TestHost;
import com.velrovel.config.RelicConfig;
import com.velrovel.core.MaterialTier;
import com.velrovel.core.RelicData;
import com.velrovel.core.RelicDataManager;
import com.velrovel.core.StatType;
import com.velrovel.core.SubStat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.StandInLoader;

import org.junit.jupiter.api.Test;

/** /srs and /velrovel typed through the dispatcher that RelicCommands registered (J2-J4, J6-J8). */
class RelicCommandsTest {

    private static List<String> run(ServerPlayer player, String line) throws CommandSyntaxException {
        CommandSourceStack source = TestHost.source(player);
        // Parse and permission errors escape from here as CommandSyntaxException, so the tests
        // that expect those errors use `assertThrows` around `run`.
        StandInLoader.dispatcher().execute(line, source);
        List<String> out = new ArrayList<>();
        // All successes come before all failures, not in the order they were sent.
        for (Component c : source.getSuccesses()) out.add(c.getString());
        for (Component c : source.getFailures()) out.add("FAIL " + c.getString());
        assertFalse(String.join("\n", out).contains("solsrelicsystem."), () -> "raw key in " + out);
        return out;
    }

    private static ItemStack relic(Item item, ItemRarityTier rarity, StatType main, int level, SubStat... subs) {
        ItemStack stack = new ItemStack(item);
        RarityManager.storeRarity(stack, rarity);
        RelicData data = new RelicData();
        data.setMainStat(main);
        data.setLevel(level);
        // The main-stat value is recalculated after the level is set, so it matches the level
        // given.
        data.recalculateMainStatValue();
        data.getSubStats().addAll(List.of(subs));
        RelicDataManager.saveRelicData(stack, data);
        return stack;
    }

    private static String pct(double v) {
        // Formats one decimal and a percent sign; for example, 10.0 becomes "10.0%".
        return String.format("%.1f%%", v);
    }

    @Test
    void helpShowsAdminLinesOnlyToGameMasters() throws Exception {
        List<String> common = List.of("=== Sol's Relic System ===",
            "/srs info - Show the held relic's details", "/srs stats - Show your total relic stats",
            "/srs recycle - Recycle the held relic into Aster Cores", "/srs help - Show this help");
        List<String> admin = new ArrayList<>(common);
        admin.addAll(List.of("--- Admin ---", "/srs setlevel <level> - Set the held relic's level",
            "/srs resetrelic - Remove relic data from the held item", "/srs reload - Reload the JSON configs"));
        // Both roots, with or without "help", give the same lines; only game masters get the Admin
        // block.
        for (String line : List.of("srs help", "velrovel help", "srs", "velrovel")) {
            assertEquals(common, run(TestHost.player(false), line), line);
            assertEquals(admin, run(TestHost.player(true), line), line);
        }
    }

    @Test
    void infoShowsHeldRelicOrFails() throws Exception {
        ServerPlayer player = TestHost.player(false);
        assertEquals(List.of("FAIL You must hold an item in your main hand."), run(player, "srs info"));
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(TestHost.STICK));
        assertEquals(List.of("FAIL This item has no relic data."), run(player, "srs info"));

        ItemStack sword = relic(TestHost.IRON_SWORD, ItemRarityTier.RARE, StatType.CRIT_RATE, 3,
            new SubStat(StatType.CRIT_DAMAGE, 7.8, 1), new SubStat(StatType.MOVEMENT_SPEED, 2.0));
        RelicData data = RelicDataManager.getRelicData(sword);
        // The changed XP is saved back onto the stack so that info reads 5.
        data.setCurrentXP(5);
        RelicDataManager.saveRelicData(sword, data);
        player.setItemSlot(EquipmentSlot.MAINHAND, sword);
        // Shown values are the stored ones times the iron tier (0.85): 8.66 -> 7.4, 7.8 -> 6.6, 2.0 -> 1.7.
        assertEquals(List.of("=== Relic Info ===", "Item: " + sword.getHoverName().getString(), "Rarity: Rare",
            "Level: +3/+9", "Main Stat: +7.4% Crit Rate", "EXP: 5/" + RelicData.getXPForLevel(4), "Sub-Stats:",
            " - +6.6% Crit Damage (+1)", " - +1.7% Movement Speed"), run(player, "srs info"));
    }

    @Test
    void statsTotalsEquippedRelicsWithTierOffhandAndSetBonus() throws Exception {
        ServerPlayer player = TestHost.player(false);
        ItemStack sword = relic(TestHost.IRON_SWORD, ItemRarityTier.EPIC, StatType.CRIT_RATE, 2,
            new SubStat(StatType.CRIT_DAMAGE, 7.0), new SubStat(StatType.DEF_PERCENT, 5.8));
        ItemStack chest = relic(TestHost.IRON_CHESTPLATE, ItemRarityTier.EPIC, StatType.DEF_PERCENT, 0,
            new SubStat(StatType.HP_FLAT, 4.0), new SubStat(StatType.CRIT_RATE, 3.1));
        // The sword is in the offhand, so its stats count at the offhand efficiency on top of the
        // iron tier.
        player.setItemSlot(EquipmentSlot.OFFHAND, sword);
        player.setItemSlot(EquipmentSlot.CHEST, chest);
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(TestHost.IRON_HELMET)); // 2 iron pieces, no relic

        RelicData s = RelicDataManager.getRelicData(sword);
        RelicData c = RelicDataManager.getRelicData(chest);
        double tier = MaterialTier.IRON.getStatMultiplier();
        // Offhand stats are scaled by both factors, the tier times the offhand efficiency.
        double off = tier * RelicConfig.OFFHAND_STAT_EFFICIENCY.get();
        double ironTwoPieceDef = 10.0; // default set_bonuses.json, material_sets.iron.2piece
        // Crit rate is the base plus the offhand sword's main stat and the chest's 3.1 sub-stat at
        // the tier factor.
        double critRate = RelicConfig.getBaseCritRate() + s.getMainStatValue() * off + 3.1 * tier;
        double critDmg = RelicConfig.getBaseCritDamage() + 7.0 * off;
        // DEF% adds the sword's 5.8 sub at offhand scale, the chest's main stat, and the 10% iron
        // two-piece bonus; the bonus counts the non-relic helmet too.
        double defPct = 5.8 * off + c.getMainStatValue() * tier + ironTwoPieceDef;
        assertEquals(List.of("=== Relic Stats ===", "\u2726 Crit Rate: " + pct(critRate),
            "\u2727 Crit DMG: " + pct(critDmg), "\u26E8 DEF: +0.0 | +" + pct(defPct),
            "\u2764 HP: +" + String.format("%.1f", 4.0 * tier) + " | +0.0%"), run(player, "srs stats"));
    }

    @Test
    void setLevelRaisesLowersAndCapsForGameMastersOnly() throws Exception {
        ServerPlayer player = TestHost.player(true);
        ItemStack sword = new ItemStack(TestHost.IRON_SWORD);
        RarityManager.storeRarity(sword, ItemRarityTier.LEGENDARY);
        // A Legendary sword gets relic data assigned directly, without going through the table.
        assertTrue(RelicDataManager.assignRelicData(sword));
        RelicData before = RelicDataManager.getRelicData(sword);
        // XP 7 is set so the test can show that `setlevel` resets it to 0.
        before.setCurrentXP(7);
        RelicDataManager.saveRelicData(sword, before);
        player.setItemSlot(EquipmentSlot.MAINHAND, sword);

        assertEquals(List.of("Relic level set to +8."), run(player, "srs setlevel 8"));
        RelicData after = RelicDataManager.getRelicData(player.getMainHandItem());
        assertEquals(8, after.getLevel());
        assertEquals(0, after.getCurrentXP());
        StatType main = before.getMainStat();
        // The main-stat value after setting the level is the base plus level × the per-level gain;
        // at level 8 that is base + 8 × per-level.
        assertEquals(main.getMainStatBase() + 8 * main.getMainStatPerLevel(), after.getMainStatValue(), 1e-9);
        // Each milestone (+4, +8 at the default interval of 4) adds a sub-stat or upgrades one.
        int changes = after.getSubStats().size() - before.getSubStats().size();
        for (SubStat sub : after.getSubStats()) changes += sub.getUpgradeCount();
        // Added sub-stats and upgrade counts together equal the number of milestones: 8 / 4 = 2 at
        // the default interval.
        assertEquals(8 / RelicConfig.SUB_STAT_UPGRADE_INTERVAL.get(), changes);

        // 17 is above the Legendary cap of 16, so the command fails with a message and leaves the
        // level at 8.
        assertEquals(List.of("FAIL Legendary relics can only reach level +16."), run(player, "velrovel setlevel 17"));
        assertEquals(8, RelicDataManager.getRelicData(player.getMainHandItem()).getLevel());
        // 25 is rejected by the argument parser itself, so it throws instead of giving a failure
        // line.
        assertThrows(CommandSyntaxException.class, () -> run(player, "srs setlevel 25"));

        // Lowering the level also recalculates the main stat down to the level-2 value.
        assertEquals(List.of("Relic level set to +2."), run(player, "srs setlevel 2"));
        RelicData lowered = RelicDataManager.getRelicData(player.getMainHandItem());
        assertEquals(2, lowered.getLevel());
        assertEquals(main.getMainStatBase() + 2 * main.getMainStatPerLevel(), lowered.getMainStatValue(), 1e-9);

        ServerPlayer plain = TestHost.player(false);
        // The non-operator holds a copy of the level-2 sword, so the final check can show that
        // nothing changed it.
        plain.setItemSlot(EquipmentSlot.MAINHAND, sword.copy());
        for (String line : List.of("srs setlevel 1", "velrovel setlevel 1", "srs resetrelic", "srs reload")) {
            assertThrows(CommandSyntaxException.class, () -> run(plain, line), line);
        }
        assertEquals(2, RelicDataManager.getRelicData(plain.getMainHandItem()).getLevel());
    }

    @Test
    void resetRelicRemovesRelicData() throws Exception {
        ServerPlayer player = TestHost.player(true);
        assertEquals(List.of("FAIL You must hold an item in your main hand."), run(player, "srs resetrelic"));
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(TestHost.STICK));
        assertEquals(List.of("FAIL This item has no relic data."), run(player, "srs resetrelic"));

        player.setItemSlot(EquipmentSlot.MAINHAND, relic(TestHost.IRON_SWORD, ItemRarityTier.RARE, StatType.CRIT_RATE, 1));
        assertEquals(List.of("Removed all relic data from the held item."), run(player, "velrovel resetrelic"));
        ItemStack held = player.getMainHandItem();
        assertFalse(RelicDataManager.hasRelicData(held));
        // The custom data component stays on the stack, but without the relic key.
        assertFalse(held.get(DataComponents.CUSTOM_DATA).contains(RelicData.NBT_KEY));
        assertNull(RelicDataManager.getRelicData(held));
    }

    @Test
    void reloadAppliesEditedSetBonuses() throws Exception {
        Path file = TestHost.CONFIG_DIR.resolve("solsrelicsystem").resolve("set_bonuses.json");
        // The original text is kept so the `finally` block can write it back.
        String original = Files.readString(file);
        ServerPlayer player = TestHost.player(true);
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(TestHost.IRON_HELMET));
        player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(TestHost.IRON_CHESTPLATE));
        try {
            JsonObject root = JsonParser.parseString(original).getAsJsonObject();
            // The iron two-piece DEF_PERCENT bonus is raised from 10 to 33 in the file only.
            root.getAsJsonObject("material_sets").getAsJsonObject("iron").getAsJsonObject("2piece")
                .addProperty("DEF_PERCENT", 33.0);
            Files.writeString(file, root.toString());
            // Before the reload, stats still show 10.0%, so editing the file alone changes
            // nothing.
            assertTrue(run(player, "srs stats").contains("\u26E8 DEF: +0.0 | +10.0%"));

            assertEquals(List.of("Sol's Relic System configs reloaded."), run(player, "srs reload"));
            assertTrue(run(player, "srs stats").contains("\u26E8 DEF: +0.0 | +33.0%"));
        } finally {
            Files.writeString(file, original);
            // Rewriting the file and reloading the configs returns later tests to the default
            // bonuses.
            RelicConfig.loadJsonConfigs();
        }
        assertTrue(run(player, "srs stats").contains("\u26E8 DEF: +0.0 | +10.0%"));
    }
}
