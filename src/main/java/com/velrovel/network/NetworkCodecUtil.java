/*
 * Turns a pair of static read and write methods into a StreamCodec over RegistryFriendlyByteBuf,
 * so each packet class builds its STREAM_CODEC from method references.
 */
package com.velrovel.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

final class NetworkCodecUtil {

    private NetworkCodecUtil() {
    }

    /**
     * Takes the decoder first and the encoder second; the returned codec only delegates each call.
     */
    static <T> StreamCodec<RegistryFriendlyByteBuf, T> codec(Decoder<T> decoder, Encoder<T> encoder) {
        return new StreamCodec<>() {
            @Override
            public T decode(RegistryFriendlyByteBuf buffer) {
                return decoder.decode(buffer);
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buffer, T value) {
                encoder.encode(buffer, value);
            }
        };
    }

    @FunctionalInterface
    interface Decoder<T> {
        T decode(RegistryFriendlyByteBuf buffer);
    }

    @FunctionalInterface
    interface Encoder<T> {
        void encode(RegistryFriendlyByteBuf buffer, T value);
    }
}
