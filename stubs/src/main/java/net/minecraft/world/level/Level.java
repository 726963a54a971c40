// Stand-in for Minecraft's Level (host, not rebuilt): a side flag, a block map, game rules and added entities.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;

/** Base of ServerLevel (server side) and ClientLevel (client side). */
public abstract class Level {
    private final boolean clientSide;
    private final MinecraftServer server;
    private final GameRules gameRules;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final List<Entity> addedEntities = new ArrayList<>();

    protected Level(boolean clientSide, MinecraftServer server, GameRules gameRules) {
        this.clientSide = clientSide;
        this.server = server;
        this.gameRules = gameRules;
    }

    protected Level(boolean clientSide) {
        this(clientSide, null, new GameRules());
    }

    public boolean isClientSide() {
        return clientSide;
    }

    /** The server this level belongs to; null on the client side. */
    public MinecraftServer getServer() {
        return server;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    /** Puts a block state at a position (flags are accepted and ignored). */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // Always true here; Minecraft returns false outside the world or when the state is
        // unchanged.
        if (state == null || state.is(Blocks.AIR)) {
            blocks.remove(pos);
        } else {
            blocks.put(pos, state);
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    /** Adds an entity (e.g. a dropped item) to the level. */
    public boolean addFreshEntity(Entity entity) {
        addedEntities.add(entity);
        return true;
    }

    /** Entities added through addFreshEntity, in order. */
    public List<Entity> getAddedEntities() {
        return Collections.unmodifiableList(addedEntities);
    }
}
