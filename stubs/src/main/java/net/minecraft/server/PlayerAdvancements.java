// Stand-in for Minecraft's PlayerAdvancements (host, not rebuilt): one player's awarded criteria.
package net.minecraft.server;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;

public class PlayerAdvancements {
    private final Map<Identifier, Set<String>> awarded = new HashMap<>();

    /** True when the criterion belongs to the advancement and was not yet awarded. */
    public boolean award(AdvancementHolder advancement, String criterion) {
        if (!advancement.criteria().contains(criterion)) {
            return false;
        }
        // No rewards, announcement or event follow, unlike Minecraft's award.
        return awarded.computeIfAbsent(advancement.id(), k -> new HashSet<>()).add(criterion);
    }

    /** The criteria awarded so far for the advancement id (empty when none). */
    public Set<String> getAwardedCriteria(Identifier advancement) {
        return Set.copyOf(awarded.getOrDefault(advancement, Set.of()));
    }
}
