// Stand-in for Minecraft's Equippable (host, not rebuilt): only the slot, which is all this mod reads.
package net.minecraft.world.item.equipment;

import net.minecraft.world.entity.EquipmentSlot;

public record Equippable(EquipmentSlot slot) {
}
