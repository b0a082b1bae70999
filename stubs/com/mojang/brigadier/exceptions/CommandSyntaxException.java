// Working replacement of Brigadier's CommandSyntaxException (own code): the error and where it stopped.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message);
        this.input = input;
        this.cursor = cursor;
    }

    /** The line up to where it stopped, as the game shows it under the error. */
    public String getContext() {
        return input.substring(0, cursor) + "<--[HERE]";
    }
}
