/*
 * Registers the /viperbridge command tree with Brigadier through Fabric's command registration
 * event. The tree offers a config reload, a status reply, in-game redemption of a link code
 * through accountsManager, and a Discord bot reconnect. reload and the discord branch need
 * permission level 2, while status and link are open to any source. link returns 0 when it fails;
 * every other executor returns 1.
 */
package discord.viper.engine;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import discord.viper.ViperBridge;
import discord.viper.accounts.LinkedAccountsManager;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class CommandRegister {

    /**
     * Fabric invokes the callback whenever it builds a command dispatcher, and each call adds the
     * full tree to that dispatcher.
     */
    public static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            registerViperBridgeCommands(dispatcher);
        });
    }

    private static void registerViperBridgeCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> builder =
        Commands.literal("viperbridge")
                .then(Commands.literal("reload")
                    .requires(source -> source.hasPermission(2))
                    .executes(ctx -> {
                        // Reloads ViperBridge.config in place. The true flag also broadcasts the
                        // success line to other operators.
                        ViperBridge.config.load();
                        ctx.getSource().sendSuccess(
                            () -> Component.literal("§aViperBridge config reloaded"), true);
                        return 1;
                    }))
                .then(Commands.literal("status")
                    .executes(ctx -> {
                        ctx.getSource().sendSuccess(
                            () -> Component.literal("§eViperBridge is running"), true);
                        return 1;
                    }))
                .then(Commands.literal("link")
                    .then(Commands.argument("code", StringArgumentType.word())
                        .executes(ctx -> {
                            ServerPlayer player;
                            try {
                                // Console and command-block sources have no player, so
                                // getPlayerOrException throws and the command fails with 0.
                                player = ctx.getSource().getPlayerOrException();
                            } catch (Exception e) {
                                ctx.getSource().sendFailure(Component.literal(
                                    "§cOnly players can use this command."));
                                return 0;
                            }
                            String code = StringArgumentType.getString(ctx, "code");
                            String name = ServerEventsHandler.playerName(player);
                            // Falls back to the plain name when playerName finds none, so
                            // redeemLinkCode still receives a name string.
                            if (name == null) name = player.getName().getString();
                            LinkedAccountsManager.RedeemResult result =
                                ViperBridge.accountsManager.redeemLinkCode(
                                    code, player.getUUID(), name);
                            // The redemption result decides both the message and the return value.
                            // false on sendSuccess keeps the reply private to the player.
                            if (result.ok) {
                                ctx.getSource().sendSuccess(
                                    () -> Component.literal("§a" + result.message), false);
                            } else {
                                ctx.getSource().sendFailure(
                                    Component.literal("§c" + result.message));
                            }
                            return result.ok ? 1 : 0;
                        })))
                .then(Commands.literal("discord")
                    .requires(source -> source.hasPermission(2))
                    .then(Commands.literal("reconnect")
                        .executes(ctx -> {
                            if (ViperBridge.discordBot != null) {
                                // Restarts by stopping and then starting the same bot object. The
                                // branch returns 1 even when no bot is configured.
                                ViperBridge.discordBot.stop();
                                ViperBridge.discordBot.start();
                                ctx.getSource().sendSuccess(
                                    () -> Component.literal(
                                        "§aDiscord bot reconnected"), true);
                            } else {
                                ctx.getSource().sendFailure(
                                    Component.literal(
                                        "§cDiscord bot is not configured"));
                            }
                            return 1;
                        })));
        dispatcher.register(builder);
    }
}
