// Stand-in for Brigadier's command dispatcher: runs a typed command line through the registered literal trees.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CommandDispatcher<S> {
    private final List<LiteralArgumentBuilder<S>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    public int execute(String input, S source) {
        List<String> words = Arrays.asList(input.trim().split("\\s+"));
        for (LiteralArgumentBuilder<S> root : roots) {
            Command<S> command = root.resolve(words, source);
            if (command != null) {
                return command.run(new CommandContext<>(source));
            }
        }
        // Unknown or incomplete input throws IllegalArgumentException here, whereas Brigadier
        // throws CommandSyntaxException.
        throw new IllegalArgumentException("Unknown or incomplete command");
    }
}
