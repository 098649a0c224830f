// Stand-in for brigadier's CommandDispatcher (stubs/, see README): holds the literal and argument
// tree, runs a typed command line and lists the suggestions for the node being typed.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandNode<S> node = root;
        int pos = 0;
        while (pos < input.length()) {
            if (node != root) {
                if (input.charAt(pos) != ' ') throw unknown(input, pos);
                pos++;
            }
            String rest = input.substring(pos);
            CommandNode<S> next = null;
            int consumed = 0;
            for (CommandNode<S> child : node.getChildren()) {
                if (child.getType() == null) {
                    String token = rest.split(" ", -1)[0];
                    if (token.equals(child.getName())) {
                        next = child;
                        consumed = token.length();
                        break;
                    }
                }
            }
            if (next == null) {
                // Only the first argument child that takes any text is used, with no retry if the
                // rest then fails; brigadier parses every child and keeps the best result.
                for (CommandNode<S> child : node.getChildren()) {
                    if (child.getType() != null && child.getType().consumed(rest) > 0) {
                        consumed = child.getType().consumed(rest);
                        arguments.put(child.getName(), child.getType().parse(rest.substring(0, consumed)));
                        next = child;
                        break;
                    }
                }
            }
            if (next == null) throw unknown(input, pos);
            node = next;
            pos += consumed;
        }
        if (node.getCommand() == null) throw unknown(input, pos);
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    /** The suggestions of the node whose text is being typed at the end of the input. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) throws CommandSyntaxException {
        // This stub parses the raw input and source itself, while brigadier's version takes the
        // ParseResults of an earlier parse.
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandNode<S> node = root;
        int pos = 0;
        boolean descended = true;
        while (descended) {
            descended = false;
            String rest = input.substring(pos);
            for (CommandNode<S> child : node.getChildren()) {
                int consumed = child.getType() == null
                        ? (rest.startsWith(child.getName() + " ") ? child.getName().length() : 0)
                        : child.getType().consumed(rest);
                if (consumed > 0 && consumed < rest.length() && rest.charAt(consumed) == ' ') {
                    if (child.getType() != null) arguments.put(child.getName(), child.getType().parse(rest.substring(0, consumed)));
                    node = child;
                    pos += consumed + 1;
                    descended = true;
                    break;
                }
            }
        }
        SuggestionsBuilder builder = new SuggestionsBuilder(input, pos);
        String typed = builder.getRemaining().toLowerCase();
        for (CommandNode<S> child : node.getChildren()) {
            if (child.getType() == null) {
                if (child.getName().startsWith(typed)) builder.suggest(child.getName());
            } else if (child.getSuggestions() != null) {
                child.getSuggestions().getSuggestions(new CommandContext<>(source, arguments), builder);
            }
        }
        return builder.buildFuture();
    }

    private static CommandSyntaxException unknown(String input, int pos) {
        return new CommandSyntaxException("Unknown or incomplete command, see below for error at position "
                + pos + ": " + input.substring(0, pos) + "<--[HERE]");
    }
}
