// Stand-in for Minecraft's AxeItem (host, not rebuilt): only its type matters to this mod.
package net.minecraft.world.item;

public class AxeItem extends Item {
    public AxeItem(Item.Properties properties) {
        super(properties);
    }
}
