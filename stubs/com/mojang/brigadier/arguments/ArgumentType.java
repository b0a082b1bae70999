// Working replacement of Brigadier's ArgumentType (own code).
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
    /** Where the argument that starts at start ends in input, or -1 if there is none. */
    int read(String input, int start);

    T parse(String text);
}
