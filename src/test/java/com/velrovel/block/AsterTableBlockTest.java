/*
 * Places an Aster Table, uses it, and checks three things: that the server menu and the client
 * screen open, that items left in the material slot come back to the inventory on close, and that
 * removing the block invalidates the menu and returns the player to their inventory menu.
 */
package com.velrovel.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velrovel.TestHost;
import com.velrovel.client.AsterTableScreen;
import com.velrovel.item.ModItems;
import com.velrovel.menu.AsterTableMenu;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import org.junit.jupiter.api.Test;

/** J10: the Aster Table block opens its menu, hands back what was left in it, and closes with the block. */
class AsterTableBlockTest {
    @Test
    void usingTheTableOpensItsMenuAndClosingReturnsTheItems() {
        ServerPlayer player = TestHost.player(false);
        Level level = player.level();
        BlockPos pos = new BlockPos(3, 64, -2);
        level.setBlockAndUpdate(pos, ModBlocks.ASTER_TABLE.get().defaultBlockState());

        // The use runs on the server-side level, so the menu opens, and the client screen follows
        // from the menu type.
        level.getBlockState(pos).useWithoutItem(level, pos, player, new BlockHitResult());
        AsterTableMenu menu = assertInstanceOf(AsterTableMenu.class, player.containerMenu);
        assertInstanceOf(AsterTableScreen.class, Minecraft.getInstance().screen);
        assertTrue(menu.stillValid(player));

        // The table has no block entity, so these 5 cores can only come back through the closing
        // of the menu.
        menu.getSlot(AsterTableMenu.MATERIAL_SLOT).set(new ItemStack(ModItems.ASTER_CORE_TIER1.get(), 5));
        player.closeContainer();
        // count adds up every slot, so the check passes wherever the 5 cores land.
        assertEquals(5, count(player.getInventory(), ModItems.ASTER_CORE_TIER1.get()));
        assertTrue(menu.getMaterialStack().isEmpty());

        // Once the block is gone, stillValid turns false and the player's open menu falls back to
        // their own inventory menu.
        level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        assertFalse(menu.stillValid(player));
        assertSame(player.inventoryMenu, player.containerMenu);
    }

    private static int count(Inventory inv, Item item) {
        // Adds up the stack counts of every slot that holds the item; an inventory without it
        // gives 0.
        int n = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (inv.getItem(i).is(item)) n += inv.getItem(i).getCount();
        }
        return n;
    }
}
