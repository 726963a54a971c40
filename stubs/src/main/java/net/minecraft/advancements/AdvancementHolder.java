// Stand-in for Minecraft's AdvancementHolder (host, not rebuilt): an advancement's id and criterion names.
package net.minecraft.advancements;

import java.util.Set;
import net.minecraft.resources.Identifier;

/**
 * The game's holder carries an Advancement value, which holds the criteria.
 */
public record AdvancementHolder(Identifier id, Set<String> criteria) {
}
