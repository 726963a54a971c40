/*
 * Checks that the mod's PlayerEvent.ItemCraftedEvent listener awards the craft_aster_table
 * advancement's "crafted" criterion only when a server player crafts the Aster Table. Crafting a
 * stick, or the client player crafting the table, must leave the server player's criteria empty.
 */
package com.velrovel.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velrovel.TestHost;
import com.velrovel.item.ModItems;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;

/** J22: crafting the Aster Table grants solsrelicsystem:story/craft_aster_table. */
class AsterTableAdvancementHandlerTest {
    private static final Identifier ADVANCEMENT = Identifier.fromNamespaceAndPath("solsrelicsystem", "story/craft_aster_table");

    @Test
    void craftingTheTableAwardsTheAdvancementOnlyOnTheServer() {
        ServerPlayer player = TestHost.player(false);
        // A stick is not the table, so this craft awards nothing.
        NeoForge.EVENT_BUS.post(new PlayerEvent.ItemCraftedEvent(player, new ItemStack(TestHost.STICK)));
        // The client side fires the same event for its own player; it has no advancements to grant.
        NeoForge.EVENT_BUS.post(new PlayerEvent.ItemCraftedEvent(Minecraft.getInstance().player,
                new ItemStack(ModItems.ASTER_TABLE.get())));
        // An empty set: no criterion of this advancement is awarded yet.
        assertEquals(Set.of(), player.getAdvancements().getAwardedCriteria(ADVANCEMENT));

        NeoForge.EVENT_BUS.post(new PlayerEvent.ItemCraftedEvent(player, new ItemStack(ModItems.ASTER_TABLE.get())));
        // The server player crafting the table gets exactly one criterion, "crafted".
        assertEquals(Set.of("crafted"), player.getAdvancements().getAwardedCriteria(ADVANCEMENT));
    }
}
