// Stand-in for Minecraft's TamableAnimal (host, not rebuilt): only what this mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** A tameable mob (wolf, cat...); its owner is set when tamed. */
public class TamableAnimal extends LivingEntity {
    private LivingEntity owner;

    public TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    /**
     * Always null in this stub, as nothing sets the owner; vanilla returns the tamer.
     */
    public LivingEntity getOwner() {
        return owner;
    }
}
