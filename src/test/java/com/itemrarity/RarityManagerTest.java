package com.itemrarity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.itemrarity.rarity.ItemRarityTier;
import com.itemrarity.rarity.RarityManager;
import com.velrovel.TestHost;
import com.velrovel.item.ModItems;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** The Item Rarity replacement: pool rolls, fixed rarities (RelicRarityBridge), stored rarity on copies. */
class RarityManagerTest {

    @Test
    void gearRollsFromItsPoolAndAPlainItemGetsNone() {
        Set<ItemRarityTier> seen = EnumSet.noneOf(ItemRarityTier.class);
        for (int i = 0; i < 200; i++) {
            ItemStack sword = new ItemStack(TestHost.IRON_SWORD);
            RarityManager.assignRarityIfNeeded(sword);
            assertNotNull(RarityManager.getStoredRarity(sword));
            seen.add(RarityManager.getRarityForDisplay(sword));
        }
        assertTrue(seen.size() > 1, "a weighted roll, not one fixed tier: " + seen);

        ItemStack helmet = new ItemStack(TestHost.IRON_HELMET);
        RarityManager.assignRarityIfNeeded(helmet);
        assertNotNull(RarityManager.getStoredRarity(helmet), "armour rolls too");

        ItemStack stick = new ItemStack(TestHost.STICK);
        RarityManager.assignRarityIfNeeded(stick);
        assertNull(RarityManager.getRarityForDisplay(stick), "no pool, no rarity");

        ItemStack kept = new ItemStack(TestHost.IRON_SWORD);
        RarityManager.storeRarity(kept, ItemRarityTier.SUPREME);
        RarityManager.assignRarityIfNeeded(kept);
        assertEquals(ItemRarityTier.SUPREME, RarityManager.getStoredRarity(kept), "a stored rarity is not rerolled");
    }

    @Test
    void resonanceCoresKeepTheFixedRarityTheBridgeRegistered() {
        List<Item> cores = List.of(ModItems.RESONANCE_CORE_LVL1.get(), ModItems.RESONANCE_CORE_LVL2.get(),
                ModItems.RESONANCE_CORE_LVL3.get(), ModItems.RESONANCE_CORE_LVL4.get(),
                ModItems.RESONANCE_CORE_LVL5.get(), ModItems.RESONANCE_CORE_LVL6.get());
        ItemRarityTier[] expected = {ItemRarityTier.UNCOMMON, ItemRarityTier.RARE, ItemRarityTier.EPIC,
                ItemRarityTier.LEGENDARY, ItemRarityTier.MYTHICAL, ItemRarityTier.SUPREME};
        for (int i = 0; i < cores.size(); i++) {
            ItemStack core = new ItemStack(cores.get(i));
            assertTrue(RarityManager.hasFixedRarity(core));
            assertEquals(expected[i], RarityManager.getRarityForDisplay(core));
            RarityManager.storeRarity(core, ItemRarityTier.COMMON);
            assertEquals(expected[i], RarityManager.getRarityForDisplay(core), "the fixed rarity wins");
        }
        ItemStack fresh = new ItemStack(ModItems.RESONANCE_CORE_LVL3.get());
        RarityManager.assignRarityIfNeeded(fresh);
        assertEquals(ItemRarityTier.EPIC, RarityManager.getStoredRarity(fresh), "assigning stores the fixed one");
        assertFalse(RarityManager.hasFixedRarity(new ItemStack(TestHost.IRON_SWORD)));
    }

    @Test
    void storedRaritySurvivesCopyAndCanBeCleared() {
        ItemStack sword = new ItemStack(TestHost.IRON_SWORD);
        RarityManager.storeRarity(sword, ItemRarityTier.EPIC);
        ItemStack copy = sword.copy();
        assertEquals(ItemRarityTier.EPIC, RarityManager.getRarityForDisplay(copy));

        RarityManager.clearStoredRarity(copy);
        assertNull(RarityManager.getRarityForDisplay(copy));
        assertEquals(ItemRarityTier.EPIC, RarityManager.getStoredRarity(sword), "the original keeps its own");
        assertTrue(ItemStack.isSameItemSameComponents(copy, new ItemStack(TestHost.IRON_SWORD)),
                "cleared, it stacks with a plain sword again");
    }
}
