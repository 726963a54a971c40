/*
 * Holds two extra item slots, one for the main hand and one for the off hand, each with its own
 * active flag. Index 0 addresses the main hand and any other index addresses the off hand. Reading
 * and toggling the active state depend on RelicConfig.isPhantomSlotsEnabled, but the plain getters
 * and setters ignore that setting. serialize and deserialize round-trip all four values under
 * matching keys, and anything missing falls back to empty or false.
 */
package com.velrovel.core;

import com.velrovel.config.RelicConfig;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class PhantomSlotCapability implements IPhantomSlots {

    private ItemStack phantomMainhand = ItemStack.EMPTY;
    private ItemStack phantomOffhand = ItemStack.EMPTY;
    private boolean phantomMainhandActive = false;
    private boolean phantomOffhandActive = false;

    @Override
    public ItemStack getPhantomMainhand() {
        return phantomMainhand;
    }

    @Override
    public void setPhantomMainhand(ItemStack stack) {
        // A null argument is stored as EMPTY, so the getters never return null.
        this.phantomMainhand = stack != null ? stack : ItemStack.EMPTY;
    }

    @Override
    public ItemStack getPhantomOffhand() {
        return phantomOffhand;
    }

    @Override
    public void setPhantomOffhand(ItemStack stack) {
        this.phantomOffhand = stack != null ? stack : ItemStack.EMPTY;
    }

    @Override
    public boolean isPhantomMainhandActive() {
        return phantomMainhandActive;
    }

    @Override
    public void setPhantomMainhandActive(boolean active) {
        this.phantomMainhandActive = active;
    }

    @Override
    public boolean isPhantomOffhandActive() {
        return phantomOffhandActive;
    }

    @Override
    public void setPhantomOffhandActive(boolean active) {
        this.phantomOffhandActive = active;
    }

    @Override
    public ItemStack getSlot(int index) {
        // Any index other than 0, including negative values or 2, selects the off hand.
        return index == 0 ? phantomMainhand : phantomOffhand;
    }

    @Override
    public void setSlot(int index, ItemStack stack) {
        if (index == 0) {
            setPhantomMainhand(stack);
        } else {
            setPhantomOffhand(stack);
        }
    }

    @Override
    public boolean isSlotActive(int index) {
        // Check config first
        if (!RelicConfig.isPhantomSlotsEnabled()) {
            // While the feature is disabled this reports inactive, but the stored flags keep their
            // values and come back once it is enabled again.
            return false;
        }
        return index == 0 ? phantomMainhandActive : phantomOffhandActive;
    }

    @Override
    public void toggleSlotActive(int index) {
        // A toggle made while the feature is disabled does nothing and leaves both stored flags as
        // they were.
        if (!RelicConfig.isPhantomSlotsEnabled()) {
            return;
        }
        if (index == 0) {
            phantomMainhandActive = !phantomMainhandActive;
        } else {
            phantomOffhandActive = !phantomOffhandActive;
        }
    }

    public static boolean isValidPhantomItem(ItemStack stack) {
        if (!RelicConfig.isPhantomSlotsEnabled()) {
            // With the feature disabled only an empty stack is accepted, so a slot can be cleared
            // but not filled.
            return stack.isEmpty();
        }
        if (stack.isEmpty()) return true;
        return RelicDataManager.isWeapon(stack);
    }

    @Override
    public void copyFrom(IPhantomSlots other) {
        // The stacks are copied so that the two holders do not share stack instances.
        this.phantomMainhand = other.getPhantomMainhand().copy();
        this.phantomOffhand = other.getPhantomOffhand().copy();
        // The raw flags are copied without the config check that isSlotActive applies.
        this.phantomMainhandActive = other.isPhantomMainhandActive();
        this.phantomOffhandActive = other.isPhantomOffhandActive();
    }

    public void serialize(ValueOutput output) {
        // OPTIONAL_CODEC lets an empty stack be written, so an unused slot still round-trips.
        output.store("PhantomMainhand", ItemStack.OPTIONAL_CODEC, phantomMainhand);
        output.store("PhantomOffhand", ItemStack.OPTIONAL_CODEC, phantomOffhand);
        output.putBoolean("MainhandActive", phantomMainhandActive);
        output.putBoolean("OffhandActive", phantomOffhandActive);
    }

    public void deserialize(ValueInput input) {
        // These keys must stay the same as the ones in serialize, or saved slots will load as
        // empty and inactive.
        phantomMainhand = input.read("PhantomMainhand", ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY);
        phantomOffhand = input.read("PhantomOffhand", ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY);
        phantomMainhandActive = input.getBooleanOr("MainhandActive", false);
        phantomOffhandActive = input.getBooleanOr("OffhandActive", false);
    }
}
