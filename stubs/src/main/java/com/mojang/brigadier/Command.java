// Stand-in for Brigadier's Command (stubs/, not the real library): the body of an executes(...).
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;

@FunctionalInterface
public interface Command<S> {
    int run(CommandContext<S> context);
}
