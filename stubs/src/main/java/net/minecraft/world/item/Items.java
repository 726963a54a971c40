// Stand-in for Minecraft's Items (host, not rebuilt): only the empty item, registered as minecraft:air.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Items {
    public static final Item AIR = BuiltInRegistries.ITEM.register(
            Identifier.fromNamespaceAndPath("minecraft", "air"), new Item(new Item.Properties()));

    private Items() {
    }
}
