/*
 * Keeps a player's attributes in step with the relic data on their equipped items. Equipment
 * changes, login, respawn and triggerFullRecalc remove this class's modifiers by fixed identifiers
 * and add transient modifiers computed from each valid slot's effective item. Set bonuses are
 * applied after that, then the speed totals are scaled down to the configured caps, and current
 * health is clamped last. Items that still lack relic data are queued on the server and given data
 * a few at a time on player ticks, after which the owning player's modifiers are rebuilt. A static
 * instance pointer, a bounded static queue and static per-slot identifier maps make up the shared
 * state.
 */
package com.velrovel.handler;

import com.itemrarity.rarity.RarityManager;
import com.velrovel.VelroVelMod;
import com.velrovel.attribute.ModAttributes;
import com.velrovel.config.RelicConfig;
import com.velrovel.core.MaterialTier;
import com.velrovel.core.RelicData;
import com.velrovel.core.RelicDataManager;
import com.velrovel.core.SetBonusManager;
import com.velrovel.core.StatType;
import com.velrovel.item.SpecialRelicItem;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Handles applying and removing relic stat modifiers to players when they equip relic gear.
 * This modifies player attributes in real-time to provide ATK/DEF/HP bonuses.
 * Also handles applying set bonuses to player stats.
 */
public class RelicAttributeHandler {
    
    /**
     * Reapplies relic + set modifiers for the player immediately, if the handler
     * instance has been created.
     */
    public static void triggerFullRecalc(Player player) {
        // Nothing happens until a handler has been constructed, because the rebuild is an instance
        // method reached only through INSTANCE.
        if (INSTANCE != null) {
            INSTANCE.reapplyAllModifiers(player);
        }
    }
    
    /**
     * Points at the most recently constructed handler, so static callers can reach the instance
     * rebuild logic.
     */
    private static RelicAttributeHandler INSTANCE;

    public RelicAttributeHandler() {
        // Each new instance replaces the pointer, so triggerFullRecalc always uses the latest one.
        INSTANCE = this;
    }

    // Queued relic assignments are processed a few per tick.
    private static final Queue<PendingAssignment> PENDING_ASSIGNMENTS = new ArrayDeque<>();
    /**
     * When the queue is full, queueRelicAssignment drops the oldest entry before adding, so the
     * queue never holds more than this many.
     */
    private static final int MAX_PENDING_ASSIGNMENTS = 512;
    /**
     * The queue is shared by all players and each server-side player tick drains up to this many
     * entries, so with three players online up to six entries can be handled per server tick.
     */
    private static final int ASSIGNMENTS_PER_TICK = 2;

    
    // Modifier identifiers per equipment slot, one map per stat.
    private static final Map<EquipmentSlot, Identifier> RELIC_ATK_IDS = new HashMap<>();
    private static final Map<EquipmentSlot, Identifier> RELIC_DEF_IDS = new HashMap<>();
    private static final Map<EquipmentSlot, Identifier> RELIC_HP_IDS = new HashMap<>();
    // Combat/utility modifier maps.
    private static final Map<EquipmentSlot, Identifier> RELIC_ATKSPD_IDS = new HashMap<>();
    private static final Map<EquipmentSlot, Identifier> RELIC_MOVESPD_IDS = new HashMap<>();
    private static final Map<EquipmentSlot, Identifier> RELIC_LUCK_IDS = new HashMap<>();
    private static final Map<EquipmentSlot, Identifier> RELIC_CRIT_RATE_IDS = new HashMap<>();
    private static final Map<EquipmentSlot, Identifier> RELIC_CRIT_DAMAGE_IDS = new HashMap<>();
    private static final Map<EquipmentSlot, Identifier> RELIC_ATK_PCT_IDS = new HashMap<>();
    private static final Map<EquipmentSlot, Identifier> RELIC_DEF_PCT_IDS = new HashMap<>();
    private static final Map<EquipmentSlot, Identifier> RELIC_HP_PCT_IDS = new HashMap<>();
    
