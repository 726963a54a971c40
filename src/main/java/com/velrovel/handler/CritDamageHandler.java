/*
 * Replaces vanilla critical hits with crits rolled by CritSystem on damage that players deal. At
 * highest priority, onCriticalHit cancels the vanilla jump-crit when the config asks for it.
 * Later, at low priority, onLivingHurt rolls a crit for the attacking player, scales the incoming
 * amount and stores the numbers in recentCrits. That map holds only the latest crit for each
 * player, and a player's entry is removed on logout.
 */
package com.velrovel.handler;

import com.velrovel.VelroVelMod;
import com.velrovel.config.RelicConfig;
import com.velrovel.core.CritSystem;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.CriticalHitEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class CritDamageHandler {

    /**
     * Holds one entry per player UUID, and each new crit overwrites the previous one. It is public
     * and concurrent so that other code can read a player's last crit numbers.
     */
    public static final Map<UUID, CritInfo> recentCrits = new ConcurrentHashMap<>();

    public static class CritInfo {
        public final double multiplier;
        public final double critRate;
        public final double critDamage;
        public final float originalDamage;
        public final float finalDamage;

        public CritInfo(double multiplier, double critRate, double critDamage, float originalDamage, float finalDamage) {
            this.multiplier = multiplier;
            this.critRate = critRate;
            this.critDamage = critDamage;
            this.originalDamage = originalDamage;
            this.finalDamage = finalDamage;
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onCriticalHit(CriticalHitEvent event) {
        if (!RelicConfig.isRelicSystemEnabled() || !RelicConfig.isCritSystemEnabled()) {
            return;
        }

        // Vanilla crit is only suppressed when the config says so.
        if (!RelicConfig.DISABLE_VANILLA_CRIT.get()) {
            return;
        }

        // Setting the multiplier to 1.0 and clearing the flag makes a jump attack deal base
        // damage, so the only crit multiplier applied is the one from onLivingHurt.
        event.setDamageMultiplier(1.0f);
        event.setCriticalHit(false);
    }

    /**
     * LOW priority lets higher-priority listeners change the amount first, so the crit multiplies
     * the amount as they left it.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public void onLivingHurt(LivingIncomingDamageEvent event) {
        if (!RelicConfig.isRelicSystemEnabled() || !RelicConfig.isCritSystemEnabled()) {
            return;
        }

        // getEntity is the entity responsible for the damage, so a player's projectile hits are
        // rolled too.
        if (!(event.getSource().getEntity() instanceof Player player)) {
            return;
        }

        CritSystem.CritResult result = CritSystem.rollCrit(player);

        if (result.isCrit) {
            float originalDamage = event.getAmount();
            // For example, 8.0 damage with a multiplier of 1.5 becomes 12.0, with the double
            // product narrowed back to float.
            float critDamage = (float)(originalDamage * result.damageMultiplier);
            event.setAmount(critDamage);

            recentCrits.put(player.getUUID(), new CritInfo(
                    result.damageMultiplier,
                    result.critRate,
                    result.critDamage,
                    originalDamage,
                    critDamage
            ));

            VelroVelMod.LOGGER.debug("CRIT! Player {} dealt {}x damage ({} -> {})",
                    player.getName().getString(), result.damageMultiplier, originalDamage, critDamage);
        }
    }

    @SubscribeEvent
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        recentCrits.remove(event.getEntity().getUUID());
    }
}
