// Stand-in for Mojang's DataFixerUpper Codec (host, not rebuilt): turns a value into a saved form and back.
package com.mojang.serialization;

/**
 * DataFixerUpper's Codec encodes through DynamicOps and returns a DataResult.
 */
public interface Codec<T> {
    /** The saved form of a value; null means "save nothing". */
    Object encode(T value);

    T decode(Object encoded);
}
