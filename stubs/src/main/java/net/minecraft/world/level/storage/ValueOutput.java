// Stand-in for Minecraft's ValueOutput (host, not rebuilt): named values written by a saver.
package net.minecraft.world.level.storage;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.serialization.Codec;

/** Collects saved values; toInput() reads them back (how the host copies attachments). */
public class ValueOutput {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public <T> void store(String key, Codec<T> codec, T value) {
        Object encoded = codec.encode(value);
        if (encoded != null) values.put(key, encoded);
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }
}
