// Stand-in for Minecraft's DefaultAttributes (host, not rebuilt): which attributes, with which base
// values, each entity type starts with. The loader adds the EntityAttributeModificationEvent entries here.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.EntityType;

public final class DefaultAttributes {
    private static final Map<EntityType<?>, Map<Holder<Attribute>, Double>> BY_TYPE = new LinkedHashMap<>();

    static {
        // Players' vanilla base values.
        add(EntityType.PLAYER, Attributes.MAX_HEALTH, 20.0);
        add(EntityType.PLAYER, Attributes.ARMOR, 0.0);
        add(EntityType.PLAYER, Attributes.ATTACK_DAMAGE, 1.0);
        add(EntityType.PLAYER, Attributes.ATTACK_SPEED, 4.0);
        add(EntityType.PLAYER, Attributes.MOVEMENT_SPEED, 0.1);
        add(EntityType.PLAYER, Attributes.LUCK, 0.0);
    }

    private DefaultAttributes() {
    }

    /** Adds the attribute to the type, at its default value. */
    public static void add(EntityType<?> type, Holder<Attribute> attribute) {
        add(type, attribute, attribute.value().getDefaultValue());
    }

    public static synchronized void add(EntityType<?> type, Holder<Attribute> attribute, double baseValue) {
        BY_TYPE.computeIfAbsent(type, t -> new LinkedHashMap<>()).put(attribute, baseValue);
    }

    /** Every living type's max health, armour and movement speed, then the type's own (a copy). */
    public static synchronized Map<Holder<Attribute>, Double> forType(EntityType<?> type) {
        Map<Holder<Attribute>, Double> result = new LinkedHashMap<>();
        // Every type, living or not, gets these three here; vanilla's living defaults hold more
        // attributes.
        result.put(Attributes.MAX_HEALTH, 20.0);
        result.put(Attributes.ARMOR, 0.0);
        result.put(Attributes.MOVEMENT_SPEED, 0.7);
        result.putAll(BY_TYPE.getOrDefault(type, Map.of()));
        return result;
    }
}
