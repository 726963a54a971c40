package com.velrovel.handler;

import com.velrovel.VelroVelMod;
import com.velrovel.config.RelicConfig;
import com.velrovel.core.MaterialTier;
import com.velrovel.core.RelicData;
import com.velrovel.core.RelicDataManager;
import com.velrovel.core.SetBonusManager;
import com.velrovel.core.StatType;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.hurtingprojectile.AbstractHurtingProjectile;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Universal damage multiplier — boosts ALL non-melee damage by the player's
 * total combined Atk% and Atk Flat stats.
 * 
 * Uses scaling from RelicConfig:
 *   - Flat: flatAtk * flatAtkScaling * flatAtkEfficiency
 *   - Percent: 1 + (atkPct * atkPctScaling / 100 * atkPctEfficiency)
 *   - Material tier multipliers apply on top
 * 
 * Melee damage is skipped.
 */
public class UniversalDamageHandler {

    @SubscribeEvent(priority = EventPriority.NORMAL)
    public void onLivingHurt(LivingIncomingDamageEvent event) {
        if (!RelicConfig.isRelicSystemEnabled()) return;
        if (!RelicConfig.UNIVERSAL_ATK_DAMAGE.get()) return;

        DamageSource source = event.getSource();
        if (source == null) return;

        // Skip melee damage
        if (isMeleeDamage(source)) return;

        // Resolve the owner player
        Player player = resolvePlayerOwner(source);
        if (player == null) return;

        // Sum total ATK flat and ATK percent across all equipment slots
        // Applies tier multiplier AND offhand efficiency
        double totalAtkFlat = 0;
        double totalAtkPct = 0;

        // Stats are read through PhantomSlotHandler, so the effective item for a slot may differ
        // from the one visibly equipped.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = PhantomSlotHandler.getEffectiveItemForStats(player, slot);
            if (stack.isEmpty() || !RelicDataManager.hasRelicData(stack)) continue;
            // Skip items that can't occupy this slot (e.g. chestplate in mainhand)
            if (!RelicAttributeHandler.isValidSlotForItem(stack, slot)) continue;

            RelicData data = RelicDataManager.getRelicData(stack);
            if (data == null) continue;

            // Apply offhand efficiency
            double offhandMult = (slot == EquipmentSlot.OFFHAND)
                    ? RelicConfig.OFFHAND_STAT_EFFICIENCY.get() : 1.0;
            // The material tier and offhand efficiency multiply together. For example, a 1.2 tier
            // in the offhand at 0.5 efficiency counts each stat at 0.6.
            double tierMult = MaterialTier.fromItem(stack).getStatMultiplier() * offhandMult;

            totalAtkFlat += data.getTotalStatValue(StatType.ATK_FLAT) * tierMult;
            totalAtkPct += data.getTotalStatValue(StatType.ATK_PERCENT) * tierMult;
        }

        // Include set bonus ATK% contributions
        if (RelicConfig.areSetBonusesEnabled()) {
            // The set bonus is added after the per-item multipliers, so tier and offhand scaling
            // do not apply to it.
            totalAtkPct += SetBonusManager.getSetStatBonus(player, StatType.ATK_PERCENT);
        }

        // Nothing is changed when neither stat is positive. Negative totals still pass if the
        // other total is positive.
        if (totalAtkFlat <= 0 && totalAtkPct <= 0) return;

        // Apply scaling to both stat types
        totalAtkFlat *= RelicConfig.ATK_FLAT_SCALING.get();
        totalAtkPct *= RelicConfig.getAtkPercentScaling();

        // Apply efficiency and calculate final multiplier
        double flatEfficiency = RelicConfig.UNIVERSAL_ATK_FLAT_EFFICIENCY.get();
        double pctEfficiency = RelicConfig.UNIVERSAL_ATK_PERCENT_EFFICIENCY.get();

        float originalDamage = event.getAmount();
        float bonusDamage = (float) (totalAtkFlat * flatEfficiency);
        float pctMultiplier = 1.0f + (float) ((totalAtkPct / 100.0) * pctEfficiency);

        // The flat bonus is added before the percent multiplier, so it is scaled too. For example,
        // with 10 damage, +4 flat and x1.5 the result is (10+4)*1.5 = 21.
        float newDamage = (originalDamage + bonusDamage) * pctMultiplier;
        // Clamped at 0 because a negative percent total can push the multiplier below zero.
        event.setAmount(Math.max(0, newDamage));

        VelroVelMod.LOGGER.debug(
                "Universal ATK: {} non-melee {} -> {} (flat+{}, pct x{})",
                player.getName().getString(), originalDamage, newDamage, bonusDamage, pctMultiplier);
    }

    /**
     * Any hit where the attacker is itself the direct entity and is a player counts as melee, as
     * does the "player" message id. A pet's "mob" hit is not melee, so its owner's boost applies.
     */
    private boolean isMeleeDamage(DamageSource source) {
        String type = source.getMsgId();
        if ("player".equals(type)) {
            return true;
        }
        return source.getDirectEntity() == source.getEntity()
            && source.getEntity() instanceof Player;
    }

    private Player resolvePlayerOwner(DamageSource source) {
        Entity direct = source.getDirectEntity();
        Entity owner = source.getEntity();

        // When the causing entity is a player it wins outright, before any projectile owner is
        // examined.
        if (owner instanceof Player) {
            return (Player) owner;
        }

        // Arrows and projectiles shot by players
        if (direct instanceof AbstractArrow) {
            Entity shooter = ((AbstractArrow) direct).getOwner();
            if (shooter instanceof Player) return (Player) shooter;
        }
        if (direct instanceof ThrowableProjectile) {
            Entity thrower = ((ThrowableProjectile) direct).getOwner();
            if (thrower instanceof Player) return (Player) thrower;
        }
        if (direct instanceof AbstractHurtingProjectile) {
            Entity shooter = ((AbstractHurtingProjectile) direct).getOwner();
            if (shooter instanceof Player) return (Player) shooter;
        }

        // Tame mobs owned by players (wolves, cats, parrots, etc.)
        if (owner instanceof LivingEntity) {
            // Failures while resolving a tame owner are swallowed, and the damage is then left
            // unboosted.
            try {
                if (owner instanceof TamableAnimal tamable) {
                    LivingEntity tameOwner = tamable.getOwner();
                    return (tameOwner instanceof Player) ? (Player) tameOwner : null;
                }
            } catch (Exception ignored) {}
        }

        return null;
    }
}
