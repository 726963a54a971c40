// Stand-in for Minecraft's ThrowableProjectile (host, not rebuilt): only what this mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A thrown projectile (snowball, potion...). */
public class ThrowableProjectile extends Projectile {
    public ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, Level level) {
        super(type, level);
    }
}
