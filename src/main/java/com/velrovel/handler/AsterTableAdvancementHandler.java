package com.velrovel.handler;

import com.velrovel.item.ModItems;

import net.minecraft.advancements.Advancement;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class AsterTableAdvancementHandler {

  private static final ResourceLocation ADVANCEMENT_ID = new ResourceLocation("solsrelicsystem", "story/craft_aster_table");

  @SubscribeEvent
  public void onItemCrafted(PlayerEvent.ItemCraftedEvent event) {
    // Crafting also fires on the logical client; only the server player has the advancement
    // tracker and server, so other players return here.
    if (!(event.getPlayer() instanceof ServerPlayerEntity)) {
      return;
    }
    // Only crafting the aster table counts; the stack's item is compared by identity with the
    // registered item.
    if (event.getCrafting().func_77973_b() != ModItems.ASTER_TABLE.get()) {
      return;
    }
    ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
    // Look up the advancement on the server and grant its "crafted" criterion
    Advancement adv = player.func_184102_h().func_191949_aK().func_192778_a(ADVANCEMENT_ID);
    // The lookup yields null when no advancement with this id is loaded, so the grant is skipped.
    if (adv != null) {
      player.func_192039_O().func_192750_a(adv, "crafted");
    }
  }
}
