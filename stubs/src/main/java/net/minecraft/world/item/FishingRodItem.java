// Stand-in for Minecraft's FishingRodItem (host, not rebuilt): only its type matters to this mod.
package net.minecraft.world.item;

public class FishingRodItem extends Item {
    public FishingRodItem(Item.Properties properties) {
        super(properties);
    }
}
