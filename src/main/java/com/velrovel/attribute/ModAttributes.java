/*
 * Creates two player attributes for crit rate and crit damage. The deferred register declared here
 * is bound to the mod bus by the mod's constructor, and the holders resolve when attribute
 * registration fires. onEntityAttributeModification then attaches both attributes to the player
 * type, so every player carries them with a base value of 0.
 */
package com.velrovel.attribute;

import com.velrovel.VelroVelMod;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Custom player attributes for crit rate and crit damage, synced to clients.
 */
public class ModAttributes {

    public static final DeferredRegister<Attribute> ATTRIBUTES =
            DeferredRegister.create(Registries.ATTRIBUTE, VelroVelMod.MOD_ID);

    /**
     * RangedAttribute takes a translation key, a default, a minimum and a maximum, so values are
     * clamped to 0..10000; for example, a total of 12000 reads as 10000. setSyncable sends the
     * value to clients.
     */
    public static final DeferredHolder<Attribute, Attribute> CRIT_RATE = ATTRIBUTES.register("crit_rate",
            () -> new RangedAttribute("attribute.name." + VelroVelMod.MOD_ID + ".crit_rate", 0.0, 0.0, 10000.0)
                    .setSyncable(true));

    public static final DeferredHolder<Attribute, Attribute> CRIT_DAMAGE = ATTRIBUTES.register("crit_damage",
            () -> new RangedAttribute("attribute.name." + VelroVelMod.MOD_ID + ".crit_damage", 0.0, 0.0, 10000.0)
                    .setSyncable(true));

    /**
     * Only the player entity type receives these attributes, so other entities have no crit rate
     * or crit damage instance.
     */
    public static void onEntityAttributeModification(EntityAttributeModificationEvent event) {
        event.add(EntityType.PLAYER, CRIT_RATE);
        event.add(EntityType.PLAYER, CRIT_DAMAGE);
    }
}
