/*
 * Checks SetBonusManager's piece counting and its 2- and 4-piece bonuses from the default
 * set_bonuses.json on a test player, and CritSystem.rollCrit against the configured rate cap. The
 * crit test raises the player's CRIT_RATE and CRIT_DAMAGE with transient modifiers and sets
 * RelicConfig.MAX_CRIT_RATE. It restores the cap in a finally block so other tests keep the shared
 * value.
 */
package com.velrovel.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velrovel.TestHost;
import com.velrovel.attribute.ModAttributes;
import com.velrovel.config.RelicConfig;

import org.junit.jupiter.api.Test;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Set pieces counted with their 2- and 4-piece bonuses (set_bonuses.json defaults); the crit roll. */
class SetBonusAndCritTest {

    @Test
    void armourPiecesCountTowardTwoAndFourPieceBonuses() {
        ServerPlayer p = TestHost.player(false);
        p.setItemSlot(EquipmentSlot.HEAD, new ItemStack(TestHost.IRON_HELMET));
        p.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(TestHost.IRON_SWORD));
        // The held iron sword does not count, so the helmet alone is one piece and gives no bonus.
        assertEquals(1, SetBonusManager.countSetPieces(p, "iron"), "a held item is no set piece");
        assertEquals(0, SetBonusManager.getSetStatBonus(p, StatType.DEF_PERCENT));
        assertTrue(SetBonusManager.getActiveSetBonuses(p).isEmpty());

        p.setItemSlot(EquipmentSlot.CHEST, new ItemStack(TestHost.IRON_CHESTPLATE));
        // Two armour pieces: iron's 2-piece DEF_PERCENT of 10 applies, and it carries no
        // ATK_PERCENT.
        assertEquals(10.0, SetBonusManager.getSetStatBonus(p, StatType.DEF_PERCENT));
        assertEquals(0.0, SetBonusManager.getSetStatBonus(p, StatType.ATK_PERCENT));
        // Active bonuses are keyed by a display label such as "Iron (2-Piece)".
        assertTrue(SetBonusManager.getActiveSetBonuses(p).containsKey("Iron (2-Piece)"));

        p.setItemSlot(EquipmentSlot.LEGS, new ItemStack(TestHost.IRON_LEGGINGS));
        Item leatherBoots = TestHost.item("leather_boots",
                props -> new Item(props.durability(65).equippable(EquipmentSlot.FEET)));
        // Leather boots fill the fourth armour slot with another material, so iron stays at three
        // pieces.
        p.setItemSlot(EquipmentSlot.FEET, new ItemStack(leatherBoots));
        assertEquals(3, SetBonusManager.countSetPieces(p, "iron"));
        assertEquals(10.0, SetBonusManager.getSetStatBonus(p, StatType.DEF_PERCENT), "three pieces: still 2-piece");

        p.setItemSlot(EquipmentSlot.FEET, new ItemStack(TestHost.IRON_BOOTS));
        // The 2-piece 10 plus the 4-piece 15 makes 25, and the 4-piece also brings ATK_PERCENT 5.
        assertEquals(25.0, SetBonusManager.getSetStatBonus(p, StatType.DEF_PERCENT), "4-piece adds to the 2-piece");
        assertEquals(5.0, SetBonusManager.getSetStatBonus(p, StatType.ATK_PERCENT));
        var active = SetBonusManager.getActiveSetBonuses(p);
        assertTrue(active.containsKey("Iron (4-Piece)"));
        // Both tiers' values are summed, but the active list names only the highest tier reached.
        assertFalse(active.containsKey("Iron (2-Piece)"));
    }

    @Test
    void critRollStaysWithinTheCapAndTheMultiplierFollowsCritDamage() {
        ServerPlayer p = TestHost.player(false);
        Identifier id = Identifier.fromNamespaceAndPath("solsrelicsystem", "test_crit");
        // A rate of 200 is above both caps used below, so the cap alone decides the reported rate.
        p.getAttribute(ModAttributes.CRIT_RATE).addTransientModifier(
                new AttributeModifier(id, 200.0, AttributeModifier.Operation.ADD_VALUE));
        p.getAttribute(ModAttributes.CRIT_DAMAGE).addTransientModifier(
                new AttributeModifier(id, 150.0, AttributeModifier.Operation.ADD_VALUE));
        // Expected crit damage is the configured base plus the 150 added by the modifier.
        double critDamage = RelicConfig.getBaseCritDamage() + 150.0;
        double oldCap = RelicConfig.MAX_CRIT_RATE.get();
        try {
            // At a cap of 100 every one of the 50 rolls must crit.
            RelicConfig.MAX_CRIT_RATE.set(100.0);
            for (int i = 0; i < 50; i++) {
                CritSystem.CritResult r = CritSystem.rollCrit(p);
                assertTrue(r.isCrit, "a capped 100 % rate always crits");
                assertEquals(100.0, r.critRate, "the reported rate is the capped one");
                assertEquals(critDamage, r.critDamage);
                assertEquals(CritSystem.getCritMultiplier(critDamage), r.damageMultiplier);
            }

            // At a 1 % cap about 20 crits are expected in 2000 rolls; staying under 100 shows the
            // roll used the capped rate, not the raw 200.
            RelicConfig.MAX_CRIT_RATE.set(1.0);
            int crits = 0;
            for (int i = 0; i < 2000; i++) {
                CritSystem.CritResult r = CritSystem.rollCrit(p);
                assertEquals(1.0, r.critRate);
                // A roll that does not crit leaves the multiplier at exactly 1.0.
                assertEquals(r.isCrit ? CritSystem.getCritMultiplier(critDamage) : 1.0, r.damageMultiplier);
                crits += r.isCrit ? 1 : 0;
            }
            assertTrue(crits < 100, "the cap bounds the roll itself (1 % of 2000, got " + crits + ")");
        } finally {
            RelicConfig.MAX_CRIT_RATE.set(oldCap);
        }
        // The multiplier is 1.0 at or below 50 % crit damage; at 200 it is 1.75, the same pair the
        // melee test in RelicServerJobsTest expects from a base of 50 plus 150.
        assertEquals(1.0, CritSystem.getCritMultiplier(40.0), "at or below 50 % no extra damage");
        assertEquals(1.75, CritSystem.getCritMultiplier(200.0), 1e-9);
    }
}
