// Working replacement of Brigadier's LiteralArgumentBuilder (own code): a fixed word of a command.
package com.mojang.brigadier.builder;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    public LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() {
        return this;
    }

    /** The whole word: followed by a space or the end of the line. */
    @Override
    public int read(String input, int start) {
        int end = start + literal.length();
        boolean whole = end == input.length() || end < input.length() && input.charAt(end) == ' ';
        return input.startsWith(literal, start) && whole ? end : -1;
    }
}
