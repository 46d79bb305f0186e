// Stand-in for Brigadier's literal node builder; the built tree is the builder itself.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class LiteralArgumentBuilder<S> {
    private final String literal;
    private final List<LiteralArgumentBuilder<S>> children = new ArrayList<>();
    private Predicate<S> requirement = source -> true;
    private Command<S> command;

    private LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    public LiteralArgumentBuilder<S> then(LiteralArgumentBuilder<S> argument) {
        children.add(argument);
        return this;
    }

    public LiteralArgumentBuilder<S> requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return this;
    }

    public LiteralArgumentBuilder<S> executes(Command<S> command) {
        this.command = command;
        return this;
    }

    /** The command at the end of these words, or null when they don't lead to one that the source may use. */
    public Command<S> resolve(List<String> words, S source) {
        if (words.isEmpty() || !words.get(0).equals(literal) || !requirement.test(source)) {
            return null;
        }
        if (words.size() == 1) {
            return command;
        }
        for (LiteralArgumentBuilder<S> child : children) {
            Command<S> found = child.resolve(words.subList(1, words.size()), source);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
