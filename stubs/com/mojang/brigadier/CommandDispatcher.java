// Working replacement of Brigadier's CommandDispatcher (own code): runs a typed command line through
// the registered tree of literals and arguments to its executes.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();
    /** The furthest point of the line that some branch could read, for the error. */
    private int furthest;

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /** Runs a command line (without its slash); an unknown or incomplete command is a syntax error. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        furthest = 0;
        Command<S> command = parse(roots, input, 0, arguments);
        if (command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command. See below for error", input, furthest);
        }
        return command.run(new CommandContext<>(source, arguments));
    }

    /** Tries each node at pos, then its children after a space; the first branch that ends on an executes wins. */
    private Command<S> parse(List<ArgumentBuilder<S, ?>> nodes, String input, int pos, Map<String, Object> arguments) {
        for (ArgumentBuilder<S, ?> node : nodes) {
            int end = node.read(input, pos);
            if (end < 0) continue;
            furthest = Math.max(furthest, end);
            node.store(arguments, input.substring(pos, end));
            if (end == input.length()) {
                if (node.getCommand() != null) return node.getCommand();
            } else if (input.charAt(end) == ' ') {
                Command<S> command = parse(node.getChildren(), input, end + 1, arguments);
                if (command != null) return command;
            }
        }
        return null;
    }
}
