// Stand-in for Minecraft's Commands (stubs/, not the real game): runs the registered Brigadier commands;
// vanilla commands are not rebuilt, only logged.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public class Commands {
    public enum CommandSelection { ALL, DEDICATED, INTEGRATED }

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    /**
     * An unregistered command is only logged and the source gets no failure message. The game
     * instead reports an unknown command to the source.
     */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String cmd = command.startsWith("/") ? command.substring(1) : command;
        if (!dispatcher.has(cmd.split(" ")[0])) {
            MinecraftServer.LOGGER.info("[stand-in] {} command: {}", source.getTextName(), cmd);
            return;
        }
        try {
            dispatcher.execute(cmd, source);
        } catch (Exception e) {
            source.sendFailure(Component.literal(e.getMessage()));
        }
    }
}
