package com.velrovel.handler;

import com.velrovel.config.RelicConfig;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;

public class SetBonusHandler {

    /**
     * No set bonus is applied here yet. Both switches and the player check only gate processing;
     * set bonuses are read elsewhere through SetBonusManager.
     */
    @SubscribeEvent
    public void onEquipmentChange(LivingEquipmentChangeEvent event) {
        // Skip all relic processing when entire system is disabled
        if (!RelicConfig.isRelicSystemEnabled()) return;
        // Skip if set bonuses are disabled
        if (!RelicConfig.areSetBonusesEnabled()) return;

        if (!(event.getEntity() instanceof Player)) return;
    }
}
