// Stand-in for Minecraft's ShovelItem (host, not rebuilt): only its type matters to this mod.
package net.minecraft.world.item;

public class ShovelItem extends Item {
    public ShovelItem(Item.Properties properties) {
        super(properties);
    }
}
