// Stand-in for Minecraft's HoeItem (host, not rebuilt): only its type matters to this mod.
package net.minecraft.world.item;

public class HoeItem extends Item {
    public HoeItem(Item.Properties properties) {
        super(properties);
    }
}
