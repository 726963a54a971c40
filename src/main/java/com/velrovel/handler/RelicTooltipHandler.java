/*
 * Appends a structured relic block to item tooltips on the client. The block holds a header with
 * level, reroll count and ascension, then the main stat, the unlocked and still-locked sub-stats,
 * an XP bar or max marker, the wearer's set bonus progress, and a closing hint. The event handler
 * calls the builder methods in order and passes one insertion index through them, so each new line
 * lands directly after the previous one. Two bounded static maps remember each stack object's last
 * sub-stat upgrade counts and flash start times. This lets a sub-stat that just gained an upgrade
 * stay highlighted for a few seconds across repeated tooltip builds. Column alignment relies on
 * measuring text with the client font.
 */
package com.velrovel.handler;

import com.itemrarity.rarity.ItemRarityTier;
import com.itemrarity.rarity.RarityManager;
import com.velrovel.config.RelicConfig;
import com.velrovel.core.RelicData;
import com.velrovel.core.RelicDataManager;
import com.velrovel.core.SetBonusManager;
import com.velrovel.core.StatType;
import com.velrovel.core.SubStat;
import com.velrovel.util.RelicStatDisplay;
import com.velrovel.util.RelicText;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/**
 * Enhanced Relic Tooltip Handler
 * 
 * Provides a clean, organized tooltip display with:
 * - Clear visual hierarchy with section dividers
 * - Color-coded stats with icons
 * - Progress bars for XP and upgrades
 * - Separate set bonus section
 * - Context-aware information
 */
@OnlyIn(Dist.CLIENT)
public class RelicTooltipHandler {
    
    // UI Constants
    private static final String BAR_FILLED = "\u2588";
    private static final String BAR_EMPTY = "\u2591";
    /**
     * Number of cells in the XP bar; the filled cell count is progress times this, truncated.
     */
    private static final int BAR_LENGTH = 10;
    private static final String DOT_FILLED = "\u25cf";
    private static final String DOT_EMPTY = "\u25cb";
    /**
     * Heavy separators frame the whole block (at the top, under the header and before the hint);
     * light ones divide the sections inside it.
     */
    private static final String SEPARATOR_HEAVY = "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550";
    private static final String SEPARATOR_LIGHT = "\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500";
    
    // Colors
    private static final int COL_GOLD = 0xFFD700;
    private static final int COL_WHITE = 0xFFFFFF;
    private static final int COL_LIGHT_GRAY = 0xBBBBBB;
    private static final int COL_MID_GRAY = 0x888888;
    private static final int COL_DARK_GRAY = 0x555555;
    private static final int COL_GREEN = 0x55FF55;
    private static final int COL_CYAN = 0x55FFFF;
    private static final int COL_RED = 0xFF5555;
    /**
     * Used for a sub-stat's arrow, name, value, dots and label during its flash window; the arrow
     * alternates between this and gold.
     */
    private static final int COL_UPGRADE_FLASH = 0xFFFF44;
    
