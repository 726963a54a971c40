// Stand-in for Minecraft's LootItemCondition (host, not rebuilt): a condition on a pool.
package net.minecraft.world.level.storage.loot.predicates;

public interface LootItemCondition {
    interface Builder {
        LootItemCondition build();
    }
}
