/*
 * Checks what the mod leaves behind once it has booted: the registry entries it adds, its common
 * config file, its network payloads and two command trees, the JSON configs, the rewrite of the
 * legacy toml that TestHost puts in place, and then the fixed rarities, creative-tab contents and
 * attribute defaults seen on a player. Each test starts with TestHost.player, and touching
 * TestHost runs its static boot on first use. So every registration has already happened by the
 * time the assertions read the registries.
 */
package com.velrovel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.itemrarity.rarity.ItemRarityTier;
import com.itemrarity.rarity.RarityManager;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.velrovel.attribute.ModAttributes;
import com.velrovel.block.AsterTableBlock;
import com.velrovel.block.ModBlocks;
import com.velrovel.config.RelicConfig;
import com.velrovel.item.AsterCoreItem;
import com.velrovel.item.DustOfEnlightenmentItem;
import com.velrovel.item.ModItems;
import com.velrovel.item.ResonanceCoreItem;
import com.velrovel.menu.ModMenuTypes;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.fml.StandInLoader;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import org.junit.jupiter.api.Test;

/** J1: what the loader's start leaves behind. */
class StartTest {
    /**
     * Every registry lookup in these tests uses the mod's own namespace, so they all build their
     * ids here.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("solsrelicsystem", path);
    }

    @Test
    void registersContentPayloadsAndCommands() {
        TestHost.player(false);
        // Maps each expected item path to the class it must have: 3 Aster cores, 1 dust, 6
        // resonance cores and the table's BlockItem, 11 entries in all.
        Map<String, Class<?>> items = new TreeMap<>();
        for (int t = 1; t <= 3; t++) items.put("aster_core_tier" + t, AsterCoreItem.class);
        items.put("dust_of_enlightenment", DustOfEnlightenmentItem.class);
        for (int l = 1; l <= 6; l++) items.put("resonance_core_lvl" + l, ResonanceCoreItem.class);
        items.put("aster_table", BlockItem.class);
        // assertInstanceOf also fails when the lookup yields null, so a missing registration shows
        // up here with its path as the message.
        items.forEach((path, type) -> assertInstanceOf(type, BuiltInRegistries.ITEM.getValue(id(path)), path));
        // The size check proves that the mod registers no item beyond the 11 in the map.
        assertEquals(items.size(), ModItems.ITEMS.getEntries().size());

        // The holder's block must be the very instance the registry holds and the one that the
        // table's BlockItem places.
        AsterTableBlock block = ModBlocks.ASTER_TABLE.get();
        assertSame(block, BuiltInRegistries.BLOCK.getValue(id("aster_table")));
        assertSame(block, ((BlockItem) ModItems.ASTER_TABLE.get()).getBlock());
        assertSame(ModMenuTypes.ASTER_TABLE.get(), BuiltInRegistries.MENU.getValue(id("aster_table")));
        assertSame(ModAttributes.CRIT_RATE.get(), BuiltInRegistries.ATTRIBUTE.getValue(id("crit_rate")));
        assertSame(ModAttributes.CRIT_DAMAGE.get(), BuiltInRegistries.ATTRIBUTE.getValue(id("crit_damage")));
        // For the attachment type only its presence is checked.
        assertNotNull(BuiltInRegistries.registry(NeoForgeRegistries.ATTACHMENT_TYPES).getValue(id("phantom_slots")));
        // The spec must be registered under exactly this file name, because
        // createsJsonConfigsAndMigratesLegacyToml reads that file.
        assertTrue(StandInLoader.container().getConfigs().stream().anyMatch(c -> c.spec() == RelicConfig.COMMON_SPEC
                && c.fileName().equals("solsrelicsystem-common.toml")));

        Map<Identifier, PayloadRegistrar.Registration<?>> payloads = PayloadRegistrar.all();
        // The first count only takes ids in the mod's namespace (17 of them). The count of 8
        // client-to-server payloads is taken over every registration, whatever its namespace.
        assertEquals(17, payloads.keySet().stream().filter(k -> k.getNamespace().equals("solsrelicsystem")).count());
        assertEquals(8, payloads.values().stream().filter(PayloadRegistrar.Registration::toServer).count());

        // The comparison is between ordered lists, so both roots must offer these subcommands in
        // exactly this order.
        List<String> subs = List.of("info", "stats", "recycle", "setlevel", "resetrelic", "reload", "help");
        for (String root : List.of("velrovel", "srs")) {
            // Finds the root literal by its name; if a root is missing, orElseThrow fails the
            // test.
            ArgumentBuilder<CommandSourceStack, ?> node = StandInLoader.dispatcher().getRoots().stream()
                    .filter(r -> r instanceof LiteralArgumentBuilder<?> l && l.getLiteral().equals(root))
                    .findFirst().orElseThrow();
            assertEquals(subs, node.getArguments().stream()
                    .map(a -> ((LiteralArgumentBuilder<?>) a).getLiteral()).toList(), root);
        }
    }

    @Test
    void createsJsonConfigsAndMigratesLegacyToml() throws Exception {
        TestHost.player(false);
        // The JSON configs are written to a subfolder of the temporary config directory, named
        // after the mod.
        Path dir = TestHost.CONFIG_DIR.resolve("solsrelicsystem");
        for (String f : List.of("set_bonuses", "aster_core_mobs", "dust_of_enlightenment_mobs", "relic_blacklist", "relic_whitelist")) {
            // readString throws if the file is missing, and a file that does not parse as a JSON
            // object fails with its name as the message.
            assertTrue(JsonParser.parseString(Files.readString(dir.resolve(f + ".json"))).isJsonObject(), f);
        }
        assertTrue(Files.exists(dir.resolve("instructions.txt")));

        // Compared with TestHost.LEGACY_TOML, tier2DropChance goes from 5.0 to 3.0, dropChance
        // from 0.4 to 3.0 and atkPercentScaling from 0.5 to 0.70, while tier1 (1.0) and tier3
        // (7.5) keep the same text.
        String toml = Files.readString(TestHost.CONFIG_DIR.resolve("solsrelicsystem-common.toml"));
        for (String line : List.of("tier1DropChance = 1.0", "tier2DropChance = 3.0", "tier3DropChance = 7.5",
                "dropChance = 3.0", "atkPercentScaling = 0.70")) {
            // Each whole line must match, so spacing and number formatting such as "0.70" count.
            assertTrue(toml.lines().anyMatch(line::equals), line + " in\n" + toml);
        }
        for (String marker : List.of("dust_chest_dropchance_3_0", "aster_t1_dropchance_2_5",
                "aster_dropchances_1_3_8", "atkpercent_scaling_0_7")) {
            String full = "# srs_migration_" + marker + "_applied";
            // A count of exactly 1 fails when a marker is missing and also when it is written
            // twice.
            assertEquals(1, toml.lines().filter(full::equals).count(), full);
        }
    }

    @Test
    void fixedRaritiesCreativeTabsAndPlayerAttributes() {
        ServerPlayer player = TestHost.player(false);
        // Indexed by level minus one: the level-1 resonance core must show UNCOMMON and the
        // level-6 core SUPREME.
        ItemRarityTier[] targets = {ItemRarityTier.UNCOMMON, ItemRarityTier.RARE, ItemRarityTier.EPIC,
                ItemRarityTier.LEGENDARY, ItemRarityTier.MYTHICAL, ItemRarityTier.SUPREME};
        for (int l = 1; l <= 6; l++) {
            ItemStack core = new ItemStack(ModItems.getResonanceCore(l));
            // The rarity is assigned first; only after that does the display lookup read it.
            RarityManager.assignRarityIfNeeded(core);
            assertEquals(targets[l - 1], RarityManager.getRarityForDisplay(core), "resonance core " + l);
        }
        // An Aster core is expected to carry no display rarity at all.
        assertNull(RarityManager.getRarityForDisplay(new ItemStack(ModItems.ASTER_CORE_TIER1.get())));

        List<Item> ingredients = List.of(ModItems.ASTER_CORE_TIER1.get(), ModItems.ASTER_CORE_TIER2.get(),
                ModItems.ASTER_CORE_TIER3.get(), ModItems.DUST_OF_ENLIGHTENMENT.get(), ModItems.getResonanceCore(1),
                ModItems.getResonanceCore(2), ModItems.getResonanceCore(3), ModItems.getResonanceCore(4),
                ModItems.getResonanceCore(5), ModItems.getResonanceCore(6));
        // List equality also checks the order in which the mod adds items to the tab.
        assertEquals(ingredients, tab(new BuildCreativeModeTabContentsEvent(CreativeModeTabs.INGREDIENTS)));
        assertEquals(List.of(ModItems.ASTER_TABLE.get()),
                tab(new BuildCreativeModeTabContentsEvent(CreativeModeTabs.FUNCTIONAL_BLOCKS)));

        // A freshly joined player reads 0.0 for both crit attributes.
        assertEquals(0.0, player.getAttribute(ModAttributes.CRIT_RATE).getValue());
        assertEquals(0.0, player.getAttribute(ModAttributes.CRIT_DAMAGE).getValue());
    }

    /**
     * Posts the event on the mod bus and turns whatever the listeners accepted into items, in the
     * order they were accepted.
     */
    private static List<Item> tab(BuildCreativeModeTabContentsEvent event) {
        return StandInLoader.modBus().post(event).getAccepted().stream().map(ItemLike::asItem).toList();
    }
}
