// Stand-in for Minecraft's LootPool (host, not rebuilt): name, rolls, conditions and entries, kept as built.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.storage.loot.entries.LootPoolSingletonContainer;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

public final class LootPool {
    private final String name;
    private final NumberProvider rolls;
    private final List<LootItemCondition> conditions;
    private final List<LootPoolSingletonContainer> entries;

    private LootPool(String name, NumberProvider rolls, List<LootItemCondition> conditions,
                     List<LootPoolSingletonContainer> entries) {
        this.name = name;
        this.rolls = rolls;
        this.conditions = List.copyOf(conditions);
        this.entries = List.copyOf(entries);
    }

    public static Builder lootPool() {
        return new Builder();
    }

    public String getName() { return name; }

    public List<LootItemCondition> getConditions() { return conditions; }

    public List<LootPoolSingletonContainer> getEntries() { return entries; }

    public static final class Builder {
        private String name;
        private NumberProvider rolls;
        private final List<LootItemCondition> conditions = new ArrayList<>();
        private final List<LootPoolSingletonContainer> entries = new ArrayList<>();

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder setRolls(NumberProvider rolls) {
            this.rolls = rolls;
            return this;
        }

        public Builder when(LootItemCondition.Builder condition) {
            conditions.add(condition.build());
            return this;
        }

        public Builder add(LootPoolSingletonContainer.Builder<?> entry) {
            entries.add(entry.build());
            return this;
        }

        /**
         * Rolls are not checked here, unlike Minecraft, which rejects a pool built without rolls.
         * The rolls are kept but never used, and this pool cannot generate loot.
         */
        public LootPool build() {
            return new LootPool(name, rolls, conditions, entries);
        }
    }
}
