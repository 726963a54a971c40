/*
 * Gives relic items a chance to ignore durability loss and to survive breaking, on the server
 * only. Each post-tick compares each hand's damage with the value remembered for that stack and
 * rolls the prevention chance once for every point gained since, undoing each success; when an
 * item is destroyed in a hand, one roll can restore it with a single point of durability left. The
 * chance comes from the relic's durability stat scaled by material tier and, in the offhand, by
 * the configured offhand efficiency.
 */
package com.velrovel.handler;

import com.velrovel.config.RelicConfig;
import com.velrovel.core.MaterialTier;
import com.velrovel.core.RelicData;
import com.velrovel.core.RelicDataManager;
import com.velrovel.core.StatType;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerDestroyItemEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public class RelicDurabilityHandler {

    // Weak keys: entries are auto-removed when the ItemStack is GC'd.
    private final Map<ItemStack, Integer> previousDamage =
            Collections.synchronizedMap(new WeakHashMap<>());

    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        if (player.level().isClientSide()) return;
        processStack(player.getMainHandItem(), false);
        processStack(player.getOffhandItem(), true);
    }

    @SubscribeEvent
    public void onItemDestroyed(PlayerDestroyItemEvent event) {
        Player player = event.getEntity();
        InteractionHand hand = event.getHand();
        ItemStack original = event.getOriginal();
        if (player.level().isClientSide() || hand == null || original.isEmpty()) return;

        double prevention = getPreventionChance(original, hand == InteractionHand.OFF_HAND);
        if (prevention <= 0) return;
        if (ThreadLocalRandom.current().nextDouble() >= prevention) return;

        ItemStack restored = original.copy();
        restored.setCount(1);
        // Damage is set to max minus one, leaving one point of durability, and setCount(1)
        // restores a single item.
        restored.setDamageValue(Math.max(0, restored.getMaxDamage() - 1));
        player.setItemInHand(hand, restored);
        // Recording the restored damage gives processStack a baseline, so damage taken after the
        // restore is rolled on the next tick instead of just recorded.
        previousDamage.put(restored, restored.getDamageValue());
    }

    private void processStack(ItemStack stack, boolean isOffhand) {
        if (stack.isEmpty() || RelicDataManager.isToolCompatibilityBlacklisted(stack)) return;
        if (!stack.isDamageableItem()) return;

        int currentDamage = stack.getDamageValue();
        Integer oldDamage = previousDamage.put(stack, currentDamage);
        // The first sighting of a stack only records its damage; an unchanged or lower value, such
        // as after repair, triggers no rolls.
        if (oldDamage == null || currentDamage <= oldDamage) return;

        double preventionChance = getPreventionChance(stack, isOffhand);
        if (preventionChance <= 0) return;

        int restored = 0;
        // Each new damage point is rolled separately: with old damage 10, current 13 and chance
        // 0.2, three rolls run, and one success sets damage to 12.
        for (int i = oldDamage; i < currentDamage; i++) {
            if (ThreadLocalRandom.current().nextDouble() < preventionChance) {
                restored++;
            }
        }
        if (restored > 0) {
            stack.setDamageValue(Math.max(0, currentDamage - restored));
        }
        // The stored value is the damage after restoration, so restored points are not counted
        // again next tick.
        previousDamage.put(stack, stack.getDamageValue());
    }

    private double getPreventionChance(ItemStack stack, boolean isOffhand) {
        if (RelicDataManager.isToolCompatibilityBlacklisted(stack)) return 0.0;
        RelicData data = RelicDataManager.getRelicData(stack);
        if (data == null) return 0.0;
        double bonusPercent = data.getTotalStatValue(StatType.DURABILITY_PERCENT)
                * MaterialTier.fromItem(stack).getStatMultiplier();
        if (isOffhand) bonusPercent *= RelicConfig.OFFHAND_STAT_EFFICIENCY.get();
        // Diminishing curve: a 50% bonus gives 50 / 150 ≈ 0.33 and a 100% bonus gives 0.5, so the
        // chance stays below 1.
        return bonusPercent > 0.0 ? bonusPercent / (100.0 + bonusPercent) : 0.0;
    }
}
