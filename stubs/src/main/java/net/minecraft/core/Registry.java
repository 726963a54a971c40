// Stand-in for Minecraft's Registry (host, not rebuilt): an id <-> object map.
package net.minecraft.core;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;

public class Registry<T> {
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, Set<T>> tags = new HashMap<>();

    /** Adds an entry; an id can be used once. */
    public synchronized <V extends T> V register(Identifier id, V value) {
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Duplicate registry id " + id);
        }
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    public synchronized T getValue(Identifier id) {
        return byId.get(id);
    }

    /** The entry's id, or null when the value isn't registered. */
    public synchronized Identifier getKey(T value) {
        return value == null ? null : byValue.get(value);
    }

    /**
     * Nothing fills tags, so this is always false; Minecraft reads tags from data.
     */
    public synchronized boolean isInTag(TagKey<T> tag, T value) {
        Set<T> members = tags.get(tag);
        return members != null && members.contains(value);
    }
}
