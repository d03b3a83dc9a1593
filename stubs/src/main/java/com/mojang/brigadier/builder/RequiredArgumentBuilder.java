// Stand-in for Brigadier's RequiredArgumentBuilder (stubs/, not the real library).
package com.mojang.brigadier.builder;

import com.mojang.brigadier.arguments.ArgumentType;

import java.util.Map;

public class RequiredArgumentBuilder<S, T> extends ArgumentBuilder<S, RequiredArgumentBuilder<S, T>> {
    private final String name;
    private final ArgumentType<T> type;

    private RequiredArgumentBuilder(String name, ArgumentType<T> type) {
        this.name = name;
        this.type = type;
    }

    public static <S, T> RequiredArgumentBuilder<S, T> argument(String name, ArgumentType<T> type) {
        return new RequiredArgumentBuilder<>(name, type);
    }

    @Override
    protected RequiredArgumentBuilder<S, T> getThis() { return this; }

    @Override
    public boolean matches(String word, Map<String, Object> parsed) {
        // A null parse means no match here, while real Brigadier argument types throw
        // CommandSyntaxException on bad input.
        T value = type.parse(word);
        if (value == null) return false;
        parsed.put(name, value);
        return true;
    }
}
