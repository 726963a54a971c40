// Stand-in for Minecraft's LootItemFunction (host, not rebuilt): a change applied to a dropped stack.
package net.minecraft.world.level.storage.loot.functions;

public interface LootItemFunction {
    interface Builder {
        LootItemFunction build();
    }
}
