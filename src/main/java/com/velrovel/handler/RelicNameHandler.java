/*
 * Rewrites the first tooltip line, the item name, of relic items that are leveled (when the config
 * shows levels) or ascended, adding a "+level " prefix and an " (A<ascension>)" suffix; for
 * example level 3 and ascension 2 turn "Iron Sword" into "+3 Iron Sword (A2)". Added text is bold,
 * using a per-character gradient from createChromaText for chroma rarity tiers and the tier's base
 * color otherwise. Special relics are left untouched.
 */
package com.velrovel.handler;

import com.itemrarity.rarity.ItemRarityTier;
import com.itemrarity.rarity.RarityManager;
import com.velrovel.config.RelicConfig;
import com.velrovel.core.RelicData;
import com.velrovel.core.RelicDataManager;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/**
 * Client-only handler that formats relic item names with color and level prefix.
 */
@OnlyIn(Dist.CLIENT)
public class RelicNameHandler {

    /**
     * Highest priority means lower-priority tooltip listeners receive the rewritten name line.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onItemTooltip(ItemTooltipEvent event) {
        if (!RelicConfig.isRelicSystemEnabled()) return;

        ItemStack stack = event.getItemStack();
        
        // Check if this is a special relic (self-managed name)
        if (RelicDataManager.isSpecialRelic(stack)) {
            return; // Let the special relic handle its own name
        }
        
        if (stack.isEmpty() || !RelicDataManager.hasRelicData(stack)) return;
        
        RelicData data = RelicDataManager.getRelicData(stack);
        if (data == null || data.getMainStat() == null) return;
        
        boolean showLevel = RelicConfig.shouldShowLevelInName();
        
        // Only modify name for leveled or ascended relics
        if (!(showLevel && data.getLevel() > 0) && !data.isAscended()) return;
        
        ItemRarityTier rarity = RarityManager.getRarityForDisplay(stack);
        // If no rarity tag, use common as fallback but still show level
        if (rarity == null) rarity = ItemRarityTier.COMMON;
        
        // Index 0 holds the name, so an empty tooltip leaves nothing to rewrite.
        if (event.getToolTip().isEmpty()) return;
        Component originalName = event.getToolTip().get(0);
        
        StringBuilder prefix = new StringBuilder();
        if (showLevel && data.getLevel() > 0) {
            prefix.append("+").append(data.getLevel()).append(" ");
        }
        
        MutableComponent newName = Component.literal("");
        
        if (!prefix.isEmpty()) {
            if (rarity.hasChroma()) {
                newName.append(createChromaText(prefix.toString(), rarity));
            } else {
                Style prefixStyle = Style.EMPTY
                    .withColor(TextColor.fromRgb(rarity.getBaseColor()))
                    .withBold(true);
                newName.append(Component.literal(prefix.toString()).setStyle(prefixStyle));
            }
        }
        
        // The original name is copied with its own style and placed between prefix and suffix.
        newName.append(originalName.copy());
        
        if (data.isAscended()) {
            String ascendedSuffix = " (A" + data.getAscensionLevel() + ")";
            if (rarity.hasChroma()) {
                newName.append(createChromaText(ascendedSuffix, rarity));
            } else {
                Style suffixStyle = Style.EMPTY
                    .withColor(TextColor.fromRgb(rarity.getBaseColor()))
                    .withBold(true);
                newName.append(Component.literal(ascendedSuffix).setStyle(suffixStyle));
            }
        }
        
        // The name line is replaced in place, leaving every other tooltip line as it was.
        event.getToolTip().set(0, newName);
    }
    
    /**
     * Creates chroma-colored text, one color per character.
     */
    private Component createChromaText(String text, ItemRarityTier rarity) {
        MutableComponent result = Component.literal("");
        char[] chars = text.toCharArray();
        
        // Each character becomes its own bold component colored by getChromaColorForChar(index,
        // length); for "+3 " that is indices 0, 1 and 2 with length 3, the trailing space
        // included.
        for (int i = 0; i < chars.length; i++) {
            int color = rarity.getChromaColorForChar(i, chars.length);
            Style style = Style.EMPTY
                .withColor(TextColor.fromRgb(color))
                .withBold(true);
            result.append(Component.literal(String.valueOf(chars[i])).setStyle(style));
        }
        
        return result;
    }
}
