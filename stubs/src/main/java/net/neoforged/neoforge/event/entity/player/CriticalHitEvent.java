// Stand-in for NeoForge's CriticalHitEvent (host, not rebuilt): only what this mod calls.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;

/** A player's attack: whether it is a critical hit and with which damage multiplier. */
public class CriticalHitEvent extends PlayerEvent {
    private float damageMultiplier;
    private boolean criticalHit;

    public CriticalHitEvent(Player player, float damageMultiplier, boolean criticalHit) {
        super(player);
        this.damageMultiplier = damageMultiplier;
        this.criticalHit = criticalHit;
    }

    public float getDamageMultiplier() {
        return damageMultiplier;
    }

    public void setDamageMultiplier(float damageMultiplier) {
        this.damageMultiplier = damageMultiplier;
    }

    public boolean isCriticalHit() {
        return criticalHit;
    }

    public void setCriticalHit(boolean criticalHit) {
        this.criticalHit = criticalHit;
    }
}
