// Stand-in for Minecraft's MaceItem (host, not rebuilt): only its type matters to this mod.
package net.minecraft.world.item;

public class MaceItem extends Item {
    public MaceItem(Item.Properties properties) {
        super(properties);
    }
}
