/*
 * Builds a temporary config folder that holds a legacy common toml, points the loader at it
 * through a system property and boots once in the static initializer. Any test that touches this
 * class therefore sees a booted mod. After that, items with vanilla names are registered into the
 * item registry the first time they are asked for. newServer and join then build an integrated
 * server and a joined player: each call gives a fresh server, and the process's client view
 * follows whichever player joined last.
 */
package com.velrovel;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.neoforged.fml.StandInLoader;

/**
 * Boots the mod once through the stand-in loader (with a temporary config folder that holds a
 * legacy common toml), and builds worlds, players and vanilla-like items for the tests.
 */
public final class TestHost {
    /**
     * This is the temporary folder made in the static block; tests read the generated config files
     * from it.
     */
    public static final Path CONFIG_DIR;
    /**
     * Holds the legacy values that StartTest expects to find rewritten. The trailing empty string
     * makes the joined text end with a newline.
     */
    public static final String LEGACY_TOML = String.join("\n",
        "[asterCores]", "tier1DropChance = 1.0", "tier2DropChance = 5.0", "tier3DropChance = 7.5",
        "[dustOfEnlightenment]", "dropChance = 0.4",
        "[stats]", "atkPercentScaling = 0.5", "");

    static {
        try {
            // Each JVM gets a new directory, so config files from an earlier run are never read
            // back.
            CONFIG_DIR = Files.createTempDirectory("srs-config");
            Files.writeString(CONFIG_DIR.resolve("solsrelicsystem-common.toml"), LEGACY_TOML);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The property is set before boot so that the boot sees the temporary folder.
        System.setProperty("fml.configDir", CONFIG_DIR.toString());
        StandInLoader.boot();
    }

    /**
     * Java runs static initializers in source order, so these items are made after the boot above
     * has finished.
     */
    public static final Item IRON_SWORD = item("iron_sword", p -> new Item(p.durability(250)));
    public static final Item DIAMOND_SWORD = item("diamond_sword", p -> new Item(p.durability(1561)));
    public static final Item IRON_HELMET = armor("iron_helmet", EquipmentSlot.HEAD);
    public static final Item IRON_CHESTPLATE = armor("iron_chestplate", EquipmentSlot.CHEST);
    public static final Item IRON_LEGGINGS = armor("iron_leggings", EquipmentSlot.LEGS);
    public static final Item IRON_BOOTS = armor("iron_boots", EquipmentSlot.FEET);
    public static final Item STICK = item("stick", Item::new);

    private TestHost() {
    }

    /** The item registered as minecraft:path, made on first request. */
    public static synchronized Item item(String path, Function<Item.Properties, Item> factory) {
        // Because the method is synchronized, the lookup and the registration are one step, and
        // two callers cannot both register the same id. If the lookup already yields an item, that
        // item is returned.
        Identifier id = Identifier.fromNamespaceAndPath("minecraft", path);
        Item existing = BuiltInRegistries.ITEM.getValue(id);
        if (existing != null) {
            return existing;
        }
        // The properties carry the item's own resource key before the factory builds the item.
        return BuiltInRegistries.ITEM.register(id, factory.apply(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id))));
    }

    private static Item armor(String path, EquipmentSlot slot) {
        // The four iron armour pieces all have durability 240 and differ only in their equippable
        // slot.
        return item(path, p -> new Item(p.durability(240).equippable(slot)));
    }

    /** A new integrated server (the current one from now on) with no client player yet. */
    public static MinecraftServer newServer() {
        Minecraft mc = Minecraft.getInstance();
        // The screen and the local player are cleared so that nothing from the previous server's
        // client lingers until join sets a new player.
        mc.setScreen(null);
        mc.player = null;
        return new MinecraftServer();
    }

    /** A player joins the server, and this process's client is that player's client. */
    public static ServerPlayer join(MinecraftServer server, String name, boolean op) {
        // Each join draws a random UUID, so players from different tests never share an id.
        UUID id = UUID.randomUUID();
        ServerPlayer player = new ServerPlayer(server.overworld(), id, name);
        server.getPlayerList().add(player);
        if (op) {
            // Ops are added by name and id; source() reads that same list back.
            server.getPlayerList().op(player.nameAndId());
        }
        Minecraft mc = Minecraft.getInstance();
        // A new client level and a LocalPlayer with the same id and name let client-side code act
        // as the player who just joined.
        mc.level = new ClientLevel();
        mc.player = new LocalPlayer(mc.level, id, name);
        return player;
    }

    /** A fresh server with one player on it. */
    public static ServerPlayer player(boolean op) {
        // The player is always named Steve, and each call starts a new server.
        return join(newServer(), "Steve", op);
    }

    public static CommandSourceStack source(ServerPlayer player) {
        // The permission level is 2 for an op and 0 otherwise, read from the op list at the moment
        // of the call.
        boolean op = player.level().getServer().getPlayerList().isOp(player.nameAndId());
        return new CommandSourceStack(player, op ? 2 : 0);
    }
}
