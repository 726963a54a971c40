/*
 * Checks relic progression through RelicDataManager and RelicData: the XP cost of each level, the
 * level cap per rarity tier, sub-stat changes at the level-4 milestone driven by the stored
 * upgrade seed, MaterialTier lookup from item ids, and RelicStatDisplay.effectiveValue against the
 * attribute a player actually receives. The relic helper stores a rarity with RarityManager and
 * saves hand-built RelicData on a fresh stack. data reads it back after each change, so assertions
 * always see what was saved to the stack, not the object passed in.
 */
package com.velrovel.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.itemrarity.rarity.ItemRarityTier;
import com.itemrarity.rarity.RarityManager;
import com.velrovel.TestHost;
import com.velrovel.util.RelicStatDisplay;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;

/** XP curve, level caps, milestone sub-stat upgrades, material tiers and effective stat values. */
class RelicRulesTest {

    /** An iron sword relic (main stat ATK_FLAT) of the given rarity, seed and sub-stats. */
    static ItemStack relic(Item item, ItemRarityTier rarity, long seed, StatType... subs) {
        ItemStack stack = new ItemStack(item);
        RarityManager.storeRarity(stack, rarity);
        RelicData data = new RelicData();
        data.setMainStat(StatType.ATK_FLAT);
        // The main stat starts at its base value, as for a level-0 relic.
        data.setMainStatValue(StatType.ATK_FLAT.getMainStatBase());
        data.setUpgradeSeed(seed);
        for (StatType sub : subs) {
            // Each sub-stat starts at the first entry of its roll tiers, so the later changes come
            // only from leveling and the seed.
            data.getSubStats().add(new SubStat(sub, sub.getSubStatRollTiers()[0]));
        }
        // From here on the stack is the only holder of the data; the tests read it back through
        // RelicDataManager.getRelicData.
        RelicDataManager.saveRelicData(stack, data);
        return stack;
    }

    private static RelicData data(ItemStack stack) {
        return RelicDataManager.getRelicData(stack);
    }

    private static String subs(RelicData data) {
        // Renders the sub-stats as TYPE=valuexcount joined by commas, so two relics' sub-stats,
        // order included, compare as plain strings.
        return data.getSubStats().stream()
                .map(s -> s.getType() + "=" + s.getValue() + "x" + s.getUpgradeCount())
                .collect(Collectors.joining(","));
    }

    @Test
    void xpPerLevelCarriesOverAndStopsAtTheRarityCap() {
        // The config comment: "At the default value of 50, the first level costs 135 XP."
        assertEquals(135, RelicData.getXPForLevel(1));
        // Costs rise with the level: 135 for level 1, 180 for level 2.
        assertEquals(180, RelicData.getXPForLevel(2));

        ItemStack sword = relic(TestHost.IRON_SWORD, ItemRarityTier.COMMON, 1L);
        // 134 is one short of 135: no level, and all 134 stay as current XP.
        assertEquals(0, RelicDataManager.addXP(sword, 134));
        assertEquals(0, data(sword).getLevel());
        assertEquals(134, data(sword).getCurrentXP());
        // 11 more makes 145; 135 buys level 1 and the other 10 carry over. addXP returns the
        // number of levels gained.
        assertEquals(1, RelicDataManager.addXP(sword, 11));
        assertEquals(1, data(sword).getLevel());
        assertEquals(10, data(sword).getCurrentXP(), "surplus XP carries into the next level");
        // Leveling also rewrites the main stat to its value at the new level.
        assertEquals(StatType.ATK_FLAT.getMainStatValueAtLevel(1), data(sword).getMainStatValue(), 1e-9);

        Map<ItemRarityTier, Integer> caps = new EnumMap<>(ItemRarityTier.class);
        // Expected cap per rarity tier; each is reached by feeding the total XP to level 30, more
        // than any cap needs.
        caps.putAll(Map.of(ItemRarityTier.COMMON, 4, ItemRarityTier.UNCOMMON, 4, ItemRarityTier.RARE, 9,
                ItemRarityTier.EPIC, 12, ItemRarityTier.LEGENDARY, 16, ItemRarityTier.MYTHICAL, 20,
                ItemRarityTier.SUPREME, 24));
        caps.forEach((tier, cap) -> {
            ItemStack stack = relic(TestHost.IRON_SWORD, tier, 7L);
            // The level stops at the tier's cap and the surplus is thrown away, leaving current XP
            // at 0 instead of banking it.
            assertEquals(cap, RelicDataManager.addXP(stack, RelicData.getTotalXPToLevel(30)), tier.name());
            assertEquals(cap, data(stack).getLevel(), tier.name());
            assertEquals(0, data(stack).getCurrentXP(), "XP left at the cap is dropped: " + tier);
            assertEquals(0, RelicDataManager.addXP(stack, 1000), "a capped relic gains nothing: " + tier);
        });
    }

