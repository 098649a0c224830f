// Stand-in for brigadier's SuggestionsBuilder (stubs/, see README).
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final String input;
    private final int start;
    private final Set<String> suggested = new LinkedHashSet<>();

    public SuggestionsBuilder(String input, int start) {
        this.input = input;
        this.start = start;
    }

    /** The part of the input being typed, from the start of the current argument. */
    public String getRemaining() { return input.substring(start); }

    /**
     * Keeps text equal to the remainder, which brigadier drops.
     */
    public SuggestionsBuilder suggest(String text) {
        suggested.add(text);
        return this;
    }

    public Suggestions build() { return new Suggestions(new ArrayList<>(suggested)); }

    public CompletableFuture<Suggestions> buildFuture() { return CompletableFuture.completedFuture(build()); }
}
