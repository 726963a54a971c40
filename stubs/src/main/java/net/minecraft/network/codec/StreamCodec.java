// Stand-in for Minecraft's StreamCodec (host, not rebuilt): only what this mod calls.
package net.minecraft.network.codec;

/** Writes a value to a buffer and reads it back. */
public interface StreamCodec<B, V> {
    V decode(B buffer);

    void encode(B buffer, V value);
}
