// Stand-in for Minecraft's BlockState (host, not rebuilt): a block without properties.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;

public final class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    /** A player using this block with an empty hand, as the game does on a right click. */
    public InteractionResult useWithoutItem(Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return block.useWithoutItem(this, level, pos, player, hit);
    }

    @Override
    public String toString() {
        return block.toString();
    }
}
