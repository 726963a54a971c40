// Stand-in for Minecraft's Blocks (host, not rebuilt): the vanilla blocks this mod names, plus air.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Blocks {
    public static final Block AIR = register("air");
    public static final Block STONE = register("stone");
    public static final Block COBBLESTONE = register("cobblestone");
    public static final Block IRON_ORE = register("iron_ore");
    public static final Block OAK_LOG = register("oak_log");
    public static final Block OAK_WOOD = register("oak_wood");
    public static final Block OAK_PLANKS = register("oak_planks");
    public static final Block DIRT = register("dirt");
    public static final Block GRASS_BLOCK = register("grass_block");
    public static final Block SAND = register("sand");
    public static final Block GRAVEL = register("gravel");
    public static final Block HAY_BLOCK = register("hay_block");
    public static final Block NETHER_WART_BLOCK = register("nether_wart_block");

    private Blocks() {
    }

    private static Block register(String name) {
        Identifier id = Identifier.fromNamespaceAndPath("minecraft", name);
        // Every block is made with empty properties, so none has the hardness, sound or other
        // behaviour Minecraft gives it.
        Block block = new Block(BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, id)));
        return BuiltInRegistries.BLOCK.register(id, block);
    }
}
