// Stand-in for Minecraft's MutableComponent (host, not rebuilt): only what this mod calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

/** A literal (text != null) or translatable (key != null) component with style and siblings. */
public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    /** Literal text, or null for a translatable component. */
    String getLiteral() {
        return text;
    }

    /** Translation key, or null for a literal component. */
    String getKey() {
        return key;
    }

    Object[] getArgs() {
        return args.clone();
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent setStyle(Style style) {
        this.style = style == null ? Style.EMPTY : style;
        return this;
    }

    public MutableComponent withStyle(ChatFormatting format) {
        return setStyle(style.withColor(format));
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    /** The own content without siblings. */
    private String getContentString() {
        return text != null ? text : Language.getInstance().format(key, args);
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(getContentString());
        for (Component sibling : siblings) {
            sb.append(sibling.getString());
        }
        return sb.toString();
    }

    @Override
    public MutableComponent copy() {
        MutableComponent c = new MutableComponent(text, key, args.clone());
        c.style = style;
        for (Component sibling : siblings) {
            // Each sibling is copied too. Minecraft's copy puts the same sibling objects into a
            // new list.
            c.siblings.add(sibling.copy());
        }
        return c;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent c && Objects.equals(text, c.text) && Objects.equals(key, c.key)
                && Arrays.equals(args, c.args) && style.equals(c.style) && siblings.equals(c.siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, key, Arrays.hashCode(args), style, siblings);
    }

    @Override
    public String toString() {
        // This returns the resolved plain text. Minecraft's toString gives a debug form showing
        // contents, style and siblings.
        return getString();
    }
}
