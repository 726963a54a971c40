// Stand-in for Minecraft's InventoryMenu (host, not rebuilt): the player's own inventory menu.
package net.minecraft.world.inventory;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Armour (inventory 39..36), main (9..35), hotbar (0..8) and offhand (40) slots; no crafting grid. */
public class InventoryMenu extends AbstractContainerMenu {
    public static final Identifier EMPTY_ARMOR_SLOT_HELMET = sprite("container/slot/helmet");
    public static final Identifier EMPTY_ARMOR_SLOT_CHESTPLATE = sprite("container/slot/chestplate");
    public static final Identifier EMPTY_ARMOR_SLOT_LEGGINGS = sprite("container/slot/leggings");
    public static final Identifier EMPTY_ARMOR_SLOT_BOOTS = sprite("container/slot/boots");
    public static final Identifier EMPTY_ARMOR_SLOT_SHIELD = sprite("container/slot/shield");

    /**
     * Ignores active and owner; with no crafting slots, armour takes menu slots 0-3, hotbar 31-39
     * and offhand 40, unlike Minecraft.
     */
    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        // These plain slots accept any stack, unlike Minecraft's armour slots.
        for (int i = 0; i < 4; i++) {
            addSlot(new Slot(inventory, 39 - i, 8, 8 + i * 18));
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(inventory, 9 + row * 9 + col, 8 + col * 18, 84 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inventory, col, 8 + col * 18, 142));
        }
        addSlot(new Slot(inventory, 40, 77, 62));
    }

    /** Shift-click isn't modelled for the player's own inventory. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    private static Identifier sprite(String path) {
        return Identifier.fromNamespaceAndPath("minecraft", path);
    }
}
