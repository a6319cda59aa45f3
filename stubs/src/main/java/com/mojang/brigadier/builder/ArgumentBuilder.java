// Stand-in for Brigadier's ArgumentBuilder: a command tree node (literal or typed argument) that is also its own builder.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final String name;
    private final ArgumentType<?> type; // null for a literal
    private final List<ArgumentBuilder<S, ?>> children = new ArrayList<>();
    private Command<S> command;
    private Predicate<S> requirement = source -> true;

    protected ArgumentBuilder(String name, ArgumentType<?> type) {
        this.name = name;
        this.type = type;
    }

    public T then(ArgumentBuilder<S, ?> argument) {
        // Replaces a same-named child; Brigadier merges it, keeping the old child's branches.
        children.removeIf(child -> child.name.equals(argument.name));
        children.add(argument);
        return self();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return self();
    }

    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return self();
    }

    public Command<S> getCommand() {
        return command;
    }

    /**
     * Returns the child the source may use that matches the token (literals first, then arguments in
     * order, storing the parsed value), or null; throws the first argument parse failure if none matched.
     */
    public ArgumentBuilder<S, ?> match(String token, S source, Map<String, Object> arguments) throws CommandSyntaxException {
        for (ArgumentBuilder<S, ?> child : children) {
            if (child.type == null && child.name.equals(token) && child.requirement.test(source)) {
                return child;
            }
        }
        CommandSyntaxException failure = null;
        for (ArgumentBuilder<S, ?> child : children) {
            if (child.type != null && child.requirement.test(source)) {
                try {
                    arguments.put(child.name, child.type.parse(token));
                    return child;
                } catch (CommandSyntaxException e) {
                    failure = failure == null ? e : failure;
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }
}
