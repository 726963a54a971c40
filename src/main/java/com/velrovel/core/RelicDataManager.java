/*
 * Reads, creates, caches and levels per-item relic stat data stored under the "VelroVelData" key
 * of an ItemStack's custom data component, and sorts items into weapons, armor and utility tools
 * to decide eligibility and equipment slot. assignRelicData picks a slot through getSlotForItem,
 * rolls a weighted main stat and starting substats from a per-relic seed, and saves the result.
 * addXP loads through getRelicData, raises levels, and calls processSubStatUpgrade at milestone
 * levels before saving again. getRelicData keeps a synchronized, identity-keyed cache of parsed
 * data that is checked against the item and a custom-data hash, and both writers (saveRelicData
 * and cleanupInvalidRelicData) drop the stack's cache entry. Items that implement SpecialRelicItem
 * and report themselves special skip most of this logic and handle assignment, XP and previews
 * themselves.
 */
package com.velrovel.core;

import com.itemrarity.config.RarityConfig;
import com.itemrarity.rarity.ItemRarityTier;
import com.itemrarity.rarity.RarityManager;
import com.velrovel.VelroVelMod;
import com.velrovel.config.RelicConfig;
import com.velrovel.item.SpecialRelicItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.common.Tags;

public class RelicDataManager {

    /**
     * Used only to mix fresh entropy into new seeds in assignRelicData; every stat roll itself
     * uses a Random built from a relic's stored seed.
     */
    private static final Random SHARED_RANDOM = new Random();
    /**
     * Keyed by object identity rather than equals, so two equal but distinct stacks get separate
     * entries; an entry is reused only after RelicCacheEntry.matches confirms the item and
     * custom-data signature.
     */
    private static final Map<ItemStack, RelicCacheEntry> RELIC_DATA_CACHE = new IdentityHashMap<>();
    /**
     * When this many entries exist, the whole map is cleared instead of evicting a single entry.
     */
    private static final int MAX_RELIC_CACHE_ENTRIES = 4096;

    /**
     * Result type of getUtilityToolKind; NONE means the stack is not treated as a mining or
     * farming tool.
     */
    private enum UtilityToolKind {
        NONE,
        PICKAXE,
        AXE,
        SHOVEL,
        HOE
    }

    /**
     * Stored data counts only while the stack is still special or eligible, so data left on an
     * item that was later blacklisted reads as absent here.
     */
    public static boolean hasRelicData(ItemStack stack) {
        return hasStoredRelicData(stack) && (getSpecialRelicItem(stack) != null || isRelicEligible(stack));
    }

    /**
     * Checks only for the raw key, without looking at eligibility.
     */
    private static boolean hasStoredRelicData(ItemStack stack) {
        if (stack.isEmpty()) return false;

        CustomData customData = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        return customData.contains("VelroVelData");
    }

    /**
     * Always hands back a copy, so callers may mutate the result freely; changes reach the item
     * only through saveRelicData.
     */
    public static RelicData getRelicData(ItemStack stack) {
        if (!hasRelicData(stack)) return null;

        // Computed outside the lock; if the stack's custom data was changed since caching, the
        // hash normally differs and the entry is reparsed instead of reused.
        int signature = getStackDataSignature(stack);

        synchronized (RELIC_DATA_CACHE) {
            RelicCacheEntry cached = RELIC_DATA_CACHE.get(stack);
            if (cached != null && cached.matches(stack, signature)) {
                return cached.data.copy();
            }
        }

        CustomData customData = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        // copyTag yields a separate tag, so reading from it cannot alter the component on the
        // stack.
        CompoundTag root = customData.copyTag();
        // A missing or non-compound VelroVelData entry parses from an empty tag instead of
        // failing.
        RelicData data = RelicData.fromNBT(root.getCompound("VelroVelData").orElseGet(CompoundTag::new));

        synchronized (RELIC_DATA_CACHE) {
            // Example: with 4096 entries cached, the next new stack clears all of them and then
            // inserts itself, leaving one entry.
            if (RELIC_DATA_CACHE.size() >= MAX_RELIC_CACHE_ENTRIES) {
                RELIC_DATA_CACHE.clear();
            }
            // The entry constructor stores its own copy, and a further copy is returned, so
            // neither the cache nor the caller shares an object with the other.
            RELIC_DATA_CACHE.put(stack, new RelicCacheEntry(stack, signature, data));
        }

        return data.copy();
    }

