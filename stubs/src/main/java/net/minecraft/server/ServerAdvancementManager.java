// Stand-in for Minecraft's ServerAdvancementManager (host, not rebuilt): advancements read from the class path.
package net.minecraft.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;

public class ServerAdvancementManager {
    /** The advancement in data/<namespace>/advancement/<path>.json, or null when there is none. */
    public AdvancementHolder get(Identifier id) {
        String resource = "data/" + id.getNamespace() + "/advancement/" + id.getPath() + ".json";
        ClassLoader loader = ServerAdvancementManager.class.getClassLoader();
        try (InputStream in = loader.getResourceAsStream(resource)) {
            if (in == null) {
                return null;
            }
            // Reads the file again on each call and keeps only the criterion names, whereas
            // Minecraft's manager serves advancements loaded at data pack reload, with
            // requirements, rewards and parent.
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            Set<String> criteria = new LinkedHashSet<>();
            if (json.has("criteria")) {
                criteria.addAll(json.getAsJsonObject("criteria").keySet());
            }
            return new AdvancementHolder(id, Set.copyOf(criteria));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
