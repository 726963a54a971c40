// Stand-in for Minecraft's CrossbowItem (host, not rebuilt): only its type matters to this mod.
package net.minecraft.world.item;

public class CrossbowItem extends ProjectileWeaponItem {
    public CrossbowItem(Item.Properties properties) {
        super(properties);
    }
}
