/*
 * Adds extra pools to chest loot tables as they load: one that may give an aster core of a
 * weighted tier and one that may give a dust item. Only tables whose path starts with chests/ are
 * touched. Each table is sorted into end city, ancient city, modded, rare vanilla or common, which
 * picks a config multiplier for cores and a config chance for dust. Core chances are scaled,
 * clamped to 0 to 100 and turned into one pool chance plus per-tier weights, and higher
 * multipliers allow larger stacks.
 */
package com.velrovel.handler;

import com.velrovel.config.RelicConfig;
import com.velrovel.item.ModItems;

import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.entries.LootPoolSingletonContainer;
import net.minecraft.world.level.storage.loot.functions.SetItemCountFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.UniformGenerator;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.LootTableLoadEvent;

public final class ChestLootHandler {
    /**
     * Holds paths only; they are checked after the modded test, so they matter only for tables in
     * the minecraft namespace.
     */
    private static final Set<String> RARE_VANILLA_CHESTS = Set.of(
        "chests/bastion_treasure",
        "chests/nether_bridge",
        "chests/woodland_mansion",
        "chests/stronghold_library",
        "chests/buried_treasure",
        "chests/trial_chambers/reward",
        "chests/trial_chambers/reward_common",
        "chests/trial_chambers/reward_rare",
        "chests/trial_chambers/reward_unique",
        "chests/trial_chambers/reward_ominous",
        "chests/trial_chambers/reward_ominous_common",
        "chests/trial_chambers/reward_ominous_rare",
        "chests/trial_chambers/reward_ominous_unique"
    );

    private ChestLootHandler() {
    }

    /**
     * Registers a fresh instance on the NeoForge game bus so that onLootTableLoad receives loot
     * table load events.
     */
    public static void register(IEventBus modEventBus) {
        NeoForge.EVENT_BUS.register(new ChestLootHandler());
    }

    @SubscribeEvent
    public void onLootTableLoad(LootTableLoadEvent event) {
        if (!RelicConfig.isRelicSystemEnabled()) {
            return;
        }

        if (!RelicConfig.CHEST_LOOT_ENABLED.get()) {
            return;
        }

        Identifier tableId = event.getName();
        if (tableId == null || !isChestTable(tableId)) {
            return;
        }

        // A multiplier of 0 or less skips the core pool, but the dust pool is still attempted and
        // applies its own flag and chance checks.
        double multiplier = resolveAsterCoreChestMultiplier(tableId);
        if (multiplier > 0.0) {
            injectAsterCorePool(event, tableId, multiplier);
        }

        injectDustPool(event, tableId, resolveDustChestChance(tableId));
    }

    private void injectAsterCorePool(LootTableLoadEvent event, Identifier tableId, double multiplier) {
        if (!RelicConfig.ASTER_CORES_DROP_ENABLED.get()) {
            return;
        }

        // Example: base chances 4, 1 and 0.5 with multiplier 2 become 8, 2 and 1, so the pool
        // fires 11% of the time, and weights 800, 200 and 100 then pick tier 1 in 8 of 11 cases.
        double t1 = clampPercent(RelicConfig.CORE_DROP_CHANCE_T1.get() * multiplier);
        double t2 = clampPercent(RelicConfig.CORE_DROP_CHANCE_T2.get() * multiplier);
        double t3 = clampPercent(RelicConfig.CORE_DROP_CHANCE_T3.get() * multiplier);
        // If the scaled chances add up past 100, the pool always fires while the weights keep the
        // tiers in proportion.
        double total = clampPercent(t1 + t2 + t3);
        if (total <= 0.0) {
            return;
        }

        int w1 = toWeight(t1);
        int w2 = toWeight(t2);
        int w3 = toWeight(t3);
        if (w1 + w2 + w3 <= 0) {
            return;
        }

        // A tier with a positive chance gets at least weight 1 even when rounding gave 0, and a
        // tier with no chance gets 0; the pool name carries the table id, so each table's pool is
        // distinct.
        LootPool.Builder pool = LootPool.lootPool()
            .name("solsrelicsystem_aster_core_chest_" + sanitize(tableId))
            .setRolls(ConstantValue.exactly(1.0F))
            .when(LootItemRandomChanceCondition.randomChance((float) (total / 100.0)))
            .add(createAsterCoreEntry(ModItems.ASTER_CORE_TIER1.get(), t1 > 0.0 ? Math.max(1, w1) : 0, multiplier, 1))
            .add(createAsterCoreEntry(ModItems.ASTER_CORE_TIER2.get(), t2 > 0.0 ? Math.max(1, w2) : 0, multiplier, 2))
            .add(createAsterCoreEntry(ModItems.ASTER_CORE_TIER3.get(), t3 > 0.0 ? Math.max(1, w3) : 0, multiplier, 3));

        event.getTable().addPool(pool.build());
    }

