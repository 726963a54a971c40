// Stand-in for NeoForge's RegisterKeyMappingsEvent (host, not rebuilt): mod-bus event that collects key mappings.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    private final List<KeyMapping.Category> categories = new ArrayList<>();
    private final List<KeyMapping> mappings = new ArrayList<>();

    public void registerCategory(KeyMapping.Category category) {
        categories.add(category);
    }

    /** A mapping whose category was not registered first is refused, as the game refuses it. */
    public void register(KeyMapping mapping) {
        if (!categories.contains(mapping.getCategory())) {
            throw new IllegalStateException("Key category not registered: " + mapping.getCategory());
        }
        mappings.add(mapping);
    }
}
