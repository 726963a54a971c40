/*
 * Adds core items to a mob's drops when a player kills it, the relic system is on and the entity
 * passes the config allow check. Two independent rolls run per kill: one for resonance cores at
 * fixed chances and one for aster cores at per-tier chances from config, so both kinds can drop
 * from the same kill. Drops are queued into the event's drop list rather than spawned directly.
 */
package com.velrovel.handler;

import com.velrovel.VelroVelMod;
import com.velrovel.config.RelicConfig;
import com.velrovel.item.AsterCoreItem;
import com.velrovel.item.ModItems;

import java.util.Random;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

public class AsterCoreDropHandler {
    /**
     * Chances are percents compared against a roll from 0 to 100, so 0.8 means 0.8%.
     */
    private static final double RESONANCE_CORE_I_DROP_CHANCE = 0.8;
    private static final double RESONANCE_CORE_II_DROP_CHANCE = 0.5;
    private static final Random DROP_RANDOM = new Random();

    @SubscribeEvent
    public void onLivingDrops(LivingDropsEvent event) {
        if (!RelicConfig.isRelicSystemEnabled()) {
            return;
        }

        LivingEntity entity = event.getEntity();
        String registryName = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()) != null
            ? BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString()
            : null;
        String entityUuid = RelicConfig.getEntityUuid(entity);

        if (!RelicConfig.isAsterCoreEntityAllowed(registryName, entityUuid)) {
            return;
        }

        // The instanceof test also rejects a null source entity, so only a player killer passes.
        if (event.getSource().getEntity() == null || !(event.getSource().getEntity() instanceof Player)) {
            return;
        }

        double resonanceRoll = DROP_RANDOM.nextDouble() * 100.0;
        if (resonanceRoll < RESONANCE_CORE_II_DROP_CHANCE) {
            addDrop(event, entity, new ItemStack(ModItems.RESONANCE_CORE_LVL2.get()));
        } else if (resonanceRoll < RESONANCE_CORE_II_DROP_CHANCE + RESONANCE_CORE_I_DROP_CHANCE) {
            addDrop(event, entity, new ItemStack(ModItems.RESONANCE_CORE_LVL1.get()));
        }

        if (!RelicConfig.ASTER_CORES_DROP_ENABLED.get()) {
            return;
        }

        double t1 = RelicConfig.CORE_DROP_CHANCE_T1.get();
        double t2 = RelicConfig.CORE_DROP_CHANCE_T2.get();
        double t3 = RelicConfig.CORE_DROP_CHANCE_T3.get();

        double roll = DROP_RANDOM.nextDouble() * 100.0;
        AsterCoreItem coreToDrop = null;

        // Tier chances are stacked into consecutive bands of the 0-100 roll
        double cumulative = t1;
        // Example with chances 5, 2 and 1: a roll of 3 gives tier 1, 6 gives tier 2, 7.5 gives
        // tier 3, and 8 or more drops nothing; if the chances add up past 100, the later bands are
        // cut short.
        if (roll < cumulative) {
            coreToDrop = (AsterCoreItem) ModItems.ASTER_CORE_TIER1.get();
        } else {
            cumulative += t2;
            if (roll < cumulative) {
                coreToDrop = (AsterCoreItem) ModItems.ASTER_CORE_TIER2.get();
            } else {
                cumulative += t3;
                if (roll < cumulative) {
                    coreToDrop = (AsterCoreItem) ModItems.ASTER_CORE_TIER3.get();
                }
            }
        }

        if (coreToDrop == null) {
            return;
        }

        ItemStack dropStack = new ItemStack(coreToDrop, 1);
        addDrop(event, entity, dropStack);

        VelroVelMod.LOGGER.debug(
            "Aster Core ({}) dropped from {} at ({}, {}, {})",
            coreToDrop.getTier(),
            BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()),
            (int) entity.getX(),
            (int) entity.getY(),
            (int) entity.getZ()
        );
    }

    /**
     * Places the item half a block above the entity with the standard pickup delay; adding it to
     * the event's list leaves the spawning to the event's own drop handling.
     */
    private static void addDrop(LivingDropsEvent event, LivingEntity entity, ItemStack stack) {
        ItemEntity itemEntity = new ItemEntity(
            entity.level(),
            entity.getX(),
            entity.getY() + 0.5,
            entity.getZ(),
            stack
        );
        itemEntity.setDefaultPickUpDelay();
        event.getDrops().add(itemEntity);
    }
}
