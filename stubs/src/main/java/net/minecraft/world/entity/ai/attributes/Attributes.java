// Stand-in for Minecraft's Attributes (host, not rebuilt): the vanilla attributes this mod uses.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public class Attributes {
    public static final Holder<Attribute> ARMOR = holder("attribute.name.armor", 0.0, 0.0, 30.0);
    public static final Holder<Attribute> ATTACK_DAMAGE = holder("attribute.name.attack_damage", 2.0, 0.0, 2048.0);
    public static final Holder<Attribute> ATTACK_SPEED = holder("attribute.name.attack_speed", 4.0, 0.0, 1024.0);
    public static final Holder<Attribute> LUCK = holder("attribute.name.luck", 0.0, -1024.0, 1024.0);
    public static final Holder<Attribute> MAX_HEALTH = holder("attribute.name.max_health", 20.0, 1.0, 1024.0);
    public static final Holder<Attribute> MOVEMENT_SPEED = holder("attribute.name.movement_speed", 0.7, 0.0, 1024.0);

    private static Holder<Attribute> holder(String descriptionId, double defaultValue, double min, double max) {
        // Direct holders, not entries of an attribute registry as Minecraft's attributes are.
        return Holder.direct(new RangedAttribute(descriptionId, defaultValue, min, max).setSyncable(true));
    }
}
