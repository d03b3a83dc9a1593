// Stand-in for Brigadier's CommandDispatcher (stubs/, not the real library): holds the registered
// literal trees and runs a space-separated input through them.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> roots = new HashMap<>();

    public void register(LiteralArgumentBuilder<S> command) {
        // A second tree with the same literal replaces the first here; real Brigadier merges them.
        roots.put(command.getLiteral(), command);
    }

    public boolean has(String literal) {
        return roots.containsKey(literal);
    }

    /** Runs the input; throws IllegalArgumentException when it matches no complete command the source can use. */
    public int execute(String input, S source) {
        String[] words = input.trim().split("\\s+");
        Map<String, Object> arguments = new HashMap<>();
        ArgumentBuilder<S, ?> node = roots.get(words[0]);
        for (int i = 1; i < words.length && node != null; i++) {
            ArgumentBuilder<S, ?> next = null;
            for (ArgumentBuilder<S, ?> child : node.getArguments()) {
                if (child.canUse(source) && child.matches(words[i], arguments)) {
                    next = child;
                    break;
                }
            }
            node = next;
        }
        if (node == null || node.getCommand() == null) {
            throw new IllegalArgumentException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
