// Stand-in for Minecraft's Language (host, not rebuilt): en_us only, read from the class path.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;

/**
 * Reads every assets/&lt;namespace&gt;/lang/en_us.json on the class path (directories and jars) and
 * fills %s / %n$s with arguments. An unknown key renders as the key itself.
 */
public final class Language {
    private static final Pattern LANG_FILE = Pattern.compile("assets/[^/]+/lang/en_us\\.json");
    /**
     * This pattern accepts %d as well as %s and %%. Minecraft's translation formatter supports
     * only s and %, and any other conversion makes the whole template render raw.
     */
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([sd%])");
    private static volatile Language instance;

    private final Map<String, String> entries = new HashMap<>();

    private Language() {
    }

    public static Language getInstance() {
        Language lang = instance;
        if (lang == null) {
            synchronized (Language.class) {
                if (instance == null) {
                    instance = load();
                }
                lang = instance;
            }
        }
        return lang;
    }

    public String getOrDefault(String key) {
        return entries.getOrDefault(key, key);
    }

    /** Resolves the key and fills its arguments (a component argument by its getString()). */
    public String format(String key, Object... args) {
        String pattern = getOrDefault(key);
        Matcher m = ARG.matcher(pattern);
        StringBuilder sb = new StringBuilder();
        int next = 0;
        while (m.find()) {
            String replacement;
            if ("%".equals(m.group(2))) {
                replacement = "%";
            } else {
                int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                // An index past the supplied arguments keeps its placeholder text while the other
                // placeholders are still filled. In Minecraft, a missing argument makes the whole
                // template render unformatted.
                replacement = args != null && index >= 0 && index < args.length ? argString(args[index]) : m.group();
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String argString(Object arg) {
        return arg instanceof Component c ? c.getString() : String.valueOf(arg);
    }

    private static Language load() {
        Language lang = new Language();
        Set<String> roots = new LinkedHashSet<>();
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl == null) {
                cl = Language.class.getClassLoader();
            }
            // This gathers the en_us.json of every namespace found. Minecraft's server-side
            // default language loads only the minecraft namespace's file.
            for (String probe : new String[] {"assets", "assets/", "META-INF/MANIFEST.MF"}) {
                Enumeration<URL> urls = cl.getResources(probe);
                while (urls.hasMoreElements()) {
                    URL url = urls.nextElement();
                    if ("jar".equals(url.getProtocol())) {
                        roots.add(((JarURLConnection) url.openConnection()).getJarFileURL().getFile());
                    } else if ("file".equals(url.getProtocol()) && !probe.startsWith("META-INF")) {
                        roots.add(Paths.get(url.toURI()).getParent().toString());
                    }
                }
            }
        } catch (Exception e) {
            // fall back to the class path property below
        }
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (!entry.isEmpty()) {
                roots.add(entry);
            }
        }
        for (String root : roots) {
            lang.readRoot(root);
        }
        return lang;
    }

    private void readRoot(String root) {
        File file = new File(root);
        try {
            if (file.isDirectory()) {
                Path assets = file.toPath().resolve("assets");
                if (!Files.isDirectory(assets)) {
                    return;
                }
                try (Stream<Path> namespaces = Files.list(assets)) {
                    for (Path ns : (Iterable<Path>) namespaces::iterator) {
                        Path json = ns.resolve("lang").resolve("en_us.json");
                        if (Files.isRegularFile(json)) {
                            try (InputStream in = Files.newInputStream(json)) {
                                read(in);
                            }
                        }
                    }
                }
            } else if (file.isFile() && root.endsWith(".jar")) {
                try (JarFile jar = new JarFile(file)) {
                    Enumeration<JarEntry> it = jar.entries();
                    while (it.hasMoreElements()) {
                        JarEntry e = it.nextElement();
                        if (LANG_FILE.matcher(e.getName()).matches()) {
                            try (InputStream in = jar.getInputStream(e)) {
                                read(in);
                            }
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // an unreadable entry contributes nothing
        }
    }

    private void read(InputStream in) {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject obj = JsonParser.parseReader(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
                if (e.getValue().isJsonPrimitive()) {
                    entries.put(e.getKey(), e.getValue().getAsString());
                }
            }
        } catch (IOException | RuntimeException e) {
            // malformed file: skipped
        }
    }
}
