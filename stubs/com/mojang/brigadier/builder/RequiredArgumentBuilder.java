// Working replacement of Brigadier's RequiredArgumentBuilder (own code): a named argument of a command.
package com.mojang.brigadier.builder;

import java.util.Map;

import com.mojang.brigadier.arguments.ArgumentType;

public class RequiredArgumentBuilder<S, T> extends ArgumentBuilder<S, RequiredArgumentBuilder<S, T>> {
    private final String name;
    private final ArgumentType<T> type;

    public RequiredArgumentBuilder(String name, ArgumentType<T> type) {
        this.name = name;
        this.type = type;
    }

    @Override
    protected RequiredArgumentBuilder<S, T> getThis() {
        return this;
    }

    @Override
    public int read(String input, int start) {
        return type.read(input, start);
    }

    @Override
    public void store(Map<String, Object> arguments, String text) {
        arguments.put(name, type.parse(text));
    }
}
