// Stand-in helper for Minecraft's ItemStack network form (host, not rebuilt): id, count, simple components.
package net.minecraft.world.item;

import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.equipment.Equippable;

final class ItemStackWire {
    private static final int MAX = 32767;
    private static final List<DataComponentType<?>> SENT = List.of(DataComponents.CUSTOM_DATA,
            DataComponents.DAMAGE, DataComponents.MAX_DAMAGE, DataComponents.MAX_STACK_SIZE,
            DataComponents.RARITY, DataComponents.EQUIPPABLE);

    private ItemStackWire() {
    }

    static void write(RegistryFriendlyByteBuf buf, ItemStack stack) {
        if (stack.isEmpty()) {
            buf.writeVarInt(0);
            return;
        }
        buf.writeVarInt(stack.getCount());
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id == null) throw new IllegalStateException("Unregistered item in stack " + stack.getItem());
        buf.writeUtf(id.getNamespace(), MAX);
        buf.writeUtf(id.getPath(), MAX);
        Map<DataComponentType<?>, Object> map = stack.componentMap();
        int n = 0;
        for (DataComponentType<?> type : SENT) if (map.containsKey(type)) n++;
        buf.writeVarInt(n);
        for (DataComponentType<?> type : SENT) {
            Object value = map.get(type);
            if (value == null) continue;
            buf.writeUtf(type.toString(), MAX);
            if (value instanceof CustomData data) buf.writeNbt(data.copyTag());
            else if (value instanceof Integer i) buf.writeVarInt(i);
            else if (value instanceof Rarity r) buf.writeUtf(r.name(), MAX);
            else if (value instanceof Equippable e) buf.writeUtf(e.slot().name(), MAX);
        }
    }

    static ItemStack read(RegistryFriendlyByteBuf buf) {
        int count = buf.readVarInt();
        if (count <= 0) return ItemStack.EMPTY;
        Identifier id = Identifier.fromNamespaceAndPath(buf.readUtf(MAX), buf.readUtf(MAX));
        Item item = BuiltInRegistries.ITEM.getValue(id);
        if (item == null) throw new IllegalStateException("Unknown item " + id);
        ItemStack stack = new ItemStack(item, count);
        Map<DataComponentType<?>, Object> map = stack.componentMap();
        // The item's defaults for the sent types are cleared first, so a type absent from the
        // message stays absent. The item's defaults of other types stay in place, and changes to
        // them are never sent, unlike Minecraft, which sends every patched component.
        SENT.forEach(map::remove);
        int n = buf.readVarInt();
        for (int k = 0; k < n; k++) {
            String name = buf.readUtf(MAX);
            DataComponentType<?> type = SENT.stream().filter(t -> t.toString().equals(name)).findFirst()
                    .orElseThrow(() -> new IllegalStateException("Unknown component " + name));
            Object value;
            if (type == DataComponents.CUSTOM_DATA) value = CustomData.of((CompoundTag) buf.readNbt());
            else if (type == DataComponents.RARITY) value = Rarity.valueOf(buf.readUtf(MAX));
            else if (type == DataComponents.EQUIPPABLE) value = new Equippable(EquipmentSlot.valueOf(buf.readUtf(MAX)));
            else value = buf.readVarInt();
            map.put(type, value);
        }
        return stack;
    }
}
