// Stand-in for Minecraft's Container (host, not rebuilt): numbered item slots (SimpleContainer, Inventory).
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    int getContainerSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack stack);

    /** Takes up to count items out of a slot. */
    ItemStack removeItem(int slot, int count);

    /** Called after the contents change. */
    default void setChanged() {
    }

    default int getMaxStackSize() {
        return 99;
    }

    /** Empties a slot and returns what was in it. */
    default ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return stack;
    }
}
