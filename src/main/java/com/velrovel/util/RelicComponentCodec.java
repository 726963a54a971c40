/*
 * Serializes text components to strings and decodes such strings back to plain display text,
 * returning the input unchanged when parsing yields null or fails.
 */
package com.velrovel.util;

import net.minecraft.network.chat.Component;

/**
 * Converts Minecraft text components to and from their serialized string form.
 */
public final class RelicComponentCodec {
    private RelicComponentCodec() {
    }

    public static String encode(Component component) {
        return Component.Serializer.m_130703_(component);
    }

    public static String decode(String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return "";
        }
        try {
            Component component = Component.Serializer.m_130701_(encoded);
            // getString flattens the parsed component to its text, so any styling in the encoded
            // form is dropped from the result.
            return component != null ? component.getString() : encoded;
        } catch (Exception ignored) {
            return encoded;
        }
    }
}
