/*
 * Exercises the mod's server-side handlers by posting the NeoForge events they listen to for a
 * test player. It covers rarity and relic data on login and respawn, attribute and set-bonus
 * recalculation on equipment changes, the jump boost and crits on incoming damage. It also covers
 * the vanilla CriticalHitEvent, the arrow ATK bonus, durability repair and break saving, mob
 * drops, chest loot pools and stripping rarity from the mod's own items on tick. Tests that change
 * shared JSON files or ModConfigSpec values save the old value and put it back in a finally block,
 * reloading JSON with RelicConfig.loadJsonConfigs.
 */
package com.velrovel.handler;

import static com.velrovel.TestHost.DIAMOND_SWORD;
import static com.velrovel.TestHost.IRON_CHESTPLATE;
import static com.velrovel.TestHost.IRON_HELMET;
import static com.velrovel.TestHost.IRON_SWORD;
import static com.velrovel.TestHost.STICK;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.itemrarity.rarity.ItemRarityTier;
import com.itemrarity.rarity.RarityManager;
import com.velrovel.TestHost;
import com.velrovel.attribute.ModAttributes;
import com.velrovel.config.RelicConfig;
import com.velrovel.core.RelicData;
import com.velrovel.core.RelicDataManager;
import com.velrovel.core.StatType;
import com.velrovel.core.SubStat;
import com.velrovel.item.ModItems;
import com.velrovel.network.RelicConfigSyncPacket;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.LootTableLoadEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.CriticalHitEvent;
import net.neoforged.neoforge.event.entity.player.PlayerDestroyItemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** J9, J14-J19, J21: the mod's server-side handlers, driven by the game events they listen to. */
class RelicServerJobsTest {
    private static final Path CONFIG = TestHost.CONFIG_DIR.resolve("solsrelicsystem");

    private static <E extends Event> E post(E event) {
        // NeoForge's post returns the event itself, so callers read results such as the adjusted
        // damage or the loot table off it.
        return NeoForge.EVENT_BUS.post(event);
    }

    private static void tick(ServerPlayer p, int times) {
        // Posts one PlayerTickEvent.Post per pass; work spread over ticks needs the loop.
        for (int i = 0; i < times; i++) {
            post(new PlayerTickEvent.Post(p));
        }
    }