    @Test
    void subStatsChangeOnlyAtMilestonesAndFollowTheSeed() {
        // open and twin are built identically (rarity, seed 42, two sub-stats) so twin can check
        // determinism; full has four sub-stats, the count at which no slot is free.
        ItemStack open = relic(TestHost.IRON_SWORD, ItemRarityTier.EPIC, 42L, StatType.CRIT_RATE, StatType.HP_FLAT);
        ItemStack twin = relic(TestHost.IRON_SWORD, ItemRarityTier.EPIC, 42L, StatType.CRIT_RATE, StatType.HP_FLAT);
        ItemStack full = relic(TestHost.IRON_SWORD, ItemRarityTier.EPIC, 42L,
                StatType.CRIT_RATE, StatType.HP_FLAT, StatType.DEF_FLAT, StatType.LUCK_PERCENT);
        String openBefore = subs(data(open));
        String fullBefore = subs(data(full));

        // The total XP to level 3 from level 0 lands exactly on level 3 with no surplus, one below
        // the milestone.
        RelicDataManager.addXP(open, RelicData.getTotalXPToLevel(3));
        RelicDataManager.addXP(full, RelicData.getTotalXPToLevel(3));
        assertEquals(3, data(open).getLevel());
        assertEquals(openBefore, subs(data(open)), "no change before the level-4 milestone");
        assertEquals(fullBefore, subs(data(full)));

        // previewXPAdd returns the RelicData this add would produce without saving it to the
        // stack.
        RelicData preview = RelicDataManager.previewXPAdd(open, RelicData.getXPForLevel(4));
        assertEquals(openBefore, subs(data(open)), "a preview writes nothing");
        // From level 3 with no surplus, the cost of level 4 alone reaches the milestone exactly.
        RelicDataManager.addXP(open, RelicData.getXPForLevel(4));
        RelicData opened = data(open);
        assertEquals(4, opened.getLevel());
        assertEquals(3, opened.getSubStats().size(), "a free slot gets a new sub-stat at the milestone");
        SubStat added = opened.getSubStats().get(2);
        // The added type excludes ATK_FLAT (the main stat), the two sub-stats already present and
        // DURABILITY_PERCENT.
        assertFalse(Arrays.asList(StatType.ATK_FLAT, StatType.CRIT_RATE, StatType.HP_FLAT, StatType.DURABILITY_PERCENT)
                .contains(added.getType()), "new type is neither the main stat, a present one nor durability");
        // Its value must equal one of the type's roll tiers exactly.
        assertTrue(Arrays.stream(added.getType().getSubStatRollTiers()).anyMatch(v -> v == added.getValue()));
        assertEquals(subs(opened), subs(preview), "the preview foretells the upgrade");

        // twin gets to level 4 in one add, open in two; equal results show the outcome follows the
        // seed, not how the XP arrived.
        RelicDataManager.addXP(twin, RelicData.getTotalXPToLevel(4));
        assertEquals(subs(opened), subs(data(twin)), "the same seed gives the same result");

        RelicDataManager.addXP(full, RelicData.getXPForLevel(4));
        RelicData upgraded = data(full);
        assertEquals(4, upgraded.getSubStats().size(), "full slots: no new sub-stat");
        // With all slots full, the milestone upgrades one existing sub-stat instead, so the
        // upgrade counts sum to 1.
        assertEquals(1, upgraded.getSubStats().stream().mapToInt(SubStat::getUpgradeCount).sum());
        assertNotEquals(fullBefore, subs(upgraded));
    }

