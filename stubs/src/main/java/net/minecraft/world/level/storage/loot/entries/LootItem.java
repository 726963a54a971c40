// Stand-in for Minecraft's LootItem (host, not rebuilt): a loot entry giving one item.
package net.minecraft.world.level.storage.loot.entries;

import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;

public final class LootItem extends LootPoolSingletonContainer {
    private final Item item;

    /**
     * Keeps only the item, weight and functions, while the game's LootItem entry also carries
     * quality and conditions.
     */
    private LootItem(Item item, int weight, List<LootItemFunction> functions) {
        super(weight, functions);
        this.item = item;
    }

    public Item getItem() { return item; }

    public static LootPoolSingletonContainer.Builder<?> lootTableItem(ItemLike item) {
        return new ItemBuilder(item.asItem());
    }

    private static final class ItemBuilder extends LootPoolSingletonContainer.Builder<ItemBuilder> {
        private final Item item;

        ItemBuilder(Item item) {
            this.item = item;
        }

        @Override
        protected ItemBuilder getThis() {
            return this;
        }

        @Override
        public LootPoolSingletonContainer build() {
            return new LootItem(item, weight, functions);
        }
    }
}
