/*
 * On login and respawn, when the relic system is enabled, passes every inventory slot's stack to
 * RelicAttributeHandler's assignment queue on the server side; login also sends the relic config
 * to the player through RelicConfigSyncPacket.
 */
package com.velrovel.handler;

import com.velrovel.config.RelicConfig;
import com.velrovel.network.RelicConfigSyncPacket;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Assigns relic data to items on player login and respawn.
 */
public class RelicAssignmentHandler {

    
    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!RelicConfig.isRelicSystemEnabled()) return;
        
        Player player = event.getEntity();
        
        assignRelicDataToInventory(player);

        // The config sync is sent only on login, not on respawn.
        if (player instanceof ServerPlayer sp) {
            RelicConfigSyncPacket.sendToPlayer(sp);
        }
    }
    
    @SubscribeEvent
    public void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!RelicConfig.isRelicSystemEnabled()) return;
        
        Player player = event.getEntity();
        
        assignRelicDataToInventory(player);
    }
    
    private void assignRelicDataToInventory(Player player) {
        // Queuing happens only on the server; client-side calls return here.
        if (player.level().isClientSide()) return;
        
        // Every slot index below getContainerSize is queued, empty stacks included, with no
        // filtering here.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            RelicAttributeHandler.queueRelicAssignment(player, stack);
        }
    }
}
