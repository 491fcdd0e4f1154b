// Stand-in for brigadier's CommandDispatcher: registers literal trees and runs a command line.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> roots = new LinkedHashMap<>();

    /** A later tree with the same name replaces the earlier one. */
    public void register(LiteralArgumentBuilder<S> command) {
        // Brigadier merges a same-named tree into the existing node, but this stub drops the
        // earlier tree.
        roots.put(command.getLiteral(), command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        CommandSyntaxException[] failure = new CommandSyntaxException[1];
        Map<String, Object> arguments = new HashMap<>();
        Command<S> command = find(new ArrayList<>(roots.values()), new StringReader(input), source, arguments, failure);
        if (command == null) {
            throw failure[0] != null ? failure[0]
                    : new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return command.run(new CommandContext<>(source, arguments));
    }

    /** Depth first: the first node path that reads the whole line and ends on a command wins. */
    private Command<S> find(List<? extends ArgumentBuilder<S, ?>> nodes, StringReader reader, S source,
                            Map<String, Object> arguments, CommandSyntaxException[] failure) {
        // Brigadier prefers a matching literal over argument siblings and ranks every parse, but
        // this stub takes the first path, in registration order, that ends on a command.
        int start = reader.getCursor();
        for (ArgumentBuilder<S, ?> node : nodes) {
            if (!node.getRequirement().test(source)) {
                continue;
            }
            reader.setCursor(start);
            Map<String, Object> parsed = new HashMap<>(arguments);
            try {
                if (!node.parse(reader, parsed)) {
                    continue;
                }
            } catch (CommandSyntaxException e) {
                failure[0] = e;
                continue;
            }
            if (!reader.canRead()) {
                if (node.getCommand() != null) {
                    arguments.putAll(parsed);
                    return node.getCommand();
                }
                continue;
            }
            if (reader.peek() != ' ') {
                continue;
            }
            reader.skip();
            Command<S> found = find(node.getChildren(), reader, source, parsed, failure);
            if (found != null) {
                arguments.putAll(parsed);
                return found;
            }
        }
        return null;
    }
}