    /**
     * An empty stack or null data makes this a silent no-op. The cache entry is dropped after the
     * write so the next getRelicData reparses the new tag.
     */
    public static void saveRelicData(ItemStack stack, RelicData data) {
        if (stack.isEmpty() || data == null) return;

        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.put("VelroVelData", data.toNBT()));
        clearRelicCache(stack);
    }

    /**
     * Returns true only when a key was actually removed from a stack that is neither special nor
     * eligible, for example an item added to the blacklist after it got relic data.
     */
    public static boolean cleanupInvalidRelicData(ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (!hasStoredRelicData(stack)) return false;
        if (getSpecialRelicItem(stack) != null || isRelicEligible(stack)) return false;

        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.remove("VelroVelData"));
        clearRelicCache(stack);
        VelroVelMod.LOGGER.debug("Removed invalid relic data from {}", BuiltInRegistries.ITEM.getKey(stack.getItem()));
        return true;
    }

    /**
     * Order matters: special relics bypass the blacklist, the blacklist beats the whitelist, and
     * the whitelist admits items that are neither weapons nor armor.
     */
    public static boolean isRelicEligible(ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (getSpecialRelicItem(stack) != null) return true;
        if (RelicConfig.isItemBlacklisted(stack)) return false;
        if (RelicConfig.isItemWhitelisted(stack)) return true;
        return isWeapon(stack) || isArmor(stack);
    }

    /**
     * Used by rollMainStat to remove the durability main stat from such items.
     */
    public static boolean isToolCompatibilityBlacklisted(ItemStack stack) {
        return RarityConfig.isToolCompatibilityBlacklisted(stack);
    }

    /**
     * instanceof alone is not enough; the item must also report itself special for this particular
     * stack.
     */
    public static SpecialRelicItem getSpecialRelicItem(ItemStack stack) {
        if (stack.isEmpty()) return null;
        if (stack.getItem() instanceof SpecialRelicItem specialRelic && specialRelic.isSpecialRelic(stack)) {
            return specialRelic;
        }
        return null;
    }

    public static boolean isSpecialRelic(ItemStack stack) {
        return getSpecialRelicItem(stack) != null;
    }

    /**
     * Special relics set their own cap; every other stack uses the rarity table in RelicData.
     */
    public static int getMaxLevel(ItemStack stack, ItemRarityTier rarity) {
        SpecialRelicItem specialRelic = getSpecialRelicItem(stack);
        if (specialRelic != null) {
            return specialRelic.getRelicMaxLevel(stack, rarity);
        }

        return RelicData.getMaxLevel(rarity);
    }

    /**
     * The armor slot is checked first, so an item with an armor Equippable slot gets that slot
     * even if it also looks like a weapon. A null result means the stack has no relic slot, which
     * stops assignRelicData.
     */
    public static EquipmentSlot getSlotForItem(ItemStack stack) {
        EquipmentSlot armorSlot = getArmorSlot(stack);
        if (armorSlot != null) return armorSlot;

        if (isWeapon(stack)) return EquipmentSlot.MAINHAND;

        if (RelicConfig.isItemWhitelisted(stack)) return EquipmentSlot.MAINHAND;

        return null;
    }

    /**
     * For ordinary stacks, returns true only when new data was written; existing data,
     * ineligibility, a disabled relic system or a missing slot all return false. Special relics
     * return whatever ensureRelicData returns and are not checked against the system toggle here.
     */
    public static boolean assignRelicData(ItemStack stack) {
        SpecialRelicItem specialRelic = getSpecialRelicItem(stack);
        if (specialRelic != null) {
            return specialRelic.ensureRelicData(stack);
        }

        // The hasRelicData check stops existing relics from being rerolled.
        if (stack.isEmpty() || hasRelicData(stack) || !isRelicEligible(stack)) return false;
        if (!RelicConfig.isRelicSystemEnabled()) return false;

        EquipmentSlot slot = getSlotForItem(stack);
        if (slot == null) return false;

        // A stack with no rarity is treated as COMMON for the substat count.
        ItemRarityTier rarity = RarityManager.getRarityForDisplay(stack);
        if (rarity == null) rarity = ItemRarityTier.COMMON;

        // Store the seed so later level-up rolls are derived deterministically from it.
        long seed = System.nanoTime() ^ SHARED_RANDOM.nextLong();
        // The same seeded Random serves the main stat roll and then the substat rolls, so the
        // sequence of outcomes is fixed by the seed and this order of calls.
        Random seeded = new Random(seed);

        // Build a fresh RelicData in memory and persist it in one shot.
        RelicData data = new RelicData();
        data.setUpgradeSeed(seed);
        data.setLevel(0);
        data.setCurrentXP(0);

        StatType mainStat = rollMainStat(slot, seeded, stack);
        data.setMainStat(mainStat);
        // The main stat starts at its base value; later levels change it through
        // recalculateMainStatValue.
        data.setMainStatValue(mainStat.getMainStatBase());

        // The number of starting substats depends on rarity and is drawn from the same seeded
        // Random.
        int subStatCount = RelicData.rollStartingSubStatCount(rarity, seeded);
        rollInitialSubStats(data, mainStat, subStatCount, seeded);

        saveRelicData(stack, data);

        VelroVelMod.LOGGER.debug("Assigned relic data to {}: MainStat={}, SubStats={}, Rarity={}",
                BuiltInRegistries.ITEM.getKey(stack.getItem()),
                mainStat.name(), data.getSubStats().size(), rarity.name());

        return true;
    }

    /**
     * Weighted pick: sum the weights, draw a roll in [0, total) and walk the running total.
     * Example: weights A=3 and B=1 give total 4; rolls 0 to 2 pick A and roll 3 picks B. Copying
     * into a LinkedHashMap keeps the source map's order and lets entries be removed without
     * touching the pool it came from.
     */
    private static StatType rollMainStat(EquipmentSlot slot, Random random, ItemStack stack) {
        Map<StatType, Integer> pool = new LinkedHashMap<>(StatType.getMainStatPool(slot));
        if (isToolCompatibilityBlacklisted(stack)) {
            pool.remove(StatType.DURABILITY_PERCENT);
        }
        // An empty pool falls back to ATK_FLAT; a non-empty pool needs a positive weight total,
        // because nextInt rejects zero.
        if (pool.isEmpty()) return StatType.ATK_FLAT;

        int totalWeight = 0;
        for (int w : pool.values()) totalWeight += w;

        int roll = random.nextInt(totalWeight);
        int cumulative = 0;
        for (Map.Entry<StatType, Integer> entry : pool.entrySet()) {
            cumulative += entry.getValue();
            if (roll < cumulative) return entry.getKey();
        }

        return pool.keySet().iterator().next();
    }

    /**
     * Excludes types already chosen in this call so no type repeats; the loop ends early when no
     * unused type remains, so a relic can get fewer substats than count.
     */
    private static void rollInitialSubStats(RelicData data, StatType mainStat, int count, Random random) {
        List<StatType> pool = StatType.getSubStatPool(mainStat);
        Set<StatType> usedTypes = new HashSet<>();

        for (int i = 0; i < count && !pool.isEmpty(); i++) {
            StatType chosen = rollWeightedSubStat(pool, usedTypes, random);
            if (chosen == null) break;
            usedTypes.add(chosen);

            double value = rollSubStatValue(chosen, random);

            data.getSubStats().add(new SubStat(chosen, value));
        }
    }

    // Creates fresh relic data for an item ascended to a higher tier. Only the original
    // substat types are kept; their values are rerolled, and any remaining starting slots
    // for the target rarity are filled with new weighted substats.
    public static RelicData createAscendedData(RelicData original, ItemRarityTier targetRarity,
                                               long seed, int ascensionLevel) {
        // The copy keeps the main stat and other stored fields; level and XP restart at zero, and
        // the main stat value is recomputed only after the ascension fields are set.
        RelicData ascended = original.copy();
        Random random = new Random(seed);

        ascended.setUpgradeSeed(seed);
        ascended.setLevel(0);
        ascended.setCurrentXP(0);
        ascended.setAscended(true);
        ascended.setAscensionLevel(ascensionLevel);
        ascended.recalculateMainStatValue();

        // The copy's substats are cleared, while the original's list is still read below for the
        // types to keep.
        ascended.getSubStats().clear();

        StatType mainStat = ascended.getMainStat();
        Set<StatType> usedTypes = new HashSet<>();
        if (mainStat != null) usedTypes.add(mainStat);

        // Types are kept in their original order, skipping nulls, the main stat and duplicates.
        List<StatType> preservedTypes = new ArrayList<>();
        for (SubStat sub : original.getSubStats()) {
            StatType type = sub.getType();
            if (type != null && !usedTypes.contains(type)) {
                preservedTypes.add(type);
                usedTypes.add(type);
            }
        }

        int rolledStartingSlots = RelicData.rollStartingSubStatCount(targetRarity, random);
        // Example: 3 kept types and a rolled count of 2 give 3 slots; the result is then capped by
        // getMaxSubStats, and any kept types beyond that cap are dropped by the break below.
        int totalStartingSlots = Math.max(preservedTypes.size(), rolledStartingSlots);
        totalStartingSlots = Math.min(totalStartingSlots, RelicData.getMaxSubStats());

        for (StatType type : preservedTypes) {
            if (ascended.getSubStats().size() >= totalStartingSlots) break;
            ascended.getSubStats().add(new SubStat(type, rollSubStatValue(type, random), 0));
        }

        // The remaining slots draw from the main stat's pool, excluding the main stat and the kept
        // types; the loop stops early once the pool runs out.
        List<StatType> pool = StatType.getSubStatPool(mainStat);
        while (ascended.getSubStats().size() < totalStartingSlots) {
            StatType chosen = rollWeightedSubStat(pool, usedTypes, random);
            if (chosen == null) break;
            usedTypes.add(chosen);
            ascended.getSubStats().add(new SubStat(chosen, rollSubStatValue(chosen, random), 0));
        }

        return ascended;
    }

    /**
     * Builds parallel lists of non-excluded types and their weights. A zero-weight type is listed
     * but can never be picked, since the running total does not rise past any roll at that step.
     * Example: weights 10, 0 and 5 give total 15; rolls 0 to 9 pick the first and rolls 10 to 14
     * the third. Returns null when nothing is available or the total is zero.
     */
    private static StatType rollWeightedSubStat(List<StatType> pool, Set<StatType> exclude, Random random) {
        List<StatType> available = new ArrayList<>();
        List<Integer> weights = new ArrayList<>();
        int totalWeight = 0;

        for (StatType type : pool) {
            if (exclude.contains(type)) continue;
            int weight = getEffectiveSubStatWeight(type);
            available.add(type);
            weights.add(weight);
            totalWeight += weight;
        }

        if (available.isEmpty() || totalWeight <= 0) return null;

        int roll = random.nextInt(totalWeight);
        int cumulative = 0;
        for (int i = 0; i < available.size(); i++) {
            cumulative += weights.get(i);
            if (roll < cumulative) return available.get(i);
        }

        return available.get(0);
    }

    /**
     * Picks one of the type's tier values with equal chance; a type with no tiers yields 0.
     */
    private static double rollSubStatValue(StatType type, Random random) {
        double[] tiers = type.getSubStatRollTiers();
        if (tiers.length == 0) return 0;
        return tiers[random.nextInt(tiers.length)];
    }

    /**
     * Returns the number of levels gained, or 0 when there is no data or the relic is already at
     * its rarity cap.
     */
    public static int addXP(ItemStack stack, int xpToAdd) {
        SpecialRelicItem specialRelic = getSpecialRelicItem(stack);
        if (specialRelic != null) {
            return specialRelic.addRelicXP(stack, xpToAdd);
        }

        if (!hasRelicData(stack)) return 0;

        RelicData data = getRelicData(stack);
        if (data == null) return 0;

        ItemRarityTier rarity = RarityManager.getRarityForDisplay(stack);
        if (rarity == null) rarity = ItemRarityTier.COMMON;
        int maxLevel = RelicData.getMaxLevel(rarity);

        if (data.getLevel() >= maxLevel) return 0;

        int levelsGained = 0;
        // Example with assumed costs: if getXPForLevel(1) were 100 and getXPForLevel(2) were 200,
        // adding 250 at level 0 would reach level 1 with 150 left over, and the loop would then
        // stop because 150 is below 200.
        data.setCurrentXP(data.getCurrentXP() + xpToAdd);

        while (data.getLevel() < maxLevel) {
            int xpNeeded = RelicData.getXPForLevel(data.getLevel() + 1);
            if (data.getCurrentXP() < xpNeeded) break;

            data.setCurrentXP(data.getCurrentXP() - xpNeeded);
            data.setLevel(data.getLevel() + 1);
            levelsGained++;

            data.recalculateMainStatValue();

            if (RelicData.isUpgradeMilestone(data.getLevel())) {
                processSubStatUpgrade(data);
            }
        }

        // XP left over at the cap is discarded, so a capped relic always shows zero progress.
        if (data.getLevel() >= maxLevel) {
            data.setCurrentXP(0);
        }

        // Saved even when no level was gained, because the XP total still changed.
        saveRelicData(stack, data);
        return levelsGained;
    }

    /**
     * Draws from a Random seeded by the relic's upgrade seed and current level, so a relic with
     * the same seed, level and substats always gets the same outcome; this is what lets
     * previewXPAdd match addXP. A new substat is added while there is room and an unused type
     * exists; otherwise one existing substat, chosen at random, is raised by a rolled tier value.
     */
    public static void processSubStatUpgrade(RelicData data) {
        long mixedSeed = data.getUpgradeSeed();
        // Mixes the stored seed with the level so that each milestone level draws a different
        // sequence.
        mixedSeed = mixedSeed * 6364136223846793005L + 1442695040888963407L;
        mixedSeed += (long) data.getLevel() * 2654435761L;
        // Folds the high bits into the low bits before the value seeds Random.
        mixedSeed ^= (mixedSeed >>> 16);
        Random seeded = new Random(mixedSeed);

        if (data.getSubStats().size() < RelicData.getMaxSubStats()) {
            Set<StatType> usedTypes = new HashSet<>();
            for (SubStat sub : data.getSubStats()) usedTypes.add(sub.getType());
            if (data.getMainStat() != null) usedTypes.add(data.getMainStat());

            List<StatType> pool = StatType.getSubStatPool(data.getMainStat());
            StatType newType = rollWeightedSubStat(pool, usedTypes, seeded);
            if (newType != null) {
                double value = rollSubStatValue(newType, seeded);
                data.getSubStats().add(new SubStat(newType, value));
                VelroVelMod.LOGGER.debug("Added new sub-stat {} at level {}", newType.name(), data.getLevel());
                return;
            }
        }

        // With no substats and none addable, the milestone changes nothing.
        if (!data.getSubStats().isEmpty()) {
            int index = seeded.nextInt(data.getSubStats().size());
            SubStat target = data.getSubStats().get(index);
            double upgrade = rollSubStatValue(target.getType(), seeded);
            target.upgrade(upgrade);
            VelroVelMod.LOGGER.debug("Upgraded sub-stat {} by {} at level {}",
                    target.getType().name(), upgrade, data.getLevel());
        }
    }

    // Mirrors the upgrade logic used in addXP() but operates on a detached copy of the data
    // and does NOT write to the item.
    public static RelicData previewXPAdd(ItemStack stack, int xpToAdd) {
        SpecialRelicItem specialRelic = getSpecialRelicItem(stack);
        if (specialRelic != null) {
            return specialRelic.previewRelicXPAdd(stack, xpToAdd);
        }

        if (!hasRelicData(stack)) return null;
        RelicData preview = getRelicData(stack);
        if (preview == null) return null;
        preview = preview.copy();

        ItemRarityTier rarity = RarityManager.getRarityForDisplay(stack);
        if (rarity == null) rarity = ItemRarityTier.COMMON;
        int maxLevel = RelicData.getMaxLevel(rarity);

        // At the cap, the unchanged data is returned rather than null; callers compare it with the
        // stored data to see what changed.
        if (preview.getLevel() >= maxLevel) return preview;

        preview.setCurrentXP(preview.getCurrentXP() + xpToAdd);

        while (preview.getLevel() < maxLevel) {
            int xpNeeded = RelicData.getXPForLevel(preview.getLevel() + 1);
            if (preview.getCurrentXP() < xpNeeded) break;

            preview.setCurrentXP(preview.getCurrentXP() - xpNeeded);
            preview.setLevel(preview.getLevel() + 1);
            preview.recalculateMainStatValue();

            // Because processSubStatUpgrade is seeded from the upgrade seed and level, the preview
            // rolls the same substats that addXP would roll for the same XP.
            if (RelicData.isUpgradeMilestone(preview.getLevel())) {
                processSubStatUpgrade(preview);
            }
        }

        if (preview.getLevel() >= maxLevel) {
            preview.setCurrentXP(0);
        }

        return preview;
    }

    /**
     * Total = XP for all completed levels plus the progress toward the next one; a stack without
     * data gives 0.
     */
    public static int getTotalXPInvested(ItemStack stack) {
        RelicData data = getRelicData(stack);
        if (data == null) return 0;
        return RelicData.getTotalXPToLevel(data.getLevel()) + data.getCurrentXP();
    }

    /**
     * Checks run in order: item class, name tokens, utility-tool exclusion, tags and abilities,
     * then attribute damage. A name match wins before the tool exclusion, so "diamond_sword" is a
     * weapon right away, while "iron_pickaxe" matches no weapon token, is found to be a pickaxe,
     * and returns false before any sweep or attack-damage check could count it.
     */
    public static boolean isWeapon(ItemStack stack) {
        if (stack.isEmpty()) return false;

        Item item = stack.getItem();
        if (isWeapon(item)) return true;

        Identifier id = BuiltInRegistries.ITEM.getKey(item);
        if (id == null) return false;

        String path = id.getPath().toLowerCase(Locale.ROOT);
        if (matchesWeaponName(path)) return true;
        if (isUtilityTool(stack)) return false;

        if (stack.is(Tags.Items.MELEE_WEAPON_TOOLS)
                || stack.is(Tags.Items.RANGED_WEAPON_TOOLS)
                || stack.is(Tags.Items.TOOLS_BOW)
                || stack.is(Tags.Items.TOOLS_CROSSBOW)
                || stack.is(Tags.Items.TOOLS_SPEAR)
                || stack.is(Tags.Items.TOOLS_MACE)
                || stack.canPerformAction(ItemAbilities.SWORD_SWEEP)
                || stack.canPerformAction(ItemAbilities.TRIDENT_THROW)) {
            return true;
        }

        return hasPositiveMainhandAttackDamage(stack);
    }

    /**
     * Class-based only; hasWeaponClassName accepts any item class whose name contains "weapon".
     */
    public static boolean isWeapon(Item item) {
        return item instanceof TridentItem
                || item instanceof MaceItem
                || item instanceof BowItem
                || item instanceof CrossbowItem
                || item instanceof ProjectileWeaponItem
                || hasWeaponClassName(item);
    }

    // Keeps pickaxes/axes/shovels/hoe-style tools out of the weapon relic pool, so that
    // a broad combat-ability check does not turn mining or farming gear into
    // MAINHAND relic weapons.
    public static boolean isUtilityTool(ItemStack stack) {
        if (stack.isEmpty()) return false;

        Item item = stack.getItem();
        Identifier id = BuiltInRegistries.ITEM.getKey(item);
        // An unregistered item gets an empty path, which matches no token, leaving only the class
        // and mining-speed checks.
        String path = id == null ? "" : id.getPath().toLowerCase(Locale.ROOT);
        // A weapon class or weapon name wins, so a path such as "steel_battle_axe" is never a
        // utility tool, even if its class extends AxeItem.
        if (isWeapon(item) || matchesWeaponName(path)) return false;

        return getUtilityToolKind(stack, path) != UtilityToolKind.NONE;
    }

    /**
     * Checks the item's default stack, so Equippable changes on an individual stack are not seen
     * here.
     */
    public static boolean isArmor(Item item) {
        return item != null && isArmor(item.getDefaultInstance());
    }

    public static boolean isArmor(ItemStack stack) {
        return getArmorSlot(stack) != null;
    }

    /**
     * Only the four armor slots count; an Equippable that targets any other slot yields null.
     */
    public static EquipmentSlot getArmorSlot(ItemStack stack) {
        if (stack.isEmpty()) return null;

        Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
        if (equippable == null) return null;

        EquipmentSlot slot = equippable.slot();
        return isArmorEquipmentSlot(slot) ? slot : null;
    }

    public static boolean isArmorEquipmentSlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.HEAD
                || slot == EquipmentSlot.CHEST
                || slot == EquipmentSlot.LEGS
                || slot == EquipmentSlot.FEET;
    }

    // Groups gear by vanilla-style armor materials. Examples:
    // iron_helmet + iron_chestplate -> minecraft:iron, leather_* -> minecraft:leather.
    // Other armor falls back to the item namespace plus its path with the slot suffix
    // removed, such as copper_helmet -> <namespace>:copper. Elytras have no material key.
    public static String getArmorMaterialKey(ItemStack stack) {
        if (getArmorSlot(stack) == null) return null;

        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id == null) return null;

        String path = id.getPath().toLowerCase(Locale.ROOT);
        // Elytra checks run before the prefix checks, so a path like "iron_elytra" still gets no
        // key.
        if (path.equals("elytra") || path.endsWith("_elytra") || path.endsWith("-elytra")) return null;

        if (path.startsWith("leather_")) return "minecraft:leather";
        if (path.startsWith("chainmail_")) return "minecraft:chainmail";
        // Both "golden_" and "gold_" paths share the gold key.
        if (path.startsWith("golden_") || path.startsWith("gold_")) return "minecraft:gold";
        if (path.startsWith("iron_")) return "minecraft:iron";
        if (path.startsWith("diamond_")) return "minecraft:diamond";
        if (path.startsWith("netherite_")) return "minecraft:netherite";
        if (path.startsWith("turtle_")) return "minecraft:turtle";

        // Strips one trailing slot word in underscore or hyphen form, for example "mythril-boots"
        // becomes "mythril"; a path without such a suffix is kept whole.
        String material = path
                .replaceFirst("_(helmet|chestplate|leggings|boots|head|chest|legs|feet)$", "")
                .replaceFirst("-(helmet|chestplate|leggings|boots|head|chest|legs|feet)$", "");
        return id.getNamespace() + ":" + material;
    }

    /**
     * Crit weights are scaled by the config multiplier, then rounded, with negative results
     * clamped to 0. Example: a weight of 10 with multiplier 0.5 gives 5, and with 0.04 gives 0.4,
     * which rounds to 0 and can no longer be picked.
     */
    private static int getEffectiveSubStatWeight(StatType type) {
        double weight = type.getSubStatWeight();
        if (type == StatType.CRIT_RATE || type == StatType.CRIT_DAMAGE) {
            weight *= RelicConfig.CRIT_SUB_STAT_WEIGHT_MULTIPLIER.get();
        }
        return Math.max(0, (int) Math.round(weight));
    }

    /**
     * Any match makes isWeapon return true. Plain axes are not listed; only the qualified axe
     * names in hasQualifiedAxeWeaponName count.
     */
    private static boolean matchesWeaponName(String path) {
        return hasWeaponToken(path, "sword")
                || hasWeaponToken(path, "katana")
                || hasWeaponToken(path, "blade")
                || hasWeaponToken(path, "dagger")
                || hasWeaponToken(path, "rapier")
                || hasWeaponToken(path, "spear")
                || hasWeaponToken(path, "trident")
                || hasWeaponToken(path, "mace")
                || hasBowName(path)
                || hasWeaponToken(path, "crossbow")
                || hasWeaponToken(path, "gun")
                || hasWeaponToken(path, "rifle")
                || hasWeaponToken(path, "pistol")
                || hasWeaponToken(path, "staff")
                || hasWeaponToken(path, "scythe")
                || hasQualifiedAxeWeaponName(path)
                || hasWeaponToken(path, "weapon");
    }

    /**
     * Class checks come first, then name tokens, then measured mining speeds.
     */
    private static UtilityToolKind getUtilityToolKind(ItemStack stack, String path) {
        Item item = stack.getItem();
        if (item instanceof AxeItem) return UtilityToolKind.AXE;
        if (item instanceof ShovelItem) return UtilityToolKind.SHOVEL;
        if (item instanceof HoeItem) return UtilityToolKind.HOE;

        UtilityToolKind named = getNamedUtilityKind(path);
        if (named != UtilityToolKind.NONE) return named;

        return detectUtilityKindByMiningBehavior(stack);
    }

    /**
     * Order matters: pickaxe-style names are tested before shovel, hoe and axe names, so
     * "diamond_paxel" is PICKAXE.
     */
    private static UtilityToolKind getNamedUtilityKind(String path) {
        if (hasWeaponToken(path, "pickaxe")
                || hasWeaponToken(path, "pickarang")
                || hasWeaponToken(path, "paxel")
                || hasWeaponToken(path, "drill")
                || hasWeaponToken(path, "mining_hammer")
                || hasWeaponToken(path, "rock_hammer")
                || hasToolSuffix(path, "excavator")) {
            return UtilityToolKind.PICKAXE;
        }
        if (hasWeaponToken(path, "shovel") || hasWeaponToken(path, "spade")) {
            return UtilityToolKind.SHOVEL;
        }
        if (hasWeaponToken(path, "hoe") || hasWeaponToken(path, "sickle")) {
            return UtilityToolKind.HOE;
        }
        if (hasWeaponToken(path, "hatchet")
                || hasWeaponToken(path, "lumberaxe")
                || hasWeaponToken(path, "lumber_axe")) {
            return UtilityToolKind.AXE;
        }
        return UtilityToolKind.NONE;
    }

    /**
     * Measures the best destroy speed on sample blocks for each tool kind. Anything not above 1.0
     * is NONE; ties go to pickaxe, then axe, then shovel, then hoe. Example: speeds of 8 on stone
     * and 8 on logs give PICKAXE.
     */
    private static UtilityToolKind detectUtilityKindByMiningBehavior(ItemStack stack) {
        float pickaxeSpeed = maxDestroySpeed(stack,
                Blocks.STONE.defaultBlockState(),
                Blocks.COBBLESTONE.defaultBlockState(),
                Blocks.IRON_ORE.defaultBlockState());
        float axeSpeed = maxDestroySpeed(stack,
                Blocks.OAK_LOG.defaultBlockState(),
                Blocks.OAK_WOOD.defaultBlockState(),
                Blocks.OAK_PLANKS.defaultBlockState());
        float shovelSpeed = maxDestroySpeed(stack,
                Blocks.DIRT.defaultBlockState(),
                Blocks.GRASS_BLOCK.defaultBlockState(),
                Blocks.SAND.defaultBlockState(),
                Blocks.GRAVEL.defaultBlockState());
        float hoeSpeed = maxDestroySpeed(stack,
                Blocks.HAY_BLOCK.defaultBlockState(),
                Blocks.NETHER_WART_BLOCK.defaultBlockState());

        float best = Math.max(Math.max(pickaxeSpeed, axeSpeed), Math.max(shovelSpeed, hoeSpeed));
        if (best <= 1.0F) return UtilityToolKind.NONE;
        if (pickaxeSpeed == best) return UtilityToolKind.PICKAXE;
        if (axeSpeed == best) return UtilityToolKind.AXE;
        if (shovelSpeed == best) return UtilityToolKind.SHOVEL;
        return UtilityToolKind.HOE;
    }

    /**
     * Starts at 1.0, so the result is never below 1.0 and an item no faster than that on every
     * sample block scores exactly 1.0.
     */
    private static float maxDestroySpeed(ItemStack stack, BlockState... states) {
        float best = 1.0F;
        for (BlockState state : states) {
            best = Math.max(best, stack.getDestroySpeed(state));
        }
        return best;
    }

    /**
     * Uses reflection with two method shapes: a no-argument getAttributeModifiers whose result has
     * modifiers(), then a variant taking an EquipmentSlot. Any exception in the first try moves on
     * to the second; a failure there returns false.
     */
    private static boolean hasPositiveMainhandAttackDamage(ItemStack stack) {
        try {
            Object modifiers = stack.getClass().getMethod("getAttributeModifiers").invoke(stack);
            Object entries = modifiers.getClass().getMethod("modifiers").invoke(modifiers);
            if (hasPositiveAttackDamageEntry(entries)) return true;
        } catch (Exception ignored) {
        }

        try {
            Object modifiers = stack.getClass().getMethod("getAttributeModifiers", EquipmentSlot.class)
                    .invoke(stack, EquipmentSlot.MAINHAND);
            return hasPositiveAttackDamageEntry(modifiers);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Entries are matched by their string form containing "attack_damage", so any entry whose text
     * mentions it is examined further.
     */
    private static boolean hasPositiveAttackDamageEntry(Object entries) {
        if (!(entries instanceof Iterable<?> iterable)) return false;

        for (Object entry : iterable) {
            String entryText = String.valueOf(entry).toLowerCase(Locale.ROOT);
            if (!entryText.contains("attack_damage")) continue;

            // The amount must be above zero; an unreadable amount reads as 0 and the entry is
            // skipped.
            double amount = readModifierAmount(entry);
            if (amount > 0.0D && appliesToMainHand(entry)) return true;
        }

        return false;
    }

    /**
     * Tries amount() first, then getAmount() if that method is missing; any other failure gives 0.
     */
    private static double readModifierAmount(Object entry) {
        try {
            Object modifier = entry.getClass().getMethod("modifier").invoke(entry);
            try {
                return ((Number) modifier.getClass().getMethod("amount").invoke(modifier)).doubleValue();
            } catch (NoSuchMethodException ignored) {
                return ((Number) modifier.getClass().getMethod("getAmount").invoke(modifier)).doubleValue();
            }
        } catch (Exception ignored) {
            return 0.0D;
        }
    }

    private static boolean appliesToMainHand(Object entry) {
        try {
            Object slot = entry.getClass().getMethod("slot").invoke(entry);
            String slotText = String.valueOf(slot).toLowerCase(Locale.ROOT);
            // Any slot text containing hand or any counts, except the off hand.
            return slotText.contains("mainhand")
                    || slotText.contains("main_hand")
                    || (slotText.contains("hand") && !slotText.contains("off"))
                    || slotText.contains("any");
        } catch (Exception ignored) {
            // An entry without a readable slot counts as applying to the main hand.
            return true;
        }
    }

    /**
     * Substring matches, so "netherite_battle_axe" and "greataxe_of_x" both qualify.
     */
    private static boolean hasQualifiedAxeWeaponName(String path) {
        return path.contains("battle_axe") || path.contains("battle-axe") || path.contains("battleaxe")
                || path.contains("war_axe") || path.contains("war-axe") || path.contains("waraxe")
                || path.contains("great_axe") || path.contains("great-axe") || path.contains("greataxe")
                || path.contains("double_axe") || path.contains("double-axe") || path.contains("doubleaxe")
                || path.contains("axe_hand") || path.contains("axe-hand") || path.contains("axehand")
                || path.endsWith("_axe_haki") || path.endsWith("-axe-haki");
    }

    /**
     * Plain endsWith(token) already matches suffixes without a separator, so "longsword" counts
     * for "sword". A token in the middle needs separators on both sides, as in "iron_sword_mk2",
     * and a token at the start needs a trailing separator, as in "sword_of_x".
     */
    private static boolean hasWeaponToken(String path, String token) {
        return path.equals(token)
                || path.endsWith(token)
                || path.contains("_" + token + "_")
                || path.contains("-" + token + "-")
                || path.startsWith(token + "_")
                || path.startsWith(token + "-")
                || path.endsWith("_" + token)
                || path.endsWith("-" + token);
    }

    /**
     * Accepts the same paths as hasWeaponToken for the given token.
     */
    private static boolean hasToolSuffix(String path, String token) {
        return hasWeaponToken(path, token) || path.endsWith("_" + token) || path.endsWith("-" + token);
    }

    /**
     * A bare "bow" must be the whole path or be separated at one end, so "rainbow" does not match
     * but "elven_bow", "bow_of_x" and "longbow" do.
     */
    private static boolean hasBowName(String path) {
        return hasWeaponToken(path, "crossbow")
                || path.equals("bow")
                || path.endsWith("_bow")
                || path.endsWith("-bow")
                || path.startsWith("bow_")
                || path.startsWith("bow-")
                || path.endsWith("longbow")
                || path.endsWith("shortbow")
                || path.endsWith("warbow");
    }

    /**
     * Checks the fully qualified class name in lower case, so a package segment such as
     * ".weapons." is enough to match.
     */
    private static boolean hasWeaponClassName(Item item) {
        String className = item.getClass().getName().toLowerCase(Locale.ROOT);
        return className.contains(".weapon")
                || className.contains(".weapons")
                || className.contains("weapon")
                || className.contains("battleaxe")
                || className.contains("battle_axe");
    }

    /**
     * Combines the item's identity hash with the custom-data hash; other components are not
     * included, so changing them does not invalidate a cached entry.
     */
    private static int getStackDataSignature(ItemStack stack) {
        CustomData customData = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        int result = System.identityHashCode(stack.getItem());
        result = 31 * result + customData.hashCode();
        return result;
    }

    /**
     * Removes only the entry for this exact stack object.
     */
    private static void clearRelicCache(ItemStack stack) {
        synchronized (RELIC_DATA_CACHE) {
            RELIC_DATA_CACHE.remove(stack);
        }
    }

    /**
     * Holds a private copy of the parsed data plus the item and signature it was parsed from.
     */
    private static final class RelicCacheEntry {
        private final Item item;
        private final int signature;
        private final RelicData data;

        private RelicCacheEntry(ItemStack stack, int signature, RelicData data) {
            this.item = stack.getItem();
            this.signature = signature;
            this.data = data.copy();
        }

        /**
         * Valid only while the stack still holds the same item instance and its custom data hashes
         * to the stored signature.
         */
        private boolean matches(ItemStack stack, int signature) {
            return item == stack.getItem() && this.signature == signature;
        }
    }
}
