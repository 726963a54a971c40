// Stand-in for Brigadier's ArgumentType (host, not rebuilt): parses one space-separated token.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Takes a whole token here; Brigadier's parse reads from a StringReader.
 */
public interface ArgumentType<T> {
    T parse(String token) throws CommandSyntaxException;
}
