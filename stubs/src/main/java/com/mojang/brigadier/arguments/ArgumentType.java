// Stand-in for Brigadier's ArgumentType (stubs/, not the real library): parses one word, null if it does not fit.
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
    T parse(String word);
}
