/*
 * Keeps a per-player combat lock that blocks phantom slot use for a configured number of seconds
 * after the player deals or takes damage from an entity. Damage events store an expiry time in
 * milliseconds in COMBAT_UNTIL_MS. Player ticks remove expired entries and resync the client
 * through PhantomSlotHandler.syncToClient. Other code asks getRemainingSeconds, isCombatLocked or
 * denyPhantomInteractionIfCombatLocked. Operators skip the lock when the config allows it, and
 * turning phantom slots off clears a player's entry on their next tick.
 */
package com.velrovel.handler;

import com.velrovel.config.RelicConfig;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public class PhantomCombatLockHandler {

    /**
     * Maps a player UUID to the wall-clock time in milliseconds when the lock ends; a missing
     * entry means the player is not in combat.
     */
    private static final Map<UUID, Long> COMBAT_UNTIL_MS = new ConcurrentHashMap<>();

    @SubscribeEvent
    public void onLivingHurt(LivingIncomingDamageEvent event) {
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        if (!RelicConfig.isPhantomSlotsEnabled()) {
            return;
        }

        int lockSeconds = RelicConfig.PHANTOM_COMBAT_LOCK_SECONDS.get();
        // A lock length of zero or less turns the lock off entirely.
        if (lockSeconds <= 0) {
            return;
        }

        LivingEntity victim = event.getEntity();
        DamageSource source = event.getSource();

        Entity sourceEntity = source.getEntity();
        Entity directEntity = source.getDirectEntity();
        // The causing entity is tried first, then the direct entity, and a projectile's owner or a
        // tamed animal's owner counts as the attacker.
        Player attacker = resolvePlayer(sourceEntity);
        if (attacker == null) {
            attacker = resolvePlayer(directEntity);
        }

        // PvP/PvE: if an entity hits a player, that player enters combat.
        if (victim instanceof ServerPlayer serverVictim) {
            Entity attackerEntity = sourceEntity != null ? sourceEntity : directEntity;
            // Damage with no source entity, such as falling, leaves both null, so the victim is
            // not locked.
            if (attackerEntity instanceof LivingEntity || attacker != null) {
                markCombat(serverVictim, lockSeconds);
            }
        }

        // If a player hits any other entity, that player enters combat.
        if (attacker instanceof ServerPlayer serverAttacker && victim != attacker) {
            // The victim != attacker check keeps a player who hurts themself from being locked a
            // second time as the attacker.
            markCombat(serverAttacker, lockSeconds);
        }
    }

    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!RelicConfig.isPhantomSlotsEnabled()) {
            // Removing the entry on every tick while the feature is off leaves no old lock waiting
            // when it is turned back on.
            clearCombatState(player.getUUID());
            return;
        }

        Long until = COMBAT_UNTIL_MS.get(player.getUUID());
        if (until == null) {
            return;
        }

        // Once the expiry time passes, the entry is dropped and a sync tells the client that the
        // lock has ended.
        if (until <= System.currentTimeMillis()) {
            clearCombatState(player.getUUID());
            PhantomSlotHandler.syncToClient(player);
        }
    }

    public static boolean denyPhantomInteractionIfCombatLocked(ServerPlayer player) {
        if (!RelicConfig.isPhantomSlotsEnabled()) {
            return false;
        }
        if (canBypass(player)) {
            return false;
        }
        return getRemainingSeconds(player) > 0L;
    }

    private static void markCombat(ServerPlayer player, int lockSeconds) {
        if (canBypass(player)) {
            return;
        }

        long now = System.currentTimeMillis();
        // The 1000L constant makes the product a long. For example, a 10 s lock at now = 1000
        // expires at 11000.
        long expiresAt = now + lockSeconds * 1000L;
        // merge with Math::max never shortens a lock. A player locked until 11000 who is hit again
        // with expiry 6000 stays locked until 11000.
        COMBAT_UNTIL_MS.merge(player.getUUID(), expiresAt, Math::max);
        // Every hit that marks combat sends a sync packet to the client.
        PhantomSlotHandler.syncToClient(player);
    }

    public static long getRemainingSeconds(ServerPlayer player) {
        if (!RelicConfig.isPhantomSlotsEnabled()) {
            return 0L;
        }
        if (canBypass(player)) {
            return 0L;
        }

        Long until = COMBAT_UNTIL_MS.get(player.getUUID());
        if (until == null) {
            return 0L;
        }

        long now = System.currentTimeMillis();
        long remainingMs = until - now;
        if (remainingMs <= 0L) {
            // Reading an expired entry also removes it, so a query can clear state before the tick
            // handler does.
            clearCombatState(player.getUUID());
            return 0L;
        }

        // This rounds up to whole seconds: 1 ms left gives 1, and 1001 ms gives 2, so any time
        // left counts as locked.
        return (remainingMs + 999L) / 1000L;
    }

    public static boolean isCombatLocked(ServerPlayer player) {
        return getRemainingSeconds(player) > 0L;
    }

    private static boolean canBypass(ServerPlayer player) {
        // The bypass needs both the config flag and the player being on the server's operator
        // list.
        return RelicConfig.PHANTOM_COMBAT_OP_BYPASS.get()
                && player.level().getServer().getPlayerList().isOp(player.nameAndId());
    }

    private static void clearCombatState(UUID uuid) {
        COMBAT_UNTIL_MS.remove(uuid);
    }

    /**
     * Returns the player behind an entity: the player itself, a projectile's owner or a tamed
     * animal's owner, otherwise null.
     */
    private static Player resolvePlayer(Entity entity) {
        if (entity == null) {
            return null;
        }

        if (entity instanceof Player player) {
            return player;
        }

        if (entity instanceof Projectile projectile && projectile.getOwner() instanceof Player owner) {
            return owner;
        }

        if (entity instanceof TamableAnimal tameable && tameable.getOwner() instanceof Player tameOwner) {
            return tameOwner;
        }

        return null;
    }
}
