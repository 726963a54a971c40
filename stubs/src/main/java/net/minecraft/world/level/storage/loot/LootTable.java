// Stand-in for Minecraft's LootTable (host, not rebuilt): records its pools so they can be inspected.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LootTable {
    private final List<LootPool> pools = new ArrayList<>();

    public void addPool(LootPool pool) {
        pools.add(pool);
    }

    /** The pool with this name, or null. */
    public LootPool getPool(String name) {
        for (LootPool pool : pools) {
            if (name.equals(pool.getName())) return pool;
        }
        return null;
    }

    public List<LootPool> getPools() {
        return Collections.unmodifiableList(pools);
    }
}
