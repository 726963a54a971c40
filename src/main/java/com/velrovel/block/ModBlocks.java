package com.velrovel.block;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers every block under the solsrelicsystem namespace; BLOCKS must be attached to the mod
 * event bus for ASTER_TABLE to resolve.
 */
public class ModBlocks {

    public static final DeferredRegister.Blocks BLOCKS =
        DeferredRegister.createBlocks("solsrelicsystem");

    /**
     * The id given to setId has to be the same aster_table name the register call uses; no other
     * property is set, so the block keeps the defaults.
     */
    public static final DeferredBlock<AsterTableBlock> ASTER_TABLE = BLOCKS.register("aster_table",
        () -> new AsterTableBlock(BlockBehaviour.Properties.of()
            .setId(ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("solsrelicsystem", "aster_table")))));
}
