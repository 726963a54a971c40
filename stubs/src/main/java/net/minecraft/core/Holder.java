// Stand-in for Minecraft's Holder (host, not rebuilt): only what this mod calls.
package net.minecraft.core;

/** A reference to a value, usually a registry entry. */
public interface Holder<T> {
    T value();

    /** A holder that just wraps a value (for vanilla constants such as attributes and sounds). */
    static <T> Holder<T> direct(T value) {
        return () -> value;
    }
}
