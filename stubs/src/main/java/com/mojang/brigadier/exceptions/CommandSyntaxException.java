// Stand-in for Brigadier's CommandSyntaxException (host, not rebuilt): a line that doesn't parse or may not run.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    /**
     * Brigadier builds this from an exception type and a Message, not a string.
     */
    public CommandSyntaxException(String message) {
        super(message);
    }
}
