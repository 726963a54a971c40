// Stand-in for Minecraft's ShieldItem (host, not rebuilt): only its type matters to this mod.
package net.minecraft.world.item;

public class ShieldItem extends Item {
    public ShieldItem(Item.Properties properties) {
        super(properties);
    }
}