    /** A stack with the given relic data: main stat and value, then sub-stat type/value pairs. */
    private static ItemStack relic(Item item, StatType main, double value, Object... subs) {
        // Unlike RelicRulesTest's helper, this stores no rarity and sets no upgrade seed.
        ItemStack stack = new ItemStack(item);
        RelicData data = new RelicData();
        data.setMainStat(main);
        data.setMainStatValue(value);
        // subs alternate a StatType and a Number; an odd count makes subs[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < subs.length; i += 2) {
            data.getSubStats().add(new SubStat((StatType) subs[i], ((Number) subs[i + 1]).doubleValue()));
        }
        RelicDataManager.saveRelicData(stack, data);
        return stack;
    }

    private static void equip(ServerPlayer p, EquipmentSlot slot, ItemStack stack) {
        p.setItemSlot(slot, stack);
        // The change event is posted after the slot is set, so listeners recalculate from the new
        // stack.
        post(new LivingEquipmentChangeEvent(p, slot, stack));
    }

    static EntityType<LivingEntity> mob(String path) {
        // Returns a registered entity type for this minecraft id, or registers a bare one, so
        // later calls with the same path get that same type; package-private so
        // PhantomSlotJobsTest can use it.
        Identifier id = Identifier.fromNamespaceAndPath("minecraft", path);
        @SuppressWarnings("unchecked")
        EntityType<LivingEntity> existing = (EntityType<LivingEntity>) BuiltInRegistries.ENTITY_TYPE.getValue(id);
        return existing != null ? existing : BuiltInRegistries.ENTITY_TYPE.register(id, new EntityType<>(id.toString()));
    }

    private static float hurt(LivingEntity victim, DamageSource source, float amount) {
        // Returns the damage after every LivingIncomingDamageEvent listener has had its chance to
        // change it.
        return post(new LivingIncomingDamageEvent(victim, source, amount)).getAmount();
    }

    /** Sets a config value and syncs it to the client, whose copy the getters read once synced. */
    private static <T> void set(ModConfigSpec.ConfigValue<T> value, T to, ServerPlayer p) {
        value.set(to);
        RelicConfigSyncPacket.sendToPlayer(p);
    }

    private static boolean untouched(ItemStack stack) {
        return !stack.has(DataComponents.CUSTOM_DATA); // neither a rarity nor relic data stored
    }

    @Test
    void loginAndRespawnGiveGearRarityAndRelicData() throws Exception {
        Path blacklist = CONFIG.resolve("relic_blacklist.json");
        String saved = Files.readString(blacklist);
        // Diamond swords are blacklisted so the login pass must skip the one in slot 2.
        Files.writeString(blacklist, "{\"blacklist\": [\"minecraft:diamond_sword\"]}");
        RelicConfig.loadJsonConfigs();
        try {
            ServerPlayer p = TestHost.player(false);
            Inventory inv = p.getInventory();
            ItemStack sword = new ItemStack(IRON_SWORD);
            ItemStack chest = new ItemStack(IRON_CHESTPLATE);
            ItemStack stick = new ItemStack(STICK);
            ItemStack banned = new ItemStack(DIAMOND_SWORD);
            inv.setItem(0, sword);
            inv.setItem(1, stick);
            inv.setItem(2, banned);
            // Index 38 is an armour slot in the inventory's combined numbering, so the chestplate
            // is worn, not carried.
            inv.setItem(38, chest);
            post(new PlayerEvent.PlayerLoggedInEvent(p));
            // Assignment may finish on later ticks, so the loop ticks until both pieces have data;
            // the bound of 300 keeps a failing run finite.
            for (int i = 0; i < 300 && !(RelicDataManager.hasRelicData(sword) && RelicDataManager.hasRelicData(chest)); i++) {
                tick(p, 1);
            }
            for (ItemStack gear : List.of(sword, chest)) {
                assertNotNull(RarityManager.getStoredRarity(gear));
                assertNotNull(RelicDataManager.getRelicData(gear).getMainStat());
            }
            // The stick is not gear and the diamond sword is blacklisted: neither gets any custom
            // data, not even a rarity.
            assertTrue(untouched(stick));
            assertTrue(untouched(banned));

            ItemStack helmet = new ItemStack(IRON_HELMET);
            inv.setItem(5, helmet);
            // A helmet added after login is picked up by the respawn pass the same way.
            post(new PlayerEvent.PlayerRespawnEvent(p));
            for (int i = 0; i < 300 && !RelicDataManager.hasRelicData(helmet); i++) {
                tick(p, 1);
            }
            assertNotNull(RarityManager.getStoredRarity(helmet));
            assertNotNull(RelicDataManager.getRelicData(helmet));
        } finally {
            Files.writeString(blacklist, saved);
            RelicConfig.loadJsonConfigs();
        }
    }

    private static Map<Holder<Attribute>, Double> stats(ServerPlayer p) {
        // Snapshot of eight attributes in a fixed order, so before and after maps compare entry by
        // entry.
        Map<Holder<Attribute>, Double> values = new LinkedHashMap<>();
        for (Holder<Attribute> a : List.of(Attributes.ATTACK_DAMAGE, Attributes.ARMOR, Attributes.MAX_HEALTH,
                Attributes.ATTACK_SPEED, Attributes.MOVEMENT_SPEED, Attributes.LUCK, ModAttributes.CRIT_RATE, ModAttributes.CRIT_DAMAGE)) {
            values.put(a, p.getAttribute(a).getValue());
        }
        return values;
    }

    @Test
    void equippedRelicsRaiseAttributesAndSetBonusAndJump() {
        ServerPlayer p = TestHost.player(false);
        Map<Holder<Attribute>, Double> base = stats(p);
        // Main and sub-stats chosen so every attribute in stats has a source: attack damage,
        // armour, health, speeds, luck and both crit stats.
        equip(p, EquipmentSlot.MAINHAND, relic(DIAMOND_SWORD, StatType.ATK_FLAT, 10, StatType.ATTACK_SPEED, 2,
                StatType.LUCK_PERCENT, 4, StatType.CRIT_RATE, 5, StatType.CRIT_DAMAGE, 10, StatType.JUMP_SPEED, 20));
        equip(p, EquipmentSlot.HEAD, relic(IRON_HELMET, StatType.DEF_FLAT, 10, StatType.HP_FLAT, 5, StatType.MOVEMENT_SPEED, 2));
        Map<Holder<Attribute>, Double> worn = stats(p);
        base.forEach((a, v) -> assertTrue(worn.get(a) > v, a.value().getDescriptionId()));

        // One iron piece triggers no set bonus; its armour is the baseline for the next step.
        double oneIronPiece = worn.get(Attributes.ARMOR);
        equip(p, EquipmentSlot.CHEST, relic(IRON_CHESTPLATE, StatType.DEF_FLAT, 10));
        // The chestplate adds the same DEF_FLAT 10, which would double the armour; the iron
        // 2-piece then multiplies the total by 1.10.
        assertEquals(2 * oneIronPiece * 1.10, p.getAttribute(Attributes.ARMOR).getValue(), 1e-9); // iron 2-piece: DEF +10 %

        p.setDeltaMovement(0, 0.42, 0);
        post(new LivingEvent.LivingJumpEvent(p));
        // JUMP_SPEED 20 adds 20 × 0.003 = 0.06 to the upward speed, so 0.42 becomes 0.48.
        assertEquals(0.42 + 20 * 0.003, p.getDeltaMovement().y, 1e-9);

        for (EquipmentSlot slot : List.of(EquipmentSlot.MAINHAND, EquipmentSlot.HEAD, EquipmentSlot.CHEST)) {
            equip(p, slot, ItemStack.EMPTY);
        }
        // Unequipping everything must return each attribute exactly to its base, leaving no stale
        // modifier.
        assertEquals(base, stats(p));
    }

    @Test
    void speedBonusIsCappedArmourInAHandGivesNothingAndHealthFollowsMax() {
        ServerPlayer p = TestHost.player(false);
        equip(p, EquipmentSlot.MAINHAND, relic(DIAMOND_SWORD, StatType.ATK_FLAT, 1, StatType.ATTACK_SPEED, 30));
        equip(p, EquipmentSlot.OFFHAND, relic(DIAMOND_SWORD, StatType.ATK_FLAT, 1, StatType.ATTACK_SPEED, 30));
        double cap = RelicConfig.MAX_ATK_SPEED_BONUS.get() / 100.0;
        // Two 30 attack-speed sub-stats, main and offhand, are clamped together: attack speed ends
        // at base 4.0 × (1 + cap).
        assertEquals(4.0 * (1 + cap), p.getAttribute(Attributes.ATTACK_SPEED).getValue(), 1e-9);

        equip(p, EquipmentSlot.MAINHAND, relic(IRON_CHESTPLATE, StatType.DEF_FLAT, 10));
        // A chestplate relic held in the main hand gives no armour.
        assertEquals(0.0, p.getAttribute(Attributes.ARMOR).getValue());
        double offhandOnly = p.getAttribute(Attributes.ATTACK_SPEED).getValue();
        RelicAttributeHandler.triggerFullRecalc(p);
        // A full recalculation must give the same attack speed as the incremental update after the
        // main hand changed.
        assertEquals(p.getAttribute(Attributes.ATTACK_SPEED).getValue(), offhandOnly, 1e-9, "the offhand speed is no longer scaled down");

        equip(p, EquipmentSlot.HEAD, relic(IRON_HELMET, StatType.HP_FLAT, 10));
        // Health is filled to a maximum raised by HP_FLAT 10, so it is above 20.
        p.setHealth(p.getMaxHealth());
        assertTrue(p.getHealth() > 20f);
        equip(p, EquipmentSlot.HEAD, ItemStack.EMPTY);
        // Removing the helmet lowers max health to 20, and current health is brought down to it.
        assertEquals(20f, p.getHealth());
    }

    @Test
    void playerDamageCritsFromCritRateAndVanillaCritIsSwitchedOff() {
        ServerPlayer p = TestHost.player(false);
        LivingEntity zombie = new LivingEntity(mob("zombie"), p.level());
        DamageSource melee = new DamageSource("player", p, p);
        Identifier id = Identifier.fromNamespaceAndPath("test", "crit");
        p.getAttribute(ModAttributes.CRIT_DAMAGE).addTransientModifier(new AttributeModifier(id, 150, AttributeModifier.Operation.ADD_VALUE));
        p.getAttribute(ModAttributes.CRIT_RATE).addTransientModifier(new AttributeModifier(id, 100, AttributeModifier.Operation.ADD_VALUE));
        // A flat rate of 100 crits every hit; the expected 1.75 follows the crit damage set just
        // above.
        assertEquals(8f * 1.75f, hurt(zombie, melee, 8f), 1e-4); // 50 % base + 150 % = 200 % crit damage: x1.75

        // The modifier is removed and the base rate set to 0, so none of the 100 hits below may
        // crit.
        double baseRate = RelicConfig.BASE_CRIT_RATE.get();
        p.getAttribute(ModAttributes.CRIT_RATE).removeModifier(id);
        try {
            set(RelicConfig.BASE_CRIT_RATE, 0.0, p);
            for (int i = 0; i < 100; i++) {
                assertEquals(8f, hurt(zombie, melee, 8f));
            }

            // With DISABLE_VANILLA_CRIT on, the vanilla crit is cancelled and its multiplier reset
            // to 1.
            CriticalHitEvent vanilla = post(new CriticalHitEvent(p, 1.5f, true));
            assertFalse(vanilla.isCriticalHit());
            assertEquals(1.0f, vanilla.getDamageMultiplier());
            RelicConfig.DISABLE_VANILLA_CRIT.set(false);
            // With the switch off, the event keeps its crit and 1.5 multiplier; the finally block
            // turns it back on.
            vanilla = post(new CriticalHitEvent(p, 1.5f, true));
            assertTrue(vanilla.isCriticalHit());
            assertEquals(1.5f, vanilla.getDamageMultiplier());
        } finally {
            RelicConfig.DISABLE_VANILLA_CRIT.set(true);
            set(RelicConfig.BASE_CRIT_RATE, baseRate, p);
        }
    }

    @Test
    void arrowDamageGetsAtkBonusButMeleeIsLeftToAttributes() {
        ServerPlayer p = TestHost.player(false);
        equip(p, EquipmentSlot.MAINHAND, relic(DIAMOND_SWORD, StatType.ATK_FLAT, 10));
        LivingEntity zombie = new LivingEntity(mob("zombie"), p.level());
        // The arrow's owner is the player, so the damage source below is a player's arrow.
        AbstractArrow arrow = new AbstractArrow(new EntityType<>("minecraft:arrow"), p.level());
        arrow.setOwner(p);

        // Arrow damage gets ATK_FLAT 10 scaled by both config factors on top of the 6; melee is
        // left at 6 because the attack damage attribute carries the bonus.
        float expected = 6f + (float) (10 * RelicConfig.ATK_FLAT_SCALING.get() * RelicConfig.UNIVERSAL_ATK_FLAT_EFFICIENCY.get());
        assertEquals(expected, hurt(zombie, new DamageSource("arrow", arrow, p), 6f), 1e-4);
        assertEquals(6f, hurt(zombie, new DamageSource("player", p, p), 6f));
    }

    @Test
    void durabilityStatUndoesWearAndSavesABreakingRelic() {
        ServerPlayer p = TestHost.player(false);
        ItemStack relic = relic(IRON_SWORD, StatType.ATK_FLAT, 1, StatType.DURABILITY_PERCENT, 1e9); // chance ~ 1
        ItemStack plain = new ItemStack(IRON_SWORD);
        p.setItemSlot(EquipmentSlot.MAINHAND, relic);
        p.setItemSlot(EquipmentSlot.OFFHAND, plain);
        // One tick before the damage and one after: the relic's wear of 3 is repaired to 0 while
        // the plain sword keeps it.
        tick(p, 1);
        relic.setDamageValue(3);
        plain.setDamageValue(3);
        tick(p, 1);
        assertEquals(0, relic.getDamageValue());
        assertEquals(3, plain.getDamageValue());

        p.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        // The hand is emptied as on a real break; the handler puts the relic back one point from
        // breaking, with its relic data kept.
        post(new PlayerDestroyItemEvent(p, relic, InteractionHand.MAIN_HAND));
        ItemStack saved = p.getMainHandItem();
        assertTrue(saved.is(IRON_SWORD));
        assertEquals(saved.getMaxDamage() - 1, saved.getDamageValue());
        assertNotNull(RelicDataManager.getRelicData(saved));

        p.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        // A plain sword breaking is not saved, so the offhand stays empty.
        post(new PlayerDestroyItemEvent(p, plain, InteractionHand.OFF_HAND));
        assertTrue(p.getOffhandItem().isEmpty());
    }

    private static List<Item> drops(LivingEntity mob, DamageSource source) {
        List<ItemEntity> drops = new ArrayList<>();
        // Handlers add to the empty list; the result keeps only each drop's item type.
        post(new LivingDropsEvent(mob, source, drops));
        return drops.stream().map(e -> e.getItem().getItem()).toList();
    }

    @Test
    void allowedMobsKilledByPlayersDropCoresAndDust() throws Exception {
        Path dustMobs = CONFIG.resolve("dust_of_enlightenment_mobs.json");
        String saved = Files.readString(dustMobs);
        double t1 = RelicConfig.ASTER_CORE_T1_DROP_CHANCE.get();
        // Tier 1 at 100 % makes every player kill of an allowed mob drop a tier-1 core.
        RelicConfig.ASTER_CORE_T1_DROP_CHANCE.set(100.0);
        try {
            ServerPlayer p = TestHost.player(false);
            LivingEntity zombie = new LivingEntity(mob("zombie"), p.level());
            DamageSource byPlayer = new DamageSource("player", p, p);
            List<Item> all = new ArrayList<>();
            for (int kill = 0; kill < 3000; kill++) {
                List<Item> got = drops(zombie, byPlayer);
                assertTrue(got.contains(ModItems.ASTER_CORE_TIER1.get()), got.toString());
                all.addAll(got);
            }
            for (Item core : List.of(ModItems.RESONANCE_CORE_LVL1.get(), ModItems.RESONANCE_CORE_LVL2.get())) {
                long n = all.stream().filter(i -> i == core).count();
                // Over 3000 kills about 24 and 15 of these cores are expected; the range 1 to 99
                // allows for chance but fails on never or always.
                assertTrue(n > 0 && n < 100, core + ": " + n); // 0.8 % and 0.5 % of kills
            }

            // The dust file is replaced so zombies drop dust at 100 %.
            Files.writeString(dustMobs, "{\"_config_version\": 4, \"entity_drop_chances\": {\"minecraft:zombie\": 100.0}}");
            RelicConfig.loadJsonConfigs();
            assertTrue(drops(zombie, byPlayer).contains(ModItems.DUST_OF_ENLIGHTENMENT.get()));
            // A cow is no allowed mob, and a fall kill has no player, so neither yields anything,
            // not even a core.
            assertEquals(List.of(), drops(new LivingEntity(mob("cow"), p.level()), byPlayer));
            assertEquals(List.of(), drops(zombie, new DamageSource("fall", null, null)));
        } finally {
            RelicConfig.ASTER_CORE_T1_DROP_CHANCE.set(t1);
            Files.writeString(dustMobs, saved);
            RelicConfig.loadJsonConfigs();
        }
    }

    private static float chance(LootPool pool) {
        // Reads the first condition of the pool, which must be a LootItemRandomChanceCondition or
        // the cast throws.
        return ((LootItemRandomChanceCondition) pool.getConditions().get(0)).probability();
    }

    @Test
    void chestTablesGetCorePoolScaledByLocationAndDustPool() {
        ModConfigSpec.DoubleValue[] tiers = {RelicConfig.ASTER_CORE_T1_DROP_CHANCE, RelicConfig.ASTER_CORE_T2_DROP_CHANCE, RelicConfig.ASTER_CORE_T3_DROP_CHANCE};
        double[] saved = {tiers[0].get(), tiers[1].get(), tiers[2].get()};
        double endCity = RelicConfig.CHEST_MULTIPLIER_END_CITY.get();
        try {
            for (int i = 0; i < 3; i++) {
                // Tier chances 1, 2 and 3 sum to 6 %; the end city multiplier of 2 makes 12 %, a
                // probability of 0.12.
                tiers[i].set(i + 1.0); // 1 + 2 + 3 = 6 %
            }
            RelicConfig.CHEST_MULTIPLIER_END_CITY.set(2.0);
            LootTable end = post(new LootTableLoadEvent(Identifier.fromNamespaceAndPath("minecraft", "chests/end_city_treasure"), new LootTable())).getTable();
            // The pool name is a prefix plus the table id with ':' and '/' turned into '_'.
            LootPool cores = end.getPool("solsrelicsystem_aster_core_chest_minecraft_chests_end_city_treasure");
            assertEquals(0.12f, chance(cores), 1e-6);
            assertEquals(List.of(ModItems.ASTER_CORE_TIER1.get(), ModItems.ASTER_CORE_TIER2.get(), ModItems.ASTER_CORE_TIER3.get()),
                    cores.getEntries().stream().map(e -> ((LootItem) e).getItem()).toList());
            LootPool dust = end.getPool("solsrelicsystem_dust_chest_minecraft_chests_end_city_treasure");
            // The dust pool uses its own percent setting divided by 100, with no multiplier.
            assertEquals(RelicConfig.DUST_CHEST_CHANCE_END_CITY.get() / 100.0, chance(dust), 1e-6);
            assertEquals(ModItems.DUST_OF_ENLIGHTENMENT.get(), ((LootItem) dust.getEntries().get(0)).getItem());

            LootTable common = post(new LootTableLoadEvent(Identifier.fromNamespaceAndPath("minecraft", "chests/simple_dungeon"), new LootTable())).getTable();
            // A common dungeon chest scales the same 6 % by CHEST_MULTIPLIER_COMMON.
            assertEquals(0.06f * RelicConfig.CHEST_MULTIPLIER_COMMON.get(), chance(common.getPool("solsrelicsystem_aster_core_chest_minecraft_chests_simple_dungeon")), 1e-6);

            LootTable mobTable = post(new LootTableLoadEvent(Identifier.fromNamespaceAndPath("minecraft", "entities/zombie"), new LootTable())).getTable();
            // Entity loot tables get no pools from the chest injection.
            assertTrue(mobTable.getPools().isEmpty());
        } finally {
            for (int i = 0; i < 3; i++) {
                tiers[i].set(saved[i]);
            }
            RelicConfig.CHEST_MULTIPLIER_END_CITY.set(endCity);
        }
    }

    @Test
    void coresDustAndTableLoseStoredRarityOnTick() {
        ServerPlayer p = TestHost.player(false);
        Inventory inv = p.getInventory();
        // Four of the mod's items, the last placed in the offhand slot, plus an iron sword as the
        // control.
        List<ItemStack> fixed = List.of(new ItemStack(ModItems.ASTER_CORE_TIER1.get()), new ItemStack(ModItems.DUST_OF_ENLIGHTENMENT.get()),
                new ItemStack(ModItems.ASTER_TABLE.get()), new ItemStack(ModItems.ASTER_CORE_TIER3.get()));
        ItemStack sword = new ItemStack(IRON_SWORD);
        for (int i = 0; i < 3; i++) {
            inv.setItem(i, fixed.get(i));
        }
        inv.setItem(Inventory.SLOT_OFFHAND, fixed.get(3));
        inv.setItem(4, sword);
        fixed.forEach(s -> RarityManager.storeRarity(s, ItemRarityTier.EPIC));
        RarityManager.storeRarity(sword, ItemRarityTier.EPIC);

        // A single tick at tickCount 40 must be enough for the cleanup.
        p.tickCount = 40;
        tick(p, 1);
        for (ItemStack s : fixed) {
            assertNull(RarityManager.getStoredRarity(s));
            // Stripping must leave the stack's components equal to a fresh stack of that item.
            assertTrue(ItemStack.isSameItemSameComponents(s, new ItemStack(s.getItem())), s.toString());
        }
        // The sword keeps its rarity: only the mod's own items are stripped.
        assertEquals(ItemRarityTier.EPIC, RarityManager.getStoredRarity(sword));
    }
}
