// Stand-in for Minecraft's Component (host, not rebuilt): only what this mod calls.
package net.minecraft.network.chat;

import java.util.List;

/** Chat text: a literal or a translatable key with arguments, a style, and appended siblings. */
public interface Component {
    /** The plain text: own content (translation resolved through Language) followed by the siblings. */
    String getString();

    Style getStyle();

    List<Component> getSiblings();

    MutableComponent copy();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args == null ? new Object[0] : args.clone());
    }

    static MutableComponent empty() {
        return literal("");
    }
}