    private void injectDustPool(LootTableLoadEvent event, Identifier tableId, double chance) {
        if (!RelicConfig.DUST_DROP_ENABLED.get()) {
            return;
        }

        // The chance is a percent, so 2.5 becomes a 0.025 pool condition.
        chance = clampPercent(chance);
        if (chance <= 0.0) {
            return;
        }

        LootPool.Builder pool = LootPool.lootPool()
            .name("solsrelicsystem_dust_chest_" + sanitize(tableId))
            .setRolls(ConstantValue.exactly(1.0F))
            .when(LootItemRandomChanceCondition.randomChance((float) (chance / 100.0)))
            .add(LootItem.lootTableItem(ModItems.DUST_OF_ENLIGHTENMENT.get()));

        event.getTable().addPool(pool.build());
    }

    private boolean isChestTable(Identifier tableId) {
        return tableId.getPath().startsWith("chests/");
    }

    /**
     * End city and ancient city paths are matched before the namespace test, so they apply in any
     * namespace; other non-minecraft tables count as modded.
     */
    private double resolveAsterCoreChestMultiplier(Identifier tableId) {
        String namespace = tableId.getNamespace();
        String path = tableId.getPath();
        if ("chests/end_city_treasure".equals(path)) {
            return RelicConfig.CHEST_MULTIPLIER_END_CITY.get();
        }
        if ("chests/ancient_city".equals(path) || "chests/ancient_city_ice_box".equals(path)) {
            return RelicConfig.CHEST_MULTIPLIER_ANCIENT_CITY.get();
        }
        if (!"minecraft".equals(namespace)) {
            return RelicConfig.CHEST_MULTIPLIER_MODDED.get();
        }
        if (RARE_VANILLA_CHESTS.contains(path)) {
            return RelicConfig.CHEST_MULTIPLIER_RARE.get();
        }
        return RelicConfig.CHEST_MULTIPLIER_COMMON.get();
    }

    private double resolveDustChestChance(Identifier tableId) {
        String namespace = tableId.getNamespace();
        String path = tableId.getPath();
        if ("chests/end_city_treasure".equals(path)) {
            return RelicConfig.DUST_CHEST_CHANCE_END_CITY.get();
        }
        if ("chests/ancient_city".equals(path) || "chests/ancient_city_ice_box".equals(path)) {
            return RelicConfig.DUST_CHEST_CHANCE_ANCIENT_CITY.get();
        }
        if (!"minecraft".equals(namespace)) {
            // Returning 0 for disabled modded dust makes injectDustPool skip the pool.
            if (!RelicConfig.DUST_MODDED_CHEST_LOOT_ENABLED.get()) {
                return 0.0;
            }
            return RelicConfig.DUST_CHEST_CHANCE_MODDED.get();
        }
        if (RARE_VANILLA_CHESTS.contains(path)) {
            return RelicConfig.DUST_CHEST_CHANCE_RARE.get();
        }
        return RelicConfig.DUST_CHEST_CHANCE_COMMON.get();
    }

    private double clampPercent(double chancePercent) {
        if (chancePercent < 0.0) {
            return 0.0;
        }
        if (chancePercent > 100.0) {
            return 100.0;
        }
        return chancePercent;
    }

    /**
     * Keeps two decimals of the percent, e.g. 0.25 gives 25 and 0.004 rounds to 0.
     */
    private int toWeight(double chancePercent) {
        return (int) Math.round(chancePercent * 100.0);
    }

    private LootPoolSingletonContainer.Builder<?> createAsterCoreEntry(Item item, int weight, double multiplier, int tier) {
        LootPoolSingletonContainer.Builder<?> entry = LootItem.lootTableItem(item)
            .setWeight(weight);
        int maxCount = resolveAsterCoreChestMaxCount(multiplier, tier);
        // A count function is added only when more than one item is allowed, and the count is then
        // drawn uniformly between 1 and maxCount.
        if (maxCount > 1) {
            entry.apply(SetItemCountFunction.setCount(UniformGenerator.between(1.0F, maxCount)));
        }
        return entry;
    }

    /**
     * Rarer tiers need higher multipliers for bigger stacks: at multiplier 2.0, tiers 1 and 2 can
     * give 2 items and tier 3 only 1; tier 1 reaches 3 at 2.5, and tier 3 reaches 2 at 3.0.
     */
    private int resolveAsterCoreChestMaxCount(double multiplier, int tier) {
        if (tier <= 1) {
            if (multiplier >= 2.5) {
                return 3;
            }
            if (multiplier >= 1.5) {
                return 2;
            }
            return 1;
        }
        if (tier == 2) {
            if (multiplier >= 1.5) {
                return 2;
            }
            return 1;
        }
        if (multiplier >= 3.0) {
            return 2;
        }
        return 1;
    }

    /**
     * Turns minecraft with chests/nether_bridge into minecraft_chests_nether_bridge.
     */
    private String sanitize(Identifier id) {
        return (id.getNamespace() + "_" + id.getPath()).replace(':', '_').replace('/', '_');
    }
}
