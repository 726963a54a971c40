// Stand-in for Minecraft's ProjectileWeaponItem (host, not rebuilt): only its type matters to this mod.
package net.minecraft.world.item;

public abstract class ProjectileWeaponItem extends Item {
    protected ProjectileWeaponItem(Item.Properties properties) {
        super(properties);
    }
}
