package com.velrovel.core;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.util.ValueIOSerializable;

/**
 * Per-player phantom item storage with two hand slots and an indexed slot API, which can be
 * serialized.
 */
public interface IPhantomSlots extends ValueIOSerializable {
    // Hand accessors
    ItemStack getPhantomMainhand();
    void setPhantomMainhand(ItemStack stack);
    ItemStack getPhantomOffhand();
    void setPhantomOffhand(ItemStack stack);
    
    boolean isPhantomMainhandActive();
    void setPhantomMainhandActive(boolean active);
    boolean isPhantomOffhandActive();
    void setPhantomOffhandActive(boolean active);
    
    // === Indexed slot API ===
    
    /**
     * Get phantom item for a slot.
     */
    ItemStack getSlot(int slotIdx);
    
    /**
     * Set phantom item for a slot.
     */
    void setSlot(int slotIdx, ItemStack stack);
    
    /**
     * Check if a slot is active.
     */
    boolean isSlotActive(int slotIdx);
    
    /**
     * Toggle a slot's active state.
     */
    void toggleSlotActive(int slotIdx);
    
    /**
     * Copy all data from another IPhantomSlots instance.
     */
    void copyFrom(IPhantomSlots other);
}