    @Test
    void materialTierComesFromTheItemId() {
        // Leather boots are registered on the spot with durability and the feet slot, since the
        // host has no such item.
        Item leatherBoots = TestHost.item("leather_boots",
                p -> new Item(p.durability(65).equippable(EquipmentSlot.FEET)));
        Item ironwood = TestHost.item("ironwood_sword", p -> new Item(p.durability(100)));
        Item bow = TestHost.item("bow", p -> new Item(p.durability(384)));
        assertEquals(MaterialTier.IRON, MaterialTier.fromItem(TestHost.IRON_SWORD));
        assertEquals(MaterialTier.DIAMOND, MaterialTier.fromItem(TestHost.DIAMOND_SWORD));
        assertEquals(MaterialTier.IRON, MaterialTier.fromItem(TestHost.IRON_CHESTPLATE));
        assertEquals(MaterialTier.WOOD_LEATHER, MaterialTier.fromItem(leatherBoots));
        // A bow has no material word in its id and still maps to IRON.
        assertEquals(MaterialTier.IRON, MaterialTier.fromItem(bow));
        assertEquals(MaterialTier.SPECIAL, MaterialTier.fromItem(ironwood), "iron only as a whole word");
        assertEquals(MaterialTier.SPECIAL, MaterialTier.fromItem(TestHost.STICK));
        // Items with no material word, and the empty stack, fall back to SPECIAL.
        assertEquals(MaterialTier.SPECIAL, MaterialTier.fromItem(ItemStack.EMPTY));
    }

    @Test
    void effectiveValueAppliesTierOffhandAndScalingAsTheAttributesDo() {
        ItemStack sword = relic(TestHost.IRON_SWORD, ItemRarityTier.COMMON, 3L);
        // 10 ATK * iron 0.85 * ATK scaling 0.5, halved again in the offhand.
        assertEquals(4.25, RelicStatDisplay.effectiveValue(sword, StatType.ATK_FLAT, 10, EquipmentSlot.MAINHAND), 1e-9);
        assertEquals(2.125, RelicStatDisplay.effectiveValue(sword, StatType.ATK_FLAT, 10, EquipmentSlot.OFFHAND), 1e-9);
        // A plain diamond sword: 10 × 0.5 = 5.0, so the diamond tier leaves the value unchanged.
        assertEquals(5.0, RelicStatDisplay.effectiveValue(new ItemStack(TestHost.DIAMOND_SWORD), StatType.ATK_FLAT, 10), 1e-9);
        // Luck skips the ATK scaling but keeps iron's 0.85: 10 × 0.85 = 8.5.
        assertEquals(8.5, RelicStatDisplay.effectiveValue(sword, StatType.LUCK_PERCENT, 10), 1e-9, "luck is unscaled");

        ServerPlayer player = TestHost.player(false);
        double before = player.getAttributeValue(Attributes.ATTACK_DAMAGE);
        player.setItemSlot(EquipmentSlot.OFFHAND, sword);
        // The equipment-change event is posted after the slot is set so the mod's listener applies
        // the offhand relic's bonus.
        NeoForge.EVENT_BUS.post(new LivingEquipmentChangeEvent(player, EquipmentSlot.OFFHAND, sword));
        // The value shown for the stored main stat in the offhand must equal exactly what the
        // attack damage attribute gained.
        double shown = RelicStatDisplay.effectiveValue(sword, StatType.ATK_FLAT, data(sword).getMainStatValue(), EquipmentSlot.OFFHAND);
        assertEquals(before + shown, player.getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-9,
                "the applied offhand bonus is the value shown");
    }
}
