/*
 * Awards an advancement criterion when a server-side player crafts the aster table. Each crafting
 * event is filtered by player type and crafted item, then the advancement is resolved by id on the
 * server.
 */
package com.velrovel.handler;

import com.velrovel.item.ModItems;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class AsterTableAdvancementHandler {

  private static final Identifier ADVANCEMENT_ID = Identifier.fromNamespaceAndPath("solsrelicsystem", "story/craft_aster_table");

  @SubscribeEvent
  public void onItemCrafted(PlayerEvent.ItemCraftedEvent event) {
    // Client-side crafting events are ignored, because advancement progress lives on the server
    // player.
    if (!(event.getEntity() instanceof ServerPlayer)) {
      return;
    }
    if (event.getCrafting().getItem() != ModItems.ASTER_TABLE.get()) {
      return;
    }
    ServerPlayer player = (ServerPlayer) event.getEntity();
    // Look up the advancement on the server and grant its "crafted" criterion
    AdvancementHolder adv = player.level().getServer().getAdvancements().get(ADVANCEMENT_ID);
    // The lookup returns null when no loaded advancement has this id, so nothing is awarded.
    if (adv != null) {
      player.getAdvancements().award(adv, "crafted");
    }
  }
}
