package com.velrovel.block;

import com.velrovel.menu.AsterTableMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The Aster Table: using it opens AsterTableMenu for this position. It has no block entity, so
 * items left in the table are handed back when the menu closes.
 */
public class AsterTableBlock extends Block {

    private static final Component TITLE = Component.translatable("container.solsrelicsystem.aster_table");

    public AsterTableBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The menu is opened on the server only; the client gets its copy from the menu type.
        if (!level.isClientSide()) {
            // The level access binds the menu to this level and position, which is what lets the
            // menu check that the table is still there.
            player.openMenu(new SimpleMenuProvider(
                (containerId, inventory, p) -> new AsterTableMenu(containerId, inventory, ContainerLevelAccess.create(level, pos)),
                TITLE));
        }
        // SUCCESS is returned on both sides, so the client also counts the use as handled.
        return InteractionResult.SUCCESS;
    }
}
