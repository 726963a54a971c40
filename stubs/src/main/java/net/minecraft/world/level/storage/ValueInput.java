// Stand-in for Minecraft's ValueInput (host, not rebuilt): named values read by a loader.
package net.minecraft.world.level.storage;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import com.mojang.serialization.Codec;

public class ValueInput {
    private final Map<String, Object> values;

    public ValueInput(Map<String, Object> values) {
        this.values = new LinkedHashMap<>(values);
    }

    /** The decoded value, or empty when the key is missing. */
    public <T> Optional<T> read(String key, Codec<T> codec) {
        Object encoded = values.get(key);
        return encoded == null ? Optional.empty() : Optional.ofNullable(codec.decode(encoded));
    }

    public boolean getBooleanOr(String key, boolean fallback) {
        return values.get(key) instanceof Boolean b ? b : fallback;
    }
}
