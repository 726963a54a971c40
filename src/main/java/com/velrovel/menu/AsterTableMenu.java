/*
 * Runs the Aster Table screen: a relic slot and a material slot sit beside the player's armor,
 * offhand, main inventory and hotbar. The table's two-slot container reports every change back to
 * the menu, and on the server each change is forwarded to the anvil handler, which reacts to the
 * current relic and material, and then synced to the client. Shift-clicks route stacks by kind:
 * materials to the material slot, relics to the relic slot, gear to free armor slots, anything
 * else between inventory and hotbar. Closing the menu returns table items to the player and clears
 * the handler's per-player dedup state.
 */
package com.velrovel.menu;

import com.velrovel.block.ModBlocks;
import com.velrovel.core.RelicDataManager;
import com.velrovel.handler.AnvilHandler;
import com.velrovel.item.AsterCoreItem;
import com.velrovel.item.DustOfEnlightenmentItem;
import com.velrovel.item.ResonanceCoreItem;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

public class AsterTableMenu extends AbstractContainerMenu {
    public static final int RELIC_SLOT = 0;
    public static final int MATERIAL_SLOT = 1;

    /**
     * These ranges follow the addSlot order in the constructor: 2-5 are armor head to feet, 6 the
     * offhand, 7-33 the 27 main inventory slots and 34-42 the hotbar, so reordering addSlot calls
     * breaks them.
     */
    private static final int EQUIPMENT_START = 2;
    private static final int EQUIPMENT_END = 6;
    private static final int PLAYER_INV_START = 7;
    private static final int PLAYER_INV_END = 33;
    private static final int HOTBAR_START = 34;
    private static final int HOTBAR_END = 42;

    private static final EquipmentSlot[] ARMOR_SLOTS = {
            EquipmentSlot.HEAD,
            EquipmentSlot.CHEST,
            EquipmentSlot.LEGS,
            EquipmentSlot.FEET
    };

    /**
     * Paired by position with ARMOR_SLOTS and ARMOR_EMPTY_ICONS, so the head slot uses inventory
     * index 39 and the helmet icon.
     */
    private static final int[] ARMOR_INVENTORY_IDS = new int[]{39, 38, 37, 36};
    private static final Identifier[] ARMOR_EMPTY_ICONS = new Identifier[]{
            InventoryMenu.EMPTY_ARMOR_SLOT_HELMET,
            InventoryMenu.EMPTY_ARMOR_SLOT_CHESTPLATE,
            InventoryMenu.EMPTY_ARMOR_SLOT_LEGGINGS,
            InventoryMenu.EMPTY_ARMOR_SLOT_BOOTS
    };

    private final ContainerLevelAccess access;
    private final Player player;
    /**
     * Hooking setChanged lets any edit to the table slots, whether by click, shift-move or code,
     * reach slotsChanged and the server-side handler.
     */
    private final Container tableSlots = new SimpleContainer(2) {
        @Override
        public void setChanged() {
            super.setChanged();
            AsterTableMenu.this.slotsChanged(this);
        }
    };

    public AsterTableMenu(int containerId, Inventory inventory) {
        // Uses ContainerLevelAccess.NULL, whose execute does nothing, so this menu is not tied to
        // a block and never returns table items on close.
        this(containerId, inventory, ContainerLevelAccess.NULL);
    }

    public AsterTableMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(ModMenuTypes.ASTER_TABLE.get(), containerId);
        this.access = access;
        this.player = inventory.player;

        this.addSlot(new Slot(tableSlots, RELIC_SLOT, 243, 67) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return isRelicCandidate(stack);
            }

