/*
 * Adds one Dust of Enlightenment to a mob's death drops, with a chance looked up in the config by
 * entity type name and entity UUID. The chance counts as a percentage and is rolled only when a
 * player caused the death.
 */
package com.velrovel.handler;

import com.velrovel.VelroVelMod;
import com.velrovel.config.RelicConfig;
import com.velrovel.item.ModItems;

import java.util.Random;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

public class DustDropHandler {

    private static final Random DROP_RANDOM = new Random();

    @SubscribeEvent
    public void onLivingDrops(LivingDropsEvent event) {
        if (!RelicConfig.isRelicSystemEnabled()) {
            return;
        }
        if (!RelicConfig.DUST_DROP_ENABLED.get()) {
            return;
        }

        LivingEntity entity = event.getEntity();

        // The registry key is looked up twice, and a null key is passed on to the chance lookup as
        // a null name.
        String registryName = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()) != null
                ? BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString()
                : null;
        String entityUuid = RelicConfig.getEntityUuid(entity);

        double dropChance = RelicConfig.getDustDropChanceForEntity(registryName, entityUuid);

        // A chance of zero or less ends the handler before the killer check and the roll.
        if (dropChance <= 0.0) {
            return;
        }

        // The causing entity must be a Player, and since getEntity gives the responsible entity,
        // kills by a player's arrow also qualify.
        if (event.getSource().getEntity() == null || !(event.getSource().getEntity() instanceof Player)) {
            return;
        }

        // The roll falls in [0, 100), so a dropChance of 25.0 drops when the roll is below 25,
        // about one kill in four, and 100 or more always drops.
        double roll = DROP_RANDOM.nextDouble() * 100.0;

        if (roll < dropChance) {
            ItemStack dropStack = new ItemStack(ModItems.DUST_OF_ENLIGHTENMENT.get(), 1);

            // The item appears half a block above the dead entity's position.
            ItemEntity itemEntity = new ItemEntity(
                    entity.level(),
                    entity.getX(),
                    entity.getY() + 0.5,
                    entity.getZ(),
                    dropStack
            );

            itemEntity.setDefaultPickUpDelay();

            // The item is added to the event's drop list rather than spawned here, so it leaves
            // the mob together with the rest of its loot.
            event.getDrops().add(itemEntity);

            VelroVelMod.LOGGER.info("Dust of Enlightenment dropped from {} at ({}, {}, {}) for player {}",
                    BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()),
                    (int)entity.getX(), (int)entity.getY(), (int)entity.getZ(),
                    event.getSource().getEntity().getName().getString());
        }
    }
}
