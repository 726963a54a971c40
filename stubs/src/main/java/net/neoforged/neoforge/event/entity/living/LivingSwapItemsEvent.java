// Stand-in for NeoForge's LivingSwapItemsEvent (host, not rebuilt): only what this mod calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class LivingSwapItemsEvent extends LivingEvent {
    protected LivingSwapItemsEvent(LivingEntity entity) {
        super(entity);
    }

    /** Main hand and offhand swap (the F key). */
    public static class Hands extends LivingSwapItemsEvent implements ICancellableEvent {
        private final ItemStack toMainHand;
        private final ItemStack toOffHand;

        /** toMainHand is the old offhand stack, toOffHand the old main hand stack. */
        public Hands(LivingEntity entity, ItemStack toMainHand, ItemStack toOffHand) {
            super(entity);
            this.toMainHand = toMainHand;
            this.toOffHand = toOffHand;
        }

        public ItemStack getItemSwappedToMainHand() {
            return toMainHand;
        }

        public ItemStack getItemSwappedToOffHand() {
            return toOffHand;
        }
    }
}