    // Track sub-stat upgrades per item (item identity hash -> last seen upgrade counts)
    // Flash array: index = sub-stat slot, value = time in ms when it started flashing (0 = not flashing)
    private static final int MAX_FLASH_ENTRIES = 256;
    /**
     * Last seen upgrade count per sub-stat, keyed by the stack's identity hash. The map is in
     * access order, and removeEldestEntry drops the least recently accessed key once it holds more
     * than 256, so it cannot grow without bound.
     */
    private static final Map<Integer, int[]> prevUpgradeCounts = new LinkedHashMap<>(MAX_FLASH_ENTRIES, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<Integer, int[]> eldest) {
            return size() > MAX_FLASH_ENTRIES;
        }
    };
    /**
     * Flash start time in milliseconds per sub-stat, for the same keys and bounded the same way; 0
     * means that slot is not flashing. The two maps evict independently, so either may lack a key
     * the other still has.
     */
    private static final Map<Integer, long[]> upgradeFlashTick = new LinkedHashMap<>(MAX_FLASH_ENTRIES, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<Integer, long[]> eldest) {
            return size() > MAX_FLASH_ENTRIES;
        }
    };
    /**
     * Window after an upgrade is first seen during which the sub-stat is drawn highlighted.
     */
    private static final long FLASH_DURATION_MS = 4000; // 4 seconds
    
    /**
     * LOWEST priority makes this run after handlers at higher priorities, so lines they add are
     * already in the list when the insertion point is chosen.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onItemTooltip(ItemTooltipEvent event) {
        // Each guard returns before anything is added, leaving the tooltip untouched when the
        // system or its tooltip is disabled or the stack is not an ordinary relic with data.
        if (!RelicConfig.isRelicSystemEnabled()) return;
        if (!RelicConfig.SHOW_RELIC_TOOLTIP.get()) return;
        
        ItemStack stack = event.getItemStack();
        if (stack.isEmpty()) return;
        if (RelicDataManager.isSpecialRelic(stack)) return;
        if (!RelicDataManager.hasRelicData(stack)) return;
        
        RelicData data = RelicDataManager.getRelicData(stack);
        // The main stat is required because the main stat line reads its icon, short name and
        // color.
        if (data == null || data.getMainStat() == null) return;
        
        // Get visual rarity
        ItemRarityTier rarity = RarityManager.getRarityForDisplay(stack);
        // Falling back to COMMON keeps the later rarity lookups (max level, chroma, base color)
        // from receiving null.
        if (rarity == null) {
            rarity = ItemRarityTier.COMMON;
        }
        
        List<Component> tooltip = event.getToolTip();
        // The player can be null; the set bonus section checks for it before use.
        Player player = event.getEntity();
        
        // Find insertion point
        int insertIndex = findInsertIndex(tooltip);
        int maxLevel = RelicData.getMaxLevel(rarity);
        
        // === SECTION 1: HEADER ===
        tooltip.add(insertIndex++, Component.literal(""));
        tooltip.add(insertIndex++, styledText(SEPARATOR_HEAVY, COL_DARK_GRAY, false));
        
        // Relic Level and Rarity
        tooltip.add(insertIndex++, createRelicHeader(data, rarity, maxLevel));
        // Ascension marker
        if (data.isAscended()) {
            tooltip.add(insertIndex++, createAscensionLine(data, rarity));
        }
        tooltip.add(insertIndex++, styledText(SEPARATOR_HEAVY, COL_DARK_GRAY, false));
        
        // === SECTION 2: MAIN STATS ===
        EquipmentSlot equippedSlot = RelicStatDisplay.detectEquippedSlot(player, stack);
        tooltip.add(insertIndex++, sectionLabel(RelicText.get("label.main_stat"), rarity));
        tooltip.add(insertIndex++, createMainStatLine(stack, equippedSlot, data, rarity));
        
        // === SECTION 3: SUB STATS ===
        // Show actual unlocked stats plus empty/locked slots for future upgrades
        int currentSubs = data.getSubStats().size();
        // Locked placeholder count is the smaller of the free sub-stat slots and the upgrade
        // milestones still reachable. For example, 2 of 4 slots used and 3 milestones left gives
        // min(2, 3) = 2 locked lines. At max level, or with every slot filled, it stays 0.
        int emptySlots = 0;
        if (data.getLevel() < maxLevel && currentSubs < RelicData.getMaxSubStats()) {
            // Count how many upgrade milestones remain
            int milestonesLeft = 0;
            // Starts at the level after the current one, so a milestone the relic has already
            // reached is not counted.
            for (int lvl = data.getLevel() + 1; lvl <= maxLevel; lvl++) {
                if (RelicData.isUpgradeMilestone(lvl)) milestonesLeft++;
            }
            emptySlots = Math.min(RelicData.getMaxSubStats() - currentSubs, milestonesLeft);
        }
        // The whole sub-stat section, separator included, is skipped when there is nothing to list
        // and nothing to reserve.
        if (currentSubs > 0 || emptySlots > 0) {
            tooltip.add(insertIndex++, styledText(SEPARATOR_LIGHT, COL_DARK_GRAY, false));
            tooltip.add(insertIndex++, sectionLabel(RelicText.get("label.sub_stats"), rarity));
            
            // Detect which sub-stats just changed compared to last render (flash on upgrade)
            boolean[] flashing = detectUpgradeFlashes(stack, data);
            
            // Show unlocked sub-stats
            for (int i = 0; i < data.getSubStats().size(); i++) {
                SubStat sub = data.getSubStats().get(i);
                // A null flags array (no sub-stats), or an index past its end, draws the line
                // without highlight.
                boolean flash = flashing != null && i < flashing.length && flashing[i];
                tooltip.add(insertIndex++, createSubStatLine(stack, equippedSlot, sub, flash));
            }
            
            // Show locked slots
            for (int i = 0; i < emptySlots; i++) {
                // Locked placeholders are always listed after the unlocked sub-stats.
                tooltip.add(insertIndex++, createLockedSubStatLine());
            }
        }
        
        // === SECTION 4: EXPERIENCE ===
        tooltip.add(insertIndex++, styledText(SEPARATOR_LIGHT, COL_DARK_GRAY, false));
        
        // Below max level the bar shows progress toward the next level; at max level a full bar
        // with the MAX label takes its place.
        if (data.getLevel() < maxLevel) {
            tooltip.add(insertIndex++, createXPLine(data, rarity));
        } else {
            tooltip.add(insertIndex++, createMaxLevelLine(rarity));
        }
        
        // === SECTION 5: SET BONUSES ===
        if (RelicConfig.areSetBonusesEnabled() && RelicConfig.SHOW_SET_BONUSES_TOOLTIP.get() && player != null) {
            // Set bonuses need the player to count worn pieces. The returned index already
            // accounts for however many lines the section added, zero included.
            insertIndex = addSetBonusSection(tooltip, insertIndex, stack, player);
        }
        
        // === SECTION 6: HINTS ===
        tooltip.add(insertIndex++, styledText(SEPARATOR_HEAVY, COL_DARK_GRAY, false));
        
        // The hint follows max level as well: a leveling hint before it is reached, a reroll hint
        // after.
        if (data.getLevel() < maxLevel) {
            tooltip.add(insertIndex++, styledText(RelicText.get("tooltip.level_hint"), COL_MID_GRAY, false));
        } else {
            tooltip.add(insertIndex++, styledText(RelicText.get("tooltip.reroll_hint"), COL_MID_GRAY, false));
        }
    }
    
    // ==================== STRUCTURED BUILDERS ====================
    
    private int findInsertIndex(List<Component> tooltip) {
        // Scans from the bottom for the last line whose text is empty. A blank at index 2 or later
        // becomes the insertion point, so the relic block goes right before it and that blank
        // stays below. For example, lines [name, a, b, blank, footer] give index 3. With no blank,
        // or a blank at index 0 or 1, the block goes after the first two lines, or at the end of a
        // shorter list.
        int lastBlankIndex = -1;
        for (int i = tooltip.size() - 1; i >= 0; i--) {
            if (tooltip.get(i).getString().isEmpty()) {
                lastBlankIndex = i;
                break;
            }
        }
        if (lastBlankIndex > 1) {
            return lastBlankIndex;
        }
        return Math.min(tooltip.size(), 2);
    }
    
    private Component createRelicHeader(RelicData data, ItemRarityTier rarity, int maxLevel) {
        // The reroll tag is appended only after at least one reroll; a relic rerolled twice ends
        // with [R2].
        String text = "  \u2726 " + RelicText.get("tooltip.relic_level", data.getLevel(), maxLevel);
        if (data.getRerollCount() > 0) {
            text += " [R" + data.getRerollCount() + "]";
        }
        text += " \u2726";
        
        // Apply chroma color for rarities that have it
        if (rarity.hasChroma()) {
            // Chroma rarities color each character separately and other rarities use one base
            // color; both are bold.
            return createChromaText(text, rarity, true);
        } else {
            return styledText(text, rarity.getBaseColor(), true);
        }
    }
    
    /** Show the ascension marker line: ✧ Ascended [Roman] */
    private Component createAscensionLine(RelicData data, ItemRarityTier rarity) {
        // Ascension levels outside 1 to 6 show as ?, because roman covers only that range.
        String text = "  ✧ " + RelicText.get("tooltip.ascended", roman(data.getAscensionLevel()));
        if (rarity != null && rarity.hasChroma()) {
            return createChromaText(text, rarity, true);
        }
        // With a null rarity the line falls back to gold.
        int color = rarity != null ? rarity.getBaseColor() : COL_GOLD;
        return styledText(text, color, true);
    }
    
    /**
     * Labels are indented two spaces and take the rarity's chroma or base color, with mid gray
     * when no rarity is given.
     */
    private Component sectionLabel(String label, ItemRarityTier rarity) {
        if (rarity != null && rarity.hasChroma()) {
            return createChromaText("  " + label, rarity, false);
        }
        int color = rarity != null ? rarity.getBaseColor() : COL_MID_GRAY;
        return styledText("  " + label, color, false);
    }

    /**
     * Maps 1 to 6 to Roman numerals; any other value, zero and negatives included, gives ?.
     */
    private static String roman(int v) {
        return switch (v) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            case 6 -> "VI";
            default -> "?";
        };
    }
    
    private Component createMainStatLine(ItemStack stack, EquipmentSlot slot, RelicData data, ItemRarityTier rarity) {
        StatType mainStat = data.getMainStat();
        // The main stat uses the same per-type palette as sub-stats, so a stat keeps its color in
        // either role.
        int statColor = getSubStatColor(mainStat);
        
        MutableComponent line = Component.literal("   ");
        line.append(styledText(mainStat.getIcon() + " ", statColor, false));
        // Use pixel-width padding so the value column stays aligned across languages
        String name = RelicText.statShort(mainStat.name());
        // Padding the name to the shared pixel column makes the value start at the same x position
        // on main and sub-stat lines.
        line.append(styledText(padToPixelWidth(name, getNameColPixels()), statColor, false));
        
        // The value is drawn bold in the stat color and is not padded, since nothing follows it on
        // this line.
        String valueStr = RelicStatDisplay.formatBonus(stack, mainStat, data.getMainStatValue(), slot);
        line.append(Component.literal(valueStr)
            .setStyle(Style.EMPTY.withColor(TextColor.fromRgb(statColor)).withBold(true)));
        return line;
    }
    
    private Component createSubStatLine(ItemStack stack, EquipmentSlot slot, SubStat sub, boolean isFlashing) {
        StatType type = sub.getType();
        int upgrades = sub.getUpgradeCount();
        int iconColor = getSubStatColor(type);
        
        MutableComponent line = Component.literal("   ");
        
        // Flash arrow pointing up for stats that just upgraded
        if (isFlashing) {
            // Pulsing effect: alternate between bright yellow and gold based on time
            long t = System.currentTimeMillis() % 1000;
            // The arrow switches color every 500 ms of wall clock time, yellow in the first half
            // of each second and gold in the second. The change only shows when the tooltip is
            // built again.
            int flashColor = t < 500 ? COL_UPGRADE_FLASH : COL_GOLD;
            line.append(styledText("\u2191", flashColor, true));
        }
        
        line.append(styledText(type.getIcon() + " ", iconColor, false));
        
        // Stat name: use flash color when recently upgraded
        int nameColor = isFlashing ? COL_UPGRADE_FLASH : iconColor;
        line.append(styledText(padToPixelWidth(RelicText.statShort(type.name()), getNameColPixels()), nameColor, false));
        
        // Value column: pixel-padded so the upgrade dots line up
        String valueStr = RelicStatDisplay.formatBonus(stack, type, sub.getValue(), slot);
        // flashing color highlights changed value
        int valueColor = isFlashing ? COL_UPGRADE_FLASH : (upgrades > 0 ? COL_CYAN : iconColor);
        // Value color priority is flash yellow first, then cyan once the stat has at least one
        // upgrade, then the stat color. The fixed 48-pixel padding starts the dots in one column.
        line.append(styledText(padToPixelWidth(valueStr, 48), valueColor, isFlashing));
        
        // Show upgrade bar (5 slots)
        if (upgrades > 0) {
            // Filled dots number min(upgrades, 5) and empty dots fill up to 5. Two upgrades give
            // two filled and three empty; seven give five filled, and the empty loop does not run
            // because it starts at 7.
            int maxDots = 5;
            StringBuilder dots = new StringBuilder();
            for (int i = 0; i < Math.min(upgrades, maxDots); i++) {
                dots.append(DOT_FILLED);
            }
            for (int i = upgrades; i < maxDots; i++) {
                dots.append(DOT_EMPTY);
            }
            int dotColor = isFlashing ? COL_UPGRADE_FLASH : COL_CYAN;
            line.append(styledText(dots.toString(), dotColor, false));
            
            // Show the "new" label for freshly upgraded stats
            if (isFlashing) {
                // The new label appears only alongside the dots, so a flashing sub-stat with zero
                // upgrades shows no label.
                line.append(styledText(" " + RelicText.get("label.new"), COL_UPGRADE_FLASH, true));
            }
        }
        return line;
    }
    
    private Component createLockedSubStatLine() {
        // Uses the same indent and name column width as a sub-stat line, so the lock label lines
        // up with the values above it.
        MutableComponent line = Component.literal("   ");
        line.append(styledText("\u25cb ", COL_DARK_GRAY, false));
        line.append(styledText(padToPixelWidth("???", getNameColPixels()), COL_DARK_GRAY, false));
        line.append(styledText(RelicText.get("label.locked"), COL_DARK_GRAY, true));
        return line;
    }
    
    private Component createXPLine(RelicData data, ItemRarityTier rarity) {
        int currentXP = data.getCurrentXP();
        // XP needed is the amount for the next level; a non-positive value is clamped to 1 so the
        // division below cannot divide by zero.
        int xpNeeded = RelicData.getXPForLevel(data.getLevel() + 1);
        if (xpNeeded <= 0) xpNeeded = 1;
        
        float progress = Math.min(1.0f, (float) currentXP / xpNeeded);
        // Progress is capped at 1 and truncated into cells. For example, 45 of 120 XP gives 0.375:
        // 3 filled cells, 7 empty and 37 percent.
        int filled = (int) (progress * BAR_LENGTH);
        
        MutableComponent line = Component.literal("  ");
        line.append(styledText(RelicText.get("label.exp") + " ", COL_LIGHT_GRAY, false));
        
        // Filled part of the XP bar
        if (filled > 0) {
            StringBuilder bar = new StringBuilder();
            for (int i = 0; i < filled; i++) {
                bar.append(BAR_FILLED);
            }
            // Chroma rarities use their base color, all others green
            int barColor;
            if (rarity.hasChroma()) {
                barColor = rarity.getBaseColor();
            } else {
                barColor = COL_GREEN;
            }
            line.append(styledText(bar.toString(), barColor, false));
        }
        
        // Empty bar
        int empty = BAR_LENGTH - filled;
        // Empty cells fill the remainder, so the bar always spans BAR_LENGTH cells.
        if (empty > 0) {
            StringBuilder bar = new StringBuilder();
            for (int i = 0; i < empty; i++) {
                bar.append(BAR_EMPTY);
            }
            line.append(styledText(bar.toString(), COL_DARK_GRAY, false));
        }
        
        // XP text
        int pctInt = (int) (progress * 100);
        // The raw numbers are shown uncapped, so XP above the requirement prints as it is while
        // the percent stops at 100.
        String xpText = " " + currentXP + "/" + xpNeeded + " (" + pctInt + "%)";
        line.append(styledText(xpText, COL_MID_GRAY, false));
        
        return line;
    }
    
    private Component createMaxLevelLine(ItemRarityTier rarity) {
        MutableComponent line = Component.literal("  ");
        line.append(styledText(RelicText.get("label.exp") + " ", COL_LIGHT_GRAY, false));
        
        // Full bar: base color for chroma rarities, otherwise green
        StringBuilder bar = new StringBuilder();
        for (int i = 0; i < BAR_LENGTH; i++) {
            bar.append(BAR_FILLED);
        }
        int barColor = rarity.hasChroma() ? rarity.getBaseColor() : COL_GREEN;
        line.append(styledText(bar.toString(), barColor, false));
        line.append(styledText(" ", COL_MID_GRAY, false));
        
        // MAX text
        if (rarity.hasChroma()) {
            // MAX matches the rarity: chroma letters for chroma rarities, bold gold otherwise.
            line.append(createChromaText(RelicText.get("label.max"), rarity, true));
        } else {
            line.append(styledText(RelicText.get("label.max"), COL_GOLD, true));
        }
        
        return line;
    }
    
    /**
     * Add set bonus section to tooltip.
     */
    private int addSetBonusSection(List<Component> tooltip, int insertIndex, ItemStack stack, Player player) {
        // An item without a set gets no section, and the index comes back unchanged.
        SetBonusManager.SetIdentifier setId = SetBonusManager.getSetForItem(stack);
        if (setId == null) {
            return insertIndex;
        }
        
        int piecesWorn;
        String displayName;
        String desc2pc;
        String desc4pc;
        String lore;
        int maxPieces;
        boolean has4pc;
        
        // Custom sets count pieces with their own counter and report their own piece total; other
        // sets always use a total of 4.
        if (setId.type == SetBonusManager.SetType.CUSTOM) {
            piecesWorn = SetBonusManager.countCustomSetPieces(player, setId.id);
            displayName = SetBonusManager.getDisplayName(setId.id);
            desc2pc = RelicText.bonusDescription(SetBonusManager.getSetBonusValues(setId.id, 2));
            desc4pc = RelicText.bonusDescription(SetBonusManager.getSetBonusValues(setId.id, 4));
            lore = SetBonusManager.getSetLore(setId.id);
            maxPieces = SetBonusManager.getMaxPieces(setId.id);
            has4pc = SetBonusManager.hasFourPieceBonus(setId.id);
        } else {
            piecesWorn = SetBonusManager.countSetPieces(player, setId.id);
            displayName = SetBonusManager.getDisplayName(setId.id);
            desc2pc = RelicText.bonusDescription(SetBonusManager.getSetBonusValues(setId.id, 2));
            desc4pc = RelicText.bonusDescription(SetBonusManager.getSetBonusValues(setId.id, 4));
            lore = SetBonusManager.getSetLore(setId.id);
            maxPieces = 4;
            has4pc = SetBonusManager.hasFourPieceBonus(setId.id);
        }

        // Prefer configured translations of the set name and lore over the raw config text
        displayName = RelicText.configured(SetBonusManager.getSetNameKey(setId.id), displayName);
        lore        = RelicText.configured(SetBonusManager.getSetLoreKey(setId.id), lore);
        
        // With no pieces worn the section is hidden entirely, even though the item belongs to a
        // set.
        if (piecesWorn < 1) {
            return insertIndex;
        }
        
        tooltip.add(insertIndex++, styledText(SEPARATOR_LIGHT, COL_DARK_GRAY, false));

        // Header color depends on pieces worn: 4 or more green, 2 or 3 orange, 1 gray. For
        // example, 3 of 4 gives orange.
        int headerColor = piecesWorn >= 4 ? COL_GREEN : piecesWorn >= 2 ? 0xFFAA00 : COL_MID_GRAY;
        MutableComponent header = styledText(RelicText.get("tooltip.set_header", displayName, piecesWorn, maxPieces), headerColor, true);
        tooltip.add(insertIndex++, header);

        // Lore is shown in quotes and skipped when null or empty.
        if (lore != null && !lore.isEmpty()) {
            tooltip.add(insertIndex++, styledText("   \"" + lore + "\"", COL_MID_GRAY, false));
        }

        // 2-piece bonus
        boolean active2 = piecesWorn >= 2;
        // An active bonus gets a check mark and green text; an inactive one gets an open circle
        // and dark gray. The label is light gray only when the bonus is active.
        String mark2 = active2 ? "\u2714" : "\u25cb";
        int col2 = active2 ? COL_GREEN : COL_DARK_GRAY;
        // The 2-piece line always appears once at least one piece is worn.
        insertIndex = addWrappedBonusLine(tooltip, insertIndex, RelicText.get("label.two_piece"), desc2pc, mark2, col2, active2);

        // 4-piece bonus — shown whenever the set has one
        if (has4pc) {
            boolean active4 = piecesWorn >= 4;
            String mark4 = active4 ? "\u2714" : "\u25cb";
            int col4 = active4 ? COL_GREEN : COL_DARK_GRAY;
            insertIndex = addWrappedBonusLine(tooltip, insertIndex, RelicText.get("label.four_piece"), desc4pc, mark4, col4, active4);
        }
        
        // Returns the index after the last added line, so the caller keeps appending in order.
        return insertIndex;
    }
    
    /**
     * Add a set bonus line with word wrapping.
     * Wraps descriptions onto multiple lines if they exceed the max width.
     */
    private int addWrappedBonusLine(List<Component> tooltip, int insertIndex, String label, String desc, String mark, int col, boolean active) {
        // Maximum characters per line before wrapping (conservative estimate)
        final int MAX_LINE_CHARS = 40;
        // Limits count characters, not pixels. Continuation lines are indented by eight spaces
        // instead of repeating the mark and label.
        final String CONTINUATION_INDENT = "        "; // 8 spaces for continuation lines
        
        // Calculate if wrapping is needed
        String prefix = "   " + mark + " " + label + ": ";
        // prefix mirrors the first line's leading text so its length can be measured against the
        // limit.
        String fullLine = prefix + desc;
        
        if (fullLine.length() <= MAX_LINE_CHARS) {
            // Fits on one line
            MutableComponent line = Component.literal("   ");
            line.append(styledText(mark + " ", col, false));
            line.append(styledText(label + ": ", active ? COL_LIGHT_GRAY : COL_DARK_GRAY, false));
            line.append(styledText(desc, col, false));
            tooltip.add(insertIndex++, line);
        } else {
            // Need to wrap - split description at comma boundaries
            String[] parts = desc.split(", ");
            // Wrapping is greedy over the parts split at ", ". Each part joins the current line if
            // the result stays within 40 characters; otherwise the current line is emitted and the
            // part starts the next one.
            StringBuilder currentLine = new StringBuilder();
            boolean isFirstLine = true;
            
            for (int i = 0; i < parts.length; i++) {
                String part = parts[i];
                String separator = (i > 0) ? ", " : "";
                
                // Check if adding this part would exceed the line limit
                int currentLength = currentLine.length();
                // Example with a 14-character prefix and parts of 8, 13 and 6 characters. The
                // first part is taken outright, the second gives 14+8+2+13 = 37 and joins, and the
                // third gives 14+23+2+6 = 45 and wraps onto a continuation line.
                int firstLineLength = prefix.length() + currentLength + separator.length() + part.length();
                
                // First line includes the prefix, continuation lines the indent; both are checked against the same limit
                boolean wouldExceed;
                // A line always takes at least one part, so a part longer than the limit is
                // emitted whole rather than split.
                if (currentLine.length() == 0) {
                    // Always add first part
                    wouldExceed = false;
                } else if (isFirstLine) {
                    wouldExceed = firstLineLength > MAX_LINE_CHARS;
                } else {
                    wouldExceed = (CONTINUATION_INDENT.length() + currentLength + separator.length() + part.length()) > MAX_LINE_CHARS;
                }
                
                if (wouldExceed) {
                    // Output current line and start a new one
                    if (isFirstLine) {
                        // The first emitted line carries the mark and label; clearing isFirstLine
                        // switches later checks and output to the indented form.
                        MutableComponent line = Component.literal("   ");
                        line.append(styledText(mark + " ", col, false));
                        line.append(styledText(label + ": ", active ? COL_LIGHT_GRAY : COL_DARK_GRAY, false));
                        line.append(styledText(currentLine.toString(), col, false));
                        tooltip.add(insertIndex++, line);
                        isFirstLine = false;
                    } else {
                        tooltip.add(insertIndex++, styledText(CONTINUATION_INDENT + currentLine.toString(), col, false));
                    }
                    // The part that did not fit opens the new line.
                    currentLine = new StringBuilder(part);
                } else {
                    if (currentLine.length() > 0) {
                        currentLine.append(", ");
                    }
                    currentLine.append(part);
                }
            }
            
            // Output remaining content
            if (currentLine.length() > 0) {
                // The remainder goes out as the first line if nothing was emitted yet, and as a
                // continuation otherwise.
                if (isFirstLine) {
                    MutableComponent line = Component.literal("   ");
                    line.append(styledText(mark + " ", col, false));
                    line.append(styledText(label + ": ", active ? COL_LIGHT_GRAY : COL_DARK_GRAY, false));
                    line.append(styledText(currentLine.toString(), col, false));
                    tooltip.add(insertIndex++, line);
                } else {
                    tooltip.add(insertIndex++, styledText(CONTINUATION_INDENT + currentLine.toString(), col, false));
                }
            }
        }
        
        return insertIndex;
    }
    
    /**
     * Create lock line for locked relics.
     */
    private Component createLockLine() {
        // Builds a red lock line: an icon, a bold label, then a gray hint after a dash.
        MutableComponent line = Component.literal("  ");
        line.append(styledText("\u26bf ", COL_RED, false));
        line.append(styledText(RelicText.get("tooltip.locked"), COL_RED, true));
        line.append(styledText("  \u2014 " + RelicText.get("tooltip.locked_hint"), COL_MID_GRAY, false));
        return line;
    }
    
    // ==================== HELPERS ====================
    
    /**
     * Compare current sub-stat upgrade counts against the last snapshot.
     * Returns an array (parallel to data.getSubStats()) where true = this stat just upgraded.
     * Flash persists for FLASH_DURATION_MS after the upgrade is first seen.
     * Returns null if the item has no sub-stats yet.
     */
    private boolean[] detectUpgradeFlashes(ItemStack stack, RelicData data) {
        List<SubStat> subs = data.getSubStats();
        // Returns null when there are no sub-stats; otherwise the flags array has one entry per
        // sub-stat, in list order.
        if (subs.isEmpty()) return null;
        
        // The key is the stack object's identity hash, so state follows that exact ItemStack
        // instance, not its contents; a separate copy of the same relic starts without a baseline.
        int key = System.identityHashCode(stack);
        int subCount = subs.size();
        int[] currentCounts = new int[subCount];
        for (int i = 0; i < subCount; i++) {
            currentCounts[i] = subs.get(i).getUpgradeCount();
        }
        
        boolean[] flash = new boolean[subCount];
        long now = System.currentTimeMillis();
        
        // Flashing needs a previous snapshot. The first time a key is seen, only the baseline is
        // recorded and nothing flashes.
        if (prevUpgradeCounts.containsKey(key)) {
            int[] prev = prevUpgradeCounts.get(key);
            // Get or create the flash tick array
            long[] ticks = upgradeFlashTick.computeIfAbsent(key, k -> new long[subCount]);
            // Grow the tick array if sub-stat count increased
            if (ticks.length < subCount) {
                // Existing flash times are copied over, and each newly added sub-stat slot gets
                // the current time. A sub-stat that appeared since the last build therefore
                // flashes even though its upgrade count did not rise.
                long[] newTicks = new long[subCount];
                System.arraycopy(ticks, 0, newTicks, 0, ticks.length);
                for (int i = ticks.length; i < subCount; i++) newTicks[i] = now; // new stat = always flash
                ticks = newTicks;
                upgradeFlashTick.put(key, ticks);
            }
            for (int i = 0; i < subCount; i++) {
                // Slots missing from the previous snapshot count as 0 upgrades.
                int prevCount = i < prev.length ? prev[i] : 0;
                if (currentCounts[i] > prevCount) {
                    ticks[i] = now; // Just upgraded — start/reset flash timer
                }
                // Example: an upgrade seen at 10000 ms keeps the flag true through 13999 ms; the
                // first build at 14000 or later clears the slot to 0, so it stops flashing.
                if (ticks[i] > 0 && (now - ticks[i]) < FLASH_DURATION_MS) {
                    flash[i] = true;
                } else {
                    ticks[i] = 0;
                }
            }
        } else {
            // First observation: don't flash (no prior baseline)
            upgradeFlashTick.put(key, new long[subCount]);
        }
        
        // The snapshot is replaced on every call, so each increase is detected once, and the
        // stored tick keeps it flashing afterwards.
        prevUpgradeCounts.put(key, currentCounts);
        return flash;
    }
    
    /**
     * Builds a literal with one RGB color and optional bold, the shared building block for every
     * line here.
     */
    private static MutableComponent styledText(String text, int rgb, boolean bold) {
        Style style = Style.EMPTY.withColor(TextColor.fromRgb(rgb));
        if (bold) {
            style = style.withBold(true);
        }
        return Component.literal(text).setStyle(style);
    }
    
    /**
     * Pads with spaces up to a character count; strings already at or past the width come back
     * unchanged.
     */
    private static String padRight(String str, int width) {
        if (str.length() >= width) return str;
        StringBuilder sb = new StringBuilder(str);
        while (sb.length() < width) {
            sb.append(' ');
        }
        return sb.toString();
    }
    
    /**
     * Pad a string so that its rendered pixel width reaches targetPixels.
     * Unlike char-count padding, this keeps columns aligned when glyph widths differ.
     */
    private static String padToPixelWidth(String str, int targetPixels) {
        // Reads the client font instance, which exists only on the client side where this class is
        // loaded.
        Font font = Minecraft.getInstance().font;
        int currentWidth = font.width(str);
        // Text already as wide as the target gets one trailing space, so it never runs into the
        // next column.
        if (currentWidth >= targetPixels) return str + " ";
        int spaceWidth = font.width(" ");
        // A space width of 0 or less falls back to 4 pixels, which keeps the division below from
        // dividing by zero.
        if (spaceWidth <= 0) spaceWidth = 4;
        // Rounds up so the result reaches at least the target. For example, 30 px of text, a 50 px
        // target and 4 px spaces give 20 / 4 = 5 spaces.
        int spacesNeeded = (int) Math.ceil((double)(targetPixels - currentWidth) / spaceWidth);
        StringBuilder sb = new StringBuilder(str);
        for (int i = 0; i < spacesNeeded; i++) sb.append(' ');
        return sb.toString();
    }

    /**
     * Returns the pixel width of the longest stat-short-name, plus a small gutter,
     * so every stat line has its value column aligned regardless of language.
     */
    private static int nameColPx = -1;
    private static int getNameColPixels() {
        // Computed on the first call and cached for the rest of the session; the > 0 test treats
        // the initial -1 as not yet computed.
        if (nameColPx > 0) return nameColPx;
        Font font = Minecraft.getInstance().font;
        int max = 0;
        for (StatType t : StatType.values()) {
            max = Math.max(max, font.width(RelicText.statShort(t.name())));
        }
        // Six pixels of gutter separate the widest name from the value column.
        nameColPx = max + 6; // add a little gutter
        return nameColPx;
    }
    
    /**
     * Get color for sub-stat type.
     */
    private int getSubStatColor(StatType type) {
        // Shared by main stat and sub-stat lines; any type not listed falls back to light gray.
        return switch (type) {
            // Combat stats
            case CRIT_RATE -> 0xFF5555;           // Red
            case CRIT_DAMAGE -> 0xFF7777;         // Light red
            case ATK_FLAT, ATK_PERCENT -> 0xFF9955;   // Orange
            
            // Defensive stats
            case DEF_FLAT, DEF_PERCENT -> 0x5599FF;   // Light blue
            case HP_FLAT, HP_PERCENT -> 0x55FF55;     // Green
            
            // Utility stats
            case MOVEMENT_SPEED -> 0xFFFF55;   // Yellow
            case ATTACK_SPEED -> 0xFFAA00;     // Gold
            case JUMP_SPEED -> 0x55FFFF;       // Cyan
            
            // Luck effects
            case LUCK_PERCENT -> 0xAA55FF;           // Purple
            case DURABILITY_PERCENT -> 0xAAAA55;      // Khaki
            
            default -> COL_LIGHT_GRAY;
        };
    }
    
    /**
     * Create text with per-character chroma colors for rarities that have chroma.
     */
    private Component createChromaText(String text, ItemRarityTier rarity, boolean bold) {
        // Each character becomes its own component, colored by the rarity from its position and
        // the total length, so the color pattern spans the whole string.
        MutableComponent result = Component.literal("");
        char[] chars = text.toCharArray();
        
        for (int i = 0; i < chars.length; i++) {
            int color = rarity.getChromaColorForChar(i, chars.length);
            Style style = Style.EMPTY.withColor(TextColor.fromRgb(color));
            if (bold) {
                style = style.withBold(true);
            }
            result.append(Component.literal(String.valueOf(chars[i])).setStyle(style));
        }
        
        return result;
    }
}
