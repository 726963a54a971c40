// Stand-in for Minecraft's BowItem (host, not rebuilt): only its type matters to this mod.
package net.minecraft.world.item;

public class BowItem extends ProjectileWeaponItem {
    public BowItem(Item.Properties properties) {
        super(properties);
    }
}
