/*
 * Declares every item of the solsrelicsystem namespace in one DeferredRegister: three Aster Core
 * tiers, the Dust of Enlightenment, six Resonance Core levels and the block item for the Aster
 * Table. Each item entry is a supplier, so the object is built only when the registry runs, and
 * each sets an id matching its registry name. Two lookup helpers turn a numeric tier or level into
 * the registered item, falling back to a default entry for values outside the defined range.
 */
package com.velrovel.item;

import com.velrovel.block.ModBlocks;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModItems {

    /**
     * This namespace string must match the one used in every setId call below; the entries take
     * effect only once this register is attached to the mod event bus.
     */
    public static final DeferredRegister.Items ITEMS =
        DeferredRegister.createItems("solsrelicsystem");

    // ── Aster Cores ──────────────────────────────────────────────────────────

    public static final DeferredItem<Item> ASTER_CORE_TIER1 = ITEMS.register("aster_core_tier1",
        () -> new AsterCoreItem(1,
            new Item.Properties()
                .setId(ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("solsrelicsystem", "aster_core_tier1")))
                .stacksTo(64)
                .rarity(Rarity.EPIC)));

    /**
     * Vanilla Rarity runs opposite to the tier number, with tier 1 EPIC, tier 2 RARE and tier 3
     * UNCOMMON, mirroring AsterCoreItem's own rarity order.
     */
    public static final DeferredItem<Item> ASTER_CORE_TIER2 = ITEMS.register("aster_core_tier2",
        () -> new AsterCoreItem(2,
            new Item.Properties()
                .setId(ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("solsrelicsystem", "aster_core_tier2")))
                .stacksTo(64)
                .rarity(Rarity.RARE)));

    /**
     * The path in setId repeats the registry name, so both must be changed together.
     */
    public static final DeferredItem<Item> ASTER_CORE_TIER3 = ITEMS.register("aster_core_tier3",
        () -> new AsterCoreItem(3,
            new Item.Properties()
                .setId(ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("solsrelicsystem", "aster_core_tier3")))
                .stacksTo(64)
                .rarity(Rarity.UNCOMMON)));

    // ── Dust of Enlightenment ─────────────────────────────────────────────────

    public static final DeferredItem<Item> DUST_OF_ENLIGHTENMENT = ITEMS.register("dust_of_enlightenment",
        () -> new DustOfEnlightenmentItem(
            new Item.Properties()
                .setId(ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("solsrelicsystem", "dust_of_enlightenment")))
                .stacksTo(64)
                .rarity(Rarity.EPIC)));

    // ── Resonance Cores ──────────────────────────────────────────────────────

    public static final DeferredItem<Item> RESONANCE_CORE_LVL1 = ITEMS.register("resonance_core_lvl1",
        () -> new ResonanceCoreItem(1,
            new Item.Properties()
                .setId(ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("solsrelicsystem", "resonance_core_lvl1")))
                .stacksTo(64)
                .rarity(Rarity.UNCOMMON)));

    /**
     * Each level number passed to ResonanceCoreItem here is the same number getResonanceCore
     * switches on to return this entry.
     */
    public static final DeferredItem<Item> RESONANCE_CORE_LVL2 = ITEMS.register("resonance_core_lvl2",
        () -> new ResonanceCoreItem(2,
            new Item.Properties()
                .setId(ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("solsrelicsystem", "resonance_core_lvl2")))
                .stacksTo(64)
                .rarity(Rarity.RARE)));

    public static final DeferredItem<Item> RESONANCE_CORE_LVL3 = ITEMS.register("resonance_core_lvl3",
        () -> new ResonanceCoreItem(3,
            new Item.Properties()
                .setId(ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("solsrelicsystem", "resonance_core_lvl3")))
                .stacksTo(64)
                .rarity(Rarity.EPIC)));

    /**
     * From level 3 up, every Resonance Core shares Rarity.EPIC, so the vanilla name color does not
     * tell the upper levels apart.
     */
    public static final DeferredItem<Item> RESONANCE_CORE_LVL4 = ITEMS.register("resonance_core_lvl4",
        () -> new ResonanceCoreItem(4,
            new Item.Properties()
                .setId(ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("solsrelicsystem", "resonance_core_lvl4")))
                .stacksTo(64)
                .rarity(Rarity.EPIC)));

    public static final DeferredItem<Item> RESONANCE_CORE_LVL5 = ITEMS.register("resonance_core_lvl5",
        () -> new ResonanceCoreItem(5,
            new Item.Properties()
                .setId(ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("solsrelicsystem", "resonance_core_lvl5")))
                .stacksTo(64)
                .rarity(Rarity.EPIC)));

    public static final DeferredItem<Item> RESONANCE_CORE_LVL6 = ITEMS.register("resonance_core_lvl6",
        () -> new ResonanceCoreItem(6,
            new Item.Properties()
                .setId(ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("solsrelicsystem", "resonance_core_lvl6")))
                .stacksTo(64)
                .rarity(Rarity.EPIC)));

    // ── Aster Table ──────────────────────────────────────────────────────────

    public static final DeferredItem<BlockItem> ASTER_TABLE = ITEMS.registerSimpleBlockItem(
        ModBlocks.ASTER_TABLE,
        new Item.Properties()
            .setId(ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("solsrelicsystem", "aster_table")))
            .stacksTo(64)
            .rarity(Rarity.UNCOMMON));

    // ── Helpers ──────────────────────────────────────────────────────────────

    public static Item getAsterCore(int tier) {
        // Any tier other than 1 or 2, including 0 and negative values, resolves to the tier 3
        // core, matching the defaults in AsterCoreItem. Calls to get resolve only after the items
        // have been registered.
        return switch (tier) {
            case 1 -> ASTER_CORE_TIER1.get();
            case 2 -> ASTER_CORE_TIER2.get();
            case 3 -> ASTER_CORE_TIER3.get();
            default -> ASTER_CORE_TIER3.get();
        };
    }

    /**
     * An out-of-range level falls back to level 1, the opposite end from getAsterCore's fallback;
     * for example, getResonanceCore(7) returns the level 1 core.
     */
    public static Item getResonanceCore(int level) {
        return switch (level) {
            case 1 -> RESONANCE_CORE_LVL1.get();
            case 2 -> RESONANCE_CORE_LVL2.get();
            case 3 -> RESONANCE_CORE_LVL3.get();
            case 4 -> RESONANCE_CORE_LVL4.get();
            case 5 -> RESONANCE_CORE_LVL5.get();
            case 6 -> RESONANCE_CORE_LVL6.get();
            default -> RESONANCE_CORE_LVL1.get();
        };
    }
}
