/*
 * Connects Fabric server lifecycle and connection events to ViperBridge's subsystems. The running
 * MinecraftServer is kept in a static field that other classes, such as RestApiServer, read
 * through getServer(); it is null until the server has started. On start the handler launches each
 * configured subsystem. On stop it announces the shutdown and hands off to ViperBridge.shutdown().
 * On joins and leaves it logs the player and relays the name to the Discord bot.
 */
package discord.viper.engine;

import discord.viper.ViperBridge;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerEventsHandler {
    /**
     * Static so that event callbacks and API handlers share it without an instance. It stays null
     * before SERVER_STARTED.
     */
    private static MinecraftServer server;

    public static void setServer(MinecraftServer srv) { server = srv; }
    public static MinecraftServer getServer() { return server; }

    /**
     * Meant to run once during initialization, since calling it again registers every listener a
     * second time.
     */
    public static void register() {
        CommandRegister.register();
        ServerLifecycleEvents.SERVER_STARTED.register(ServerEventsHandler::onServerStarted);
        ServerLifecycleEvents.SERVER_STOPPING.register(ServerEventsHandler::onServerStopping);
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> onPlayerJoin(handler.player));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> onPlayerLeave(handler.player));
    }

    private static void onServerStarted(MinecraftServer server) {
        // Stored first so the subsystems started below, such as the REST API, can already see the
        // server.
        ServerEventsHandler.server = server;
        if (ViperBridge.discordBot != null) {
            // The bot is started before the started message is sent. Each subsystem is skipped
            // when its field is null.
            ViperBridge.discordBot.start();
            ViperBridge.discordBot.sendServerStartedMessage();
        }
        if (ViperBridge.apiServer != null) ViperBridge.apiServer.start();
        if (ViperBridge.teamSync != null) ViperBridge.teamSync.start(server);
        if (ViperBridge.botPresence != null) ViperBridge.botPresence.start(server);
        if (ViperBridge.consoleForwarder != null) ViperBridge.consoleForwarder.start();
        if (ViperBridge.punishments != null) ViperBridge.punishments.start(server);
        ViperBridge.LOGGER.info("ViperBridge subsystems started");
    }

    private static void onServerStopping(MinecraftServer server) {
        if (ViperBridge.discordBot != null) {
            // The stopped message goes out before ViperBridge.shutdown() runs.
            ViperBridge.discordBot.sendServerStoppedMessage();
        }
        ViperBridge.shutdown();
    }

    /**
     * Resolves a player's name, trying the scoreboard name, then the name,
     * then the display name; returns null if none is available.
     */
    public static String playerName(ServerPlayer player) {
        // Each lookup has its own try, so a getter that throws or returns an empty string falls
        // through to the next. For example, an empty scoreboard name with the name Steve returns
        // Steve.
        if (player == null) return null;
        try {
            String n = player.getScoreboardName();
            if (n != null && !n.isEmpty()) return n;
        } catch (Exception ignored) {}
        try {
            String n = player.getName().getString();
            if (n != null && !n.isEmpty()) return n;
        } catch (Exception ignored) {}
        try {
            String n = player.getDisplayName().getString();
            return (n == null || n.isEmpty()) ? null : n;
        } catch (Exception ignored) {}
        return null;
    }

    private static void onPlayerJoin(ServerPlayer player) {
        String name = playerName(player);
        // A player with no name that can be resolved is neither logged nor announced.
        if (name == null) return;
        ViperBridge.LOGGER.info("Player joined: {}", name);
        if (ViperBridge.discordBot != null) {
            ViperBridge.discordBot.sendJoinMessage(name);
        }
    }

    private static void onPlayerLeave(ServerPlayer player) {
        String name = playerName(player);
        if (name == null) return;
        ViperBridge.LOGGER.info("Player left: {}", name);
        if (ViperBridge.discordBot != null) {
            ViperBridge.discordBot.sendLeaveMessage(name);
        }
    }
}