    // Modifier identifiers for set bonuses.
    private static final Identifier SET_ATK_PCT_ID = id("set_atkpct");
    private static final Identifier SET_DEF_PCT_ID = id("set_defpct");
    private static final Identifier SET_HP_PCT_ID = id("set_hppct");
    private static final Identifier SET_MOVESPD_ID = id("set_movespd");
    private static final Identifier SET_LUCK_ID = id("set_luck");
    private static final Identifier SET_CRIT_RATE_ID = id("set_crit_rate");
    private static final Identifier SET_CRIT_DAMAGE_ID = id("set_crit_damage");
    
    static {
        // Initialize the modifier maps for each slot.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            // Each stat and slot pair gets its own identifier, for example "atk_" plus the slot
            // name. Modifiers from different slots can then sit on one attribute together and be
            // removed one at a time.
            String slotName = slot.getName();
            RELIC_ATK_IDS.put(slot, id("atk_" + slotName));
            RELIC_DEF_IDS.put(slot, id("def_" + slotName));
            RELIC_HP_IDS.put(slot, id("hp_" + slotName));
            RELIC_ATKSPD_IDS.put(slot, id("atkspd_" + slotName));
            RELIC_MOVESPD_IDS.put(slot, id("movespd_" + slotName));
            RELIC_LUCK_IDS.put(slot, id("luck_" + slotName));
            RELIC_CRIT_RATE_IDS.put(slot, id("crit_rate_" + slotName));
            RELIC_CRIT_DAMAGE_IDS.put(slot, id("crit_damage_" + slotName));
            RELIC_ATK_PCT_IDS.put(slot, id("atkpct_" + slotName));
            RELIC_DEF_PCT_IDS.put(slot, id("defpct_" + slotName));
            RELIC_HP_PCT_IDS.put(slot, id("hppct_" + slotName));
        }
    }
    
    // When equipment slots change, apply or remove relic modifiers.
    @SubscribeEvent
    public void onEquipmentChange(LivingEquipmentChangeEvent event) {
        // When the relic system is disabled, this returns before removal, so modifiers already
        // present are left as they are.
        if (!RelicConfig.isRelicSystemEnabled()) return;
        if (!(event.getEntity() instanceof Player player)) return;
        
        EquipmentSlot slot = event.getSlot();
        
        // Remove any old relic modifiers for this slot.
        removeRelicModifiers(player, slot);
        
        // Only the server queues data assignment; the client still applies modifiers below from
        // whatever data the stack already carries.
        if (!player.level().isClientSide() && !event.getTo().isEmpty()) {
            queueRelicAssignment(player, event.getTo());
        }

        // Use PhantomSlotHandler to get effective item for stats calculation.
        ItemStack effectiveItem = PhantomSlotHandler.getEffectiveItemForStats(player, slot);
        // The effective item is queued as well. queueRelicAssignment rejects stacks that already
        // have data or are ineligible, so extra calls for the same stack are usually refused.
        if (!effectiveItem.isEmpty()) {
            if (!player.level().isClientSide()) {
                queueRelicAssignment(player, effectiveItem);
            }
            // Modifiers are applied only when the item fits the slot, so an armor relic held in a
            // hand adds nothing.
            if (isValidSlotForItem(effectiveItem, slot)) {
                applyRelicModifiers(player, effectiveItem, slot);
            }
        } else if (!event.getTo().isEmpty()) {
            // Fallback to regular equipment slot.
            ItemStack newItem = event.getTo();
            if (isValidSlotForItem(newItem, slot)) {
                applyRelicModifiers(player, newItem, slot);
            }
        }

        // The other slots' speed modifiers may still be scaled down by an earlier cap; they are
        // applied again at full value, so the cap below measures the real total.
        for (EquipmentSlot other : EquipmentSlot.values()) {
            ItemStack otherItem = PhantomSlotHandler.getEffectiveItemForStats(player, other);
            // The changed slot is skipped because it was handled just above.
            if (other != slot && !otherItem.isEmpty() && isValidSlotForItem(otherItem, other)) {
                applyRelicModifiers(player, otherItem, other);
            }
        }

        // Set bonuses are rebuilt only after every slot's modifiers are in place. recalcSetBonuses
        // removes its own identifiers first, so calling it again never stacks bonuses.
        recalcSetBonuses(player);
        enforceSpeedCaps(player);   // Must run after all speed modifiers are applied
        clampHealth(player);        // Prevent current HP from exceeding removed HP bonus
    }

    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        // Client ticks never touch the queue, so relic data is assigned only on the server.
        if (!(event.getEntity() instanceof Player player) || player.level().isClientSide()) return;
        // An entry is handled on whichever player's tick polls it, because each entry carries its
        // own player.
        for (int processed = 0; processed < ASSIGNMENTS_PER_TICK; processed++) {
            PendingAssignment pending;
            // Polling locks the same queue monitor as queueRelicAssignment, so adding and removing
            // never interleave.
            synchronized (PENDING_ASSIGNMENTS) { pending = PENDING_ASSIGNMENTS.poll(); }
            // An empty queue ends the loop early for this tick.
            if (pending == null) return;
            // Stale entries are skipped, but they still count toward this tick's limit because the
            // loop counter advances.
            if (pending.player == null || pending.player.level().isClientSide() || pending.stack.isEmpty()) continue;
            // When cleanup reports that it changed the stack, that player's modifiers are rebuilt
            // to drop stats from the removed data.
            if (RelicDataManager.cleanupInvalidRelicData(pending.stack)) {
                reapplyAllModifiers(pending.player);
            } else if (!RelicDataManager.hasRelicData(pending.stack) && RelicDataManager.isRelicEligible(pending.stack)) {
                // Rarity is assigned before relic data, and the rebuild runs only when
                // assignRelicData reports success.
                RarityManager.assignRarityIfNeeded(pending.stack);
                if (RelicDataManager.assignRelicData(pending.stack)) reapplyAllModifiers(pending.player);
            }
        }
    }

    /**
     * Returns true only when an entry was added. It returns false for empty stacks, for stacks
     * that cleanup changed, and for stacks that already have data or are ineligible. The cleanup
     * call may change the stack even when it returns false.
     */
    public static boolean queueRelicAssignment(Player player, ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (RelicDataManager.cleanupInvalidRelicData(stack)) return false;
        if (RelicDataManager.hasRelicData(stack) || !RelicDataManager.isRelicEligible(stack)) return false;
        synchronized (PENDING_ASSIGNMENTS) {
            // When the queue holds 512 entries, the oldest is discarded, and its item is handled
            // only if a later equipment change queues it again.
            if (PENDING_ASSIGNMENTS.size() >= MAX_PENDING_ASSIGNMENTS) PENDING_ASSIGNMENTS.poll();
            PENDING_ASSIGNMENTS.add(new PendingAssignment(player, stack));
        }
        return true;
    }

    /**
     * Holds the stack reference as passed, so data assigned later goes onto that same object.
     */
    private static final class PendingAssignment {
        private final Player player;
        private final ItemStack stack;
        private PendingAssignment(Player player, ItemStack stack) { this.player = player; this.stack = stack; }
    }

    
    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Transient modifiers are not saved with the player, so every modifier is rebuilt on
        // login.
        if (!RelicConfig.isRelicSystemEnabled()) return;
        reapplyAllModifiers(event.getEntity());
    }
    
    @SubscribeEvent
    public void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // The respawned player entity starts without transient modifiers, so everything is
        // rebuilt.
        if (!RelicConfig.isRelicSystemEnabled()) return;
        reapplyAllModifiers(event.getEntity());
    }

    @SubscribeEvent
    public void onPlayerJump(LivingEvent.LivingJumpEvent event) {
        if (!RelicConfig.isRelicSystemEnabled()) return;
        if (!(event.getEntity() instanceof Player player)) return;

        // The sum includes every valid slot plus set bonuses. A total of zero or less exits below.
        double jumpBoostPercent = getTotalEquippedStat(player, StatType.JUMP_SPEED);
        // A stat of 40 gives 40 × 0.003 = 0.12 extra upward velocity; 60 or more reaches the 0.18
        // cap.
        if (jumpBoostPercent <= 0.0D) return;

        // Extra upward velocity scales with the jump stat, capped at 0.18.
        double extraY = Math.min(0.18D, jumpBoostPercent * 0.003D);
        if (extraY <= 0.0D) return;

        // Only the vertical velocity changes; horizontal motion is kept.
        player.setDeltaMovement(player.getDeltaMovement().x, player.getDeltaMovement().y + extraY, player.getDeltaMovement().z);
    }



    /**
     * Sums one stat over the valid effective items, applying the tier and offhand multipliers but
     * not the per-stat config scaling used in applyRelicModifiers. For example, a stat of 10 in
     * the offhand with an efficiency of 0.5 and a tier multiplier of 1.2 adds 6.
     */
    private double getTotalEquippedStat(Player player, StatType statType) {
        double total = 0.0D;

        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = PhantomSlotHandler.getEffectiveItemForStats(player, slot);
            if (stack.isEmpty() || !isValidSlotForItem(stack, slot) || !RelicDataManager.hasRelicData(stack)) continue;

            RelicData data = RelicDataManager.getRelicData(stack);
            // hasRelicData passing does not guarantee a data object, so null is skipped.
            if (data == null) continue;

            // Preserve offhand efficiency and material-tier multipliers.
            double offhandMult = slot == EquipmentSlot.OFFHAND ? RelicConfig.OFFHAND_STAT_EFFICIENCY.get() : 1.0D;
            double tierMult = MaterialTier.fromItem(stack).getStatMultiplier() * offhandMult;
            total += data.getTotalStatValue(statType) * tierMult;
        }

        if (RelicConfig.areSetBonusesEnabled()) {
            total += SetBonusManager.getSetStatBonus(player, statType);
        }

        return total;
    }

    
    /**
     * Reapply all relic modifiers for a player.
     */
    private void reapplyAllModifiers(Player player) {
        // First remove all old relic modifiers.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            // Every slot is cleared first because the apply loop below touches only slots that
            // currently hold a valid item; without this, modifiers from a removed item would
            // remain.
            removeRelicModifiers(player, slot);
        }

        // Strip every set-bonus modifier before recalcSetBonuses.
        removeModifier(player, Attributes.ATTACK_DAMAGE,   SET_ATK_PCT_ID);
        removeModifier(player, Attributes.ARMOR,           SET_DEF_PCT_ID);
        removeModifier(player, Attributes.MAX_HEALTH,      SET_HP_PCT_ID);
        removeModifier(player, Attributes.MOVEMENT_SPEED,  SET_MOVESPD_ID);
        removeModifier(player, Attributes.LUCK,            SET_LUCK_ID);
        removeModifier(player, ModAttributes.CRIT_RATE,    SET_CRIT_RATE_ID);
        removeModifier(player, ModAttributes.CRIT_DAMAGE,  SET_CRIT_DAMAGE_ID);

        // Then reapply all equipped relic items, respecting slot validity.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            // Only items that fit their slot contribute; the rest stay cleared.
            ItemStack stack = PhantomSlotHandler.getEffectiveItemForStats(player, slot);
            if (!stack.isEmpty() && isValidSlotForItem(stack, slot)) {
                applyRelicModifiers(player, stack, slot);
            }
        }
        
        // Recalculate and apply set bonuses.
        recalcSetBonuses(player);
        enforceSpeedCaps(player);   // Clamp aggregate speed after any reapply
        clampHealth(player);        // Unconditional on-reapply health clamp
    }
    
    /**
     * Apply relic stat modifiers for the given slot.
     *
     *   Flat values (ATK, DEF, HP):         ADD_VALUE
     *   Percent values (ATK%, DEF%, HP%):   ADD_MULTIPLIED_BASE
     *   Speed values:                       ADD_MULTIPLIED_BASE (capped)
     *   Luck, Crit Rate, Crit Damage:       ADD_VALUE
     */
    private void applyRelicModifiers(Player player, ItemStack stack, EquipmentSlot slot) {
        // A special relic can contribute even without relic data. In that case data is null, every
        // data-based total is zero, and only its own crit rate can apply.
        SpecialRelicItem specialRelic = RelicDataManager.getSpecialRelicItem(stack);
        if (!RelicDataManager.hasRelicData(stack) && specialRelic == null) {
            return;
        }
        
        RelicData data = RelicDataManager.getRelicData(stack);
        if (data == null && specialRelic == null) {
            return;
        }
        
        // Offhand slot efficiency multiplier.
        double offhandMultiplier = slot == EquipmentSlot.OFFHAND
                ? RelicConfig.OFFHAND_STAT_EFFICIENCY.get() : 1.0;

        // Material-tier multiplier.
        double tierMultiplier = MaterialTier.fromItem(stack).getStatMultiplier() * offhandMultiplier;

        // Flat totals.
        double atkFlat = data != null
                ? data.getTotalStatValue(StatType.ATK_FLAT)      * RelicConfig.ATK_FLAT_SCALING.get()        * tierMultiplier : 0.0D;
        // Flat stats are the stored total × config scaling × tier multiplier. For example, ATK 10
        // with scaling 0.5 and tier 1.2 in the main hand gives 6.0, and the same item in the
        // offhand at 0.5 efficiency gives 3.0.
        double defFlat = data != null
                ? data.getTotalStatValue(StatType.DEF_FLAT)      * RelicConfig.DEF_FLAT_SCALING.get()        * tierMultiplier : 0.0D;
        double hpFlat  = data != null
                ? data.getTotalStatValue(StatType.HP_FLAT)       * RelicConfig.HP_FLAT_SCALING.get()         * tierMultiplier : 0.0D;
        // Percentage totals.
        double atkPct  = data != null
                ? data.getTotalStatValue(StatType.ATK_PERCENT)   * RelicConfig.getAtkPercentScaling()   * tierMultiplier : 0.0D;
        double defPct  = data != null
                ? data.getTotalStatValue(StatType.DEF_PERCENT)   * RelicConfig.DEF_PERCENT_SCALING.get()    * tierMultiplier : 0.0D;
        double hpPct   = data != null
                ? data.getTotalStatValue(StatType.HP_PERCENT)    * RelicConfig.HP_PERCENT_SCALING.get()      * tierMultiplier : 0.0D;
        // Speed totals (capped in enforceSpeedCaps).
        double atkSpd  = data != null ? data.getTotalStatValue(StatType.ATTACK_SPEED)    * tierMultiplier : 0.0D;
        // Speed totals use only the tier multiplier, with no config scaling; the cap is applied
        // afterwards across all slots.
        double moveSpd = data != null ? data.getTotalStatValue(StatType.MOVEMENT_SPEED)  * tierMultiplier : 0.0D;

        // Non-flat, non-percent bonuses; special relics without the material multiplier use their own crit rate.
        double luck        = data != null ? data.getTotalStatValue(StatType.LUCK_PERCENT) * tierMultiplier : 0.0D;
        // A special relic that opts out of the material tier keeps only the offhand multiplier on
        // its crit rate; any other item uses the data value × tier multiplier.
        double critRate    = specialRelic != null && !specialRelic.usesMaterialTierMultiplier(stack)
                ? specialRelic.getTotalRelicStatValue(stack, StatType.CRIT_RATE) * offhandMultiplier
                : data != null ? data.getTotalStatValue(StatType.CRIT_RATE) * tierMultiplier : 0.0D;
        double critDamage  = data != null ? data.getTotalStatValue(StatType.CRIT_DAMAGE) * tierMultiplier : 0.0D;

        // Apply Flat modifiers (ADD_VALUE).
        if (atkFlat > 0)
            applyModifier(player, Attributes.ATTACK_DAMAGE, RELIC_ATK_IDS.get(slot), atkFlat,
                    AttributeModifier.Operation.ADD_VALUE);
        // Only positive totals create a modifier, so zero or negative stats add nothing.
        if (defFlat > 0)
            applyModifier(player, Attributes.ARMOR, RELIC_DEF_IDS.get(slot), defFlat,
                    AttributeModifier.Operation.ADD_VALUE);
        if (hpFlat > 0)
            applyModifier(player, Attributes.MAX_HEALTH, RELIC_HP_IDS.get(slot), hpFlat,
                    AttributeModifier.Operation.ADD_VALUE);

        // Apply Percentage modifiers (ADD_MULTIPLIED_BASE: value * (1 + sum)).
        // Stored as 0.0-1.0 decimal.
        if (atkPct > 0)
            applyModifier(player, Attributes.ATTACK_DAMAGE, RELIC_ATK_PCT_IDS.get(slot), atkPct / 100.0,
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        // Percent stats are stored as whole numbers and divided by 100. For example, 20 becomes
        // 0.2, which adds 20% of the attribute's base value.
        if (defPct > 0)
            applyModifier(player, Attributes.ARMOR, RELIC_DEF_PCT_IDS.get(slot), defPct / 100.0,
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        if (hpPct > 0)
            applyModifier(player, Attributes.MAX_HEALTH, RELIC_HP_PCT_IDS.get(slot), hpPct / 100.0,
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE);

        // Apply Speed modifiers (ADD_MULTIPLIED_BASE, capped after all slots applied).
        if (atkSpd > 0)
            applyModifier(player, Attributes.ATTACK_SPEED, RELIC_ATKSPD_IDS.get(slot), atkSpd / 100.0,
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        // The /100 conversion matches the cap fractions in enforceSpeedCaps, which may scale these
        // amounts down later.
        if (moveSpd > 0)
            applyModifier(player, Attributes.MOVEMENT_SPEED, RELIC_MOVESPD_IDS.get(slot), moveSpd / 100.0,
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE);

        // Apply Non-flat, non-percent modifiers.
        // LUCK: convert stored % to raw luck value (100% = 5 luck).
        if (luck > 0)
            applyModifier(player, Attributes.LUCK, RELIC_LUCK_IDS.get(slot), (luck / 100.0) * 5.0,
                    AttributeModifier.Operation.ADD_VALUE);

        // Crit rate and crit damage are added as raw values with no /100 conversion, unlike the
        // percent stats above.
        if (critRate > 0)
            applyModifier(player, ModAttributes.CRIT_RATE, RELIC_CRIT_RATE_IDS.get(slot), critRate,
                    AttributeModifier.Operation.ADD_VALUE);
        if (critDamage > 0)
            applyModifier(player, ModAttributes.CRIT_DAMAGE, RELIC_CRIT_DAMAGE_IDS.get(slot), critDamage,
                    AttributeModifier.Operation.ADD_VALUE);
    }
    
    /**
     * Removes all eleven per-slot identifiers for one slot; set-bonus identifiers are left alone.
     */
    private void removeRelicModifiers(Player player, EquipmentSlot slot) {
        // Remove every relic modifier for the slot.
        removeModifier(player, Attributes.ATTACK_DAMAGE, RELIC_ATK_IDS.get(slot));
        removeModifier(player, Attributes.ATTACK_DAMAGE, RELIC_ATK_PCT_IDS.get(slot));
        removeModifier(player, Attributes.ARMOR, RELIC_DEF_IDS.get(slot));
        removeModifier(player, Attributes.ARMOR, RELIC_DEF_PCT_IDS.get(slot));
        removeModifier(player, Attributes.MAX_HEALTH, RELIC_HP_IDS.get(slot));
        removeModifier(player, Attributes.MAX_HEALTH, RELIC_HP_PCT_IDS.get(slot));
        removeModifier(player, Attributes.ATTACK_SPEED, RELIC_ATKSPD_IDS.get(slot));
        removeModifier(player, Attributes.MOVEMENT_SPEED, RELIC_MOVESPD_IDS.get(slot));
        removeModifier(player, Attributes.LUCK, RELIC_LUCK_IDS.get(slot));
        removeModifier(player, ModAttributes.CRIT_RATE, RELIC_CRIT_RATE_IDS.get(slot));
        removeModifier(player, ModAttributes.CRIT_DAMAGE, RELIC_CRIT_DAMAGE_IDS.get(slot));
    }
    
    /**
     * Removes any modifier with the same id before adding, so applying again replaces the value
     * instead of clashing with the old one. A zero amount leaves the modifier removed. Exceptions
     * are logged at debug level and swallowed, so one failed attribute does not stop the rest.
     */
    private void applyModifier(Player player, net.minecraft.core.Holder<Attribute> attribute,
                               Identifier id, double amount,
                               AttributeModifier.Operation operation) {
        try {
            AttributeInstance instance = player.getAttribute(attribute);
            // If the player has no instance of the attribute, nothing happens.
            if (instance != null) {
                instance.removeModifier(id);
                if (amount != 0) {
                    instance.addTransientModifier(new AttributeModifier(id, amount, operation));
                }
            }
        } catch (Exception e) {
            VelroVelMod.LOGGER.debug("Failed to apply relic modifier {}: {}", id, e.getMessage());
        }
    }
    
    /**
     * Removing an id that is absent, or that belongs to a missing attribute, is a silent no-op.
     */
    private void removeModifier(Player player, net.minecraft.core.Holder<Attribute> attribute,
                                Identifier id) {
        try {
            AttributeInstance instance = player.getAttribute(attribute);
            if (instance != null) {
                instance.removeModifier(id);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Scale down the relic Attack Speed and Movement Speed bonuses
     * so their totals never exceed the configured caps.
     * Scaling is proportional across all slots.
     */
    private void enforceSpeedCaps(Player player) {
        // The caps are stored as percents and turned into fractions here. For example, 50 becomes
        // 0.5, the same form as the /100 modifier amounts.
        double maxAtkSpd  = RelicConfig.MAX_ATK_SPEED_BONUS.get() / 100.0;
        double maxMoveSpd = RelicConfig.MAX_MOVEMENT_SPEED_BONUS.get() / 100.0;
        clampSpeedTotal(player, Attributes.ATTACK_SPEED,    RELIC_ATKSPD_IDS,   maxAtkSpd);
        clampSpeedTotal(player, Attributes.MOVEMENT_SPEED,  RELIC_MOVESPD_IDS,  maxMoveSpd);
    }

    /**
     * Adds up only the per-slot relic modifiers, so the set-bonus movement speed modifier is never
     * counted or scaled. For example, 0.3 from the main hand and 0.5 from the feet give 0.8; with
     * a 0.4 cap the scale is 0.5, leaving 0.15 and 0.25.
     */
    private void clampSpeedTotal(Player player,
                                 net.minecraft.core.Holder<Attribute> attr,
                                 Map<EquipmentSlot, Identifier> ids,
                                 double maxTotal) {
        AttributeInstance instance = player.getAttribute(attr);
        // A cap of zero or less turns clamping off rather than removing the bonus.
        if (instance == null || maxTotal <= 0) return;

        double total = 0;
        for (Identifier id : ids.values()) {
            AttributeModifier mod = instance.getModifier(id);
            if (mod != null) total += mod.amount();
        }
        // Totals at or below the cap are left unchanged.
        if (total <= maxTotal) return;

        double scale = maxTotal / total;
        for (var entry : ids.entrySet()) {
            Identifier id = entry.getValue();
            AttributeModifier mod = instance.getModifier(id);
            if (mod != null) {
                // The old modifier must be removed before a scaled one with the same id is added.
                instance.removeModifier(id);
                double scaled = mod.amount() * scale;
                instance.addTransientModifier(
                        new AttributeModifier(id, scaled, mod.operation()));
            }
        }
    }
    
    /**
     * Clamp current health to the current max health.
     * Prevents the player from having HP that exceeds what max health allows.
     */
    private void clampHealth(Player player) {
        // Only lowers health, for instance after a max health bonus is removed; it never heals.
        float maxHealth = player.getMaxHealth();
        if (player.getHealth() > maxHealth) {
            player.setHealth(maxHealth);
        }
    }
    
    /**
     * Recalculate and apply set bonuses for a player.
     */
    private void recalcSetBonuses(Player player) {
        // Remove existing set bonus modifiers first.
        removeModifier(player, Attributes.ATTACK_DAMAGE,  SET_ATK_PCT_ID);
        // Removal happens before the config check, so turning set bonuses off clears any that are
        // already applied.
        removeModifier(player, Attributes.ARMOR,          SET_DEF_PCT_ID);
        removeModifier(player, Attributes.MAX_HEALTH,     SET_HP_PCT_ID);
        removeModifier(player, Attributes.MOVEMENT_SPEED, SET_MOVESPD_ID);
        removeModifier(player, Attributes.LUCK,           SET_LUCK_ID);
        removeModifier(player, ModAttributes.CRIT_RATE,     SET_CRIT_RATE_ID);
        removeModifier(player, ModAttributes.CRIT_DAMAGE,   SET_CRIT_DAMAGE_ID);
        
        if (!RelicConfig.areSetBonusesEnabled()) return;
        
        // The set values are in the same whole-number percent units as the relic stats and use the
        // same conversions below.
        double atkPct    = SetBonusManager.getSetStatBonus(player, StatType.ATK_PERCENT);
        double defPct    = SetBonusManager.getSetStatBonus(player, StatType.DEF_PERCENT);
        double hpPct     = SetBonusManager.getSetStatBonus(player, StatType.HP_PERCENT);
        double moveSpd   = SetBonusManager.getSetStatBonus(player, StatType.MOVEMENT_SPEED);
        double luck      = SetBonusManager.getSetStatBonus(player, StatType.LUCK_PERCENT);
        double critRate  = SetBonusManager.getSetStatBonus(player, StatType.CRIT_RATE);
        double critDamage = SetBonusManager.getSetStatBonus(player, StatType.CRIT_DAMAGE);
        
        // Apply percentage bonuses using ADD_MULTIPLIED_BASE.
        // This multiplies base stat by (1 + bonus%).
        if (atkPct > 0) {
            applyModifier(player, Attributes.ATTACK_DAMAGE, SET_ATK_PCT_ID, atkPct / 100.0, 
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        }
        if (defPct > 0) {
            applyModifier(player, Attributes.ARMOR, SET_DEF_PCT_ID, defPct / 100.0, 
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        }
        if (hpPct > 0) {
            applyModifier(player, Attributes.MAX_HEALTH, SET_HP_PCT_ID, hpPct / 100.0, 
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        }

        // Apply set-bonus speed and utility stats.
        if (moveSpd > 0) {
            // This modifier has its own id, outside the per-slot map, so the speed cap leaves it
            // unscaled.
            applyModifier(player, Attributes.MOVEMENT_SPEED, SET_MOVESPD_ID, moveSpd / 100.0,
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        }
        if (luck > 0) {
            // Luck uses the same conversion as relic luck; for example, 30 becomes 0.3 × 5 = 1.5
            // luck.
            applyModifier(player, Attributes.LUCK, SET_LUCK_ID, (luck / 100.0) * 5.0,
                    AttributeModifier.Operation.ADD_VALUE);
        }
        if (critRate > 0) {
            // Crit values are added as raw values, matching the per-slot crit modifiers.
            applyModifier(player, ModAttributes.CRIT_RATE, SET_CRIT_RATE_ID, critRate,
                    AttributeModifier.Operation.ADD_VALUE);
        }
        if (critDamage > 0) {
            applyModifier(player, ModAttributes.CRIT_DAMAGE, SET_CRIT_DAMAGE_ID, critDamage,
                    AttributeModifier.Operation.ADD_VALUE);
        }
    }
    
    /**
     * Check if an item can be placed in the given equipment slot.
     * Armor must go in matching slot, relics can go in hands.
     */
    public static boolean isValidSlotForItem(ItemStack stack, EquipmentSlot slot) {
        // An empty stack is never valid in any slot.
        if (stack.isEmpty()) return false;

        EquipmentSlot armorSlot = RelicDataManager.getArmorSlot(stack);
        // An armor relic is valid only in its own slot; for example, a chest piece checked against
        // HEAD returns false.
        if (armorSlot != null) {
            return armorSlot == slot;
        }

        // Non-armor relic tools/weapons can use hands.
        return slot == EquipmentSlot.MAINHAND || slot == EquipmentSlot.OFFHAND;
    }
    
    /**
     * True only for the four player armor slots; the hands and any other slot give false.
     */
    private boolean isArmorSlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.HEAD ||
               slot == EquipmentSlot.CHEST ||
               slot == EquipmentSlot.LEGS ||
               slot == EquipmentSlot.FEET;
    }
    
    private static Identifier id(String path) {
        // Every identifier shares one namespace, so removal by id finds exactly the modifiers this
        // class added.
        return Identifier.fromNamespaceAndPath("solsrelicsystem", path);
    }
}