            @Override
            public int getMaxStackSize() {
                // The relic slot holds one item; the material slot below keeps the default stack
                // limit.
                return 1;
            }
        });

        this.addSlot(new Slot(tableSlots, MATERIAL_SLOT, 307, 67) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return isUpgradeMaterial(stack);
            }
        });

        for (int i = 0; i < ARMOR_SLOTS.length; i++) {
            final EquipmentSlot equipmentSlot = ARMOR_SLOTS[i];
            final Identifier emptySlotSprite = ARMOR_EMPTY_ICONS[i];
            // Armor slots stack down one column at 18-pixel steps from y 184.
            this.addSlot(new Slot(inventory, ARMOR_INVENTORY_IDS[i], 46, 184 + i * 18) {
                @Override
                public void setByPlayer(ItemStack newStack, ItemStack oldStack) {
                    // Fires the equip callback with old and new stacks before storing the new one,
                    // as direct equipment changes would.
                    inventory.player.onEquipItem(equipmentSlot, oldStack, newStack);
                    super.setByPlayer(newStack, oldStack);
                }

                @Override
                public int getMaxStackSize() {
                    return 1;
                }

                @Override
                public boolean mayPlace(ItemStack stack) {
                    return stack.canEquip(equipmentSlot, inventory.player);
                }

                @Override
                public boolean mayPickup(Player player) {
                    ItemStack stack = getItem();
                    // Removal is blocked only for a non-empty stack carrying a
                    // prevent-armor-change enchantment and a non-creative player; the base pickup
                    // check must pass as well.
                    return (stack.isEmpty()
                            || player.isCreative()
                            || !EnchantmentHelper.has(stack, EnchantmentEffectComponents.PREVENT_ARMOR_CHANGE))
                            && super.mayPickup(player);
                }

                @Override
                public Identifier getNoItemIcon() {
                    return emptySlotSprite;
                }
            });
        }

        this.addSlot(new Slot(inventory, Inventory.SLOT_OFFHAND, 106, 238) {
            @Override
            public void setByPlayer(ItemStack newStack, ItemStack oldStack) {
                inventory.player.onEquipItem(EquipmentSlot.OFFHAND, oldStack, newStack);
                super.setByPlayer(newStack, oldStack);
            }

            @Override
            public Identifier getNoItemIcon() {
                return InventoryMenu.EMPTY_ARMOR_SLOT_SHIELD;
            }
        });

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory index col + row * 9 + 9 covers 9..35 (row 1, col 2 gives 20), skipping
                // the hotbar indices 0..8 placed below.
                this.addSlot(new Slot(inventory, col + row * 9 + 9, 154 + col * 18, 184 + row * 18));
            }
        }

        for (int col = 0; col < 9; col++) {
            this.addSlot(new Slot(inventory, col, 154 + col * 18, 242));
        }
    }

    @Override
    public void slotsChanged(Container container) {
        super.slotsChanged(container);
        // Only the server runs the handler, and only for the table container, not for changes in
        // the player's own slots.
        if (container == tableSlots && player instanceof ServerPlayer serverPlayer) {
            AnvilHandler.handleAsterTableSlotsChanged(this, serverPlayer);
            // Sends the handler's slot edits to the client right away.
            broadcastChanges();
        }
    }

    public ItemStack getRelicStack() {
        return tableSlots.getItem(RELIC_SLOT);
    }

    public ItemStack getMaterialStack() {
        return tableSlots.getItem(MATERIAL_SLOT);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Returns whatever is still in the relic and material slots to the player, or drops it if
        // it does not fit.
        access.execute((level, pos) -> clearContainer(player, tableSlots));
        AnvilHandler.clearDedup(player.getUUID());
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack original = ItemStack.EMPTY;
        Slot slot = this.slots.get(index);
        if (slot == null || !slot.hasItem()) {
            return ItemStack.EMPTY;
        }

        ItemStack stack = slot.getItem();
        original = stack.copy();
        boolean moved;
        if (index == RELIC_SLOT || index == MATERIAL_SLOT || isEquipmentSlot(index)) {
            // Moves out of the table or equipment into the whole inventory range 7..42; with
            // reverse true, filling starts at the end of the hotbar.
            moved = this.moveItemStackTo(stack, PLAYER_INV_START, HOTBAR_END + 1, true);
            if (!moved) {
                return ItemStack.EMPTY;
            }
        } else if (isUpgradeMaterial(stack)) {
            moved = this.moveItemStackTo(stack, MATERIAL_SLOT, MATERIAL_SLOT + 1, false);
            if (!moved) {
                return ItemStack.EMPTY;
            }
        } else if (isRelicCandidate(stack)) {
            moved = this.moveItemStackTo(stack, RELIC_SLOT, RELIC_SLOT + 1, false);
            if (!moved) {
                return ItemStack.EMPTY;
            }
        } else {
            // Wearable gear goes to its matching armor or offhand slot, but only when that slot is
            // empty; otherwise it falls through to the inventory/hotbar swap.
            int equipmentSlot = getEquipmentMenuSlot(player, stack);
            if (equipmentSlot >= 0 && !this.slots.get(equipmentSlot).hasItem()) {
                if (!this.moveItemStackTo(stack, equipmentSlot, equipmentSlot + 1, false)) {
                    return ItemStack.EMPTY;
                }
            } else if (index >= PLAYER_INV_START && index <= PLAYER_INV_END) {
                if (!this.moveItemStackTo(stack, HOTBAR_START, HOTBAR_END + 1, false)) {
                    return ItemStack.EMPTY;
                }
            } else if (index >= HOTBAR_START && index <= HOTBAR_END) {
                if (!this.moveItemStackTo(stack, PLAYER_INV_START, PLAYER_INV_END + 1, false)) {
                    return ItemStack.EMPTY;
                }
            }
        }

        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }

        // An unchanged count means nothing moved; returning EMPTY tells the caller to stop
        // repeating the quick move.
        if (stack.getCount() == original.getCount()) {
            return ItemStack.EMPTY;
        }

        // Runs take-side effects on the source slot before returning the pre-move copy.
        slot.onTake(player, stack);
        return original;
    }

    @Override
    public boolean stillValid(Player player) {
        // Valid only while the player is in range of an Aster Table block at the menu's position.
        return stillValid(access, player, ModBlocks.ASTER_TABLE.get());
    }

    private static boolean isRelicCandidate(ItemStack stack) {
        return !stack.isEmpty()
                && (RelicDataManager.hasRelicData(stack) || RelicDataManager.isRelicEligible(stack));
    }

    private static boolean isUpgradeMaterial(ItemStack stack) {
        return !stack.isEmpty()
                && (stack.getItem() instanceof AsterCoreItem
                || stack.getItem() instanceof DustOfEnlightenmentItem
                || stack.getItem() instanceof ResonanceCoreItem);
    }

    private static boolean isEquipmentSlot(int index) {
        return index >= EQUIPMENT_START && index <= EQUIPMENT_END;
    }

    /**
     * Maps a stack's equipment slot to its menu index (offhand is 6); main-hand items and any
     * other slot give -1, meaning no equipment target.
     */
    private static int getEquipmentMenuSlot(Player player, ItemStack stack) {
        EquipmentSlot equipmentSlot = player.getEquipmentSlotForItem(stack);
        if (equipmentSlot == EquipmentSlot.HEAD) {
            return EQUIPMENT_START;
        }
        if (equipmentSlot == EquipmentSlot.CHEST) {
            return EQUIPMENT_START + 1;
        }
        if (equipmentSlot == EquipmentSlot.LEGS) {
            return EQUIPMENT_START + 2;
        }
        if (equipmentSlot == EquipmentSlot.FEET) {
            return EQUIPMENT_START + 3;
        }
        if (equipmentSlot == EquipmentSlot.OFFHAND) {
            return EQUIPMENT_START + 4;
        }
        return -1;
    }
}
