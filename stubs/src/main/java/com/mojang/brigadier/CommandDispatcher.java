// Stand-in for Brigadier's CommandDispatcher (host, not rebuilt): registers trees and runs typed lines.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps registered builders as roots and runs a line by walking their children one word at a time;
 * unlike Brigadier, register returns the builder rather than a built node, and execute drops a
 * leading '/' and splits on spaces, so each argument is exactly one word.
 */
public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
        return command;
    }

    /** The registered top-level literals, in registration order. */
    public List<ArgumentBuilder<S, ?>> getRoots() {
        return roots;
    }

    /**
     * Parses the line word by word (a leading '/' is ignored) and runs the command of the last
     * node. Nodes whose requires() fails for the source do not exist for it. Literals are tried
     * before arguments.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        String line = input.startsWith("/") ? input.substring(1) : input;
        String[] words = line.isBlank() ? new String[0] : line.trim().split(" +");
        Map<String, Object> arguments = new HashMap<>();
        List<ArgumentBuilder<S, ?>> options = roots;
        ArgumentBuilder<S, ?> node = null;
        for (String word : words) {
            ArgumentBuilder<S, ?> next = null;
            CommandSyntaxException argumentError = null;
            for (ArgumentBuilder<S, ?> child : options) {
                if (child instanceof LiteralArgumentBuilder<?> literal
                        && literal.getLiteral().equals(word) && child.getRequirement().test(source)) {
                    next = child;
                    break;
                }
            }
            for (int i = 0; next == null && i < options.size(); i++) {
                ArgumentBuilder<S, ?> child = options.get(i);
                if (child instanceof RequiredArgumentBuilder<?, ?> argument && child.getRequirement().test(source)) {
                    try {
                        arguments.put(argument.getName(), argument.getType().parse(word));
                        next = child;
                    } catch (CommandSyntaxException e) {
                        argumentError = e;
                    }
                }
            }
            if (next == null) {
                throw argumentError != null ? argumentError
                        : new CommandSyntaxException("Unknown or incomplete command: " + input);
            }
            node = next;
            options = node.getArguments();
        }
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
