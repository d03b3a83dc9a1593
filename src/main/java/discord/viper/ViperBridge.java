/*
 * Bootstraps the mod when the loader calls onInitialize. It loads config, linked accounts and
 * punishments from disk, registers server event handlers, then builds the remaining subsystems
 * without starting them. Every subsystem lives in a public static field, so other classes reach it
 * through this class. A JVM shutdown hook calls shutdown to stop the subsystems and persist data.
 */
package discord.viper;

import discord.viper.accounts.LinkedAccountsManager;
import discord.viper.api.RestApiServer;
import discord.viper.discord.DiscordBotManager;
import discord.viper.engine.ConsoleForwarder;
import discord.viper.engine.ServerEventsHandler;
import discord.viper.moderation.PunishmentManager;
import discord.viper.sync.BotPresenceEngine;
import discord.viper.sync.TeamSyncEngine;

import net.fabricmc.api.ModInitializer;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ViperBridge
 *
 * Discord bot + REST API.
 * Config: <server>/world/viperbridge/viperbridge.json
 */
public class ViperBridge implements ModInitializer {

    public static final String MOD_ID = "viperbridge";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    // Subsystems
    public static ViperBridgeConfig config;
    public static DiscordBotManager discordBot;
    public static RestApiServer apiServer;
    public static TeamSyncEngine teamSync;
    public static BotPresenceEngine botPresence;
    public static LinkedAccountsManager accountsManager;
    public static ConsoleForwarder consoleForwarder;
    public static PunishmentManager punishments;

    @Override
    public void onInitialize() {
        LOGGER.info("Initializing ViperBridge v{}...", "2.0.0");

        // 1. Load config
        config = new ViperBridgeConfig();
        // Config loads before anything else is built, and on first run, when no file exists, load
        // writes a default file to disk.
        config.load();

        // 2. Load accounts + punishments (plain data)
        accountsManager = new LinkedAccountsManager();
        accountsManager.load();

        punishments = new PunishmentManager();
        punishments.load();

        // 3. Register event handlers
        ServerEventsHandler.register();

        // 4. Create subsystems (not started yet)
        discordBot = new DiscordBotManager();
        // Subsystems are only constructed here; nothing in this method starts any of them.
        apiServer = new RestApiServer();
        teamSync = new TeamSyncEngine();
        botPresence = new BotPresenceEngine();
        consoleForwarder = new ConsoleForwarder();

        // 5. Shutdown hook
        Runtime.getRuntime().addShutdownHook(new Thread(ViperBridge::shutdown));

        LOGGER.info("ViperBridge core initialized (subsystems will start with server)");
    }

    /** Stops all subsystems and persists config and data. */
    public static void shutdown() {
        // Each field is null-checked, so this can be called at any stage and skips whatever was
        // never created. Running services stop first and data is written last, so the saved
        // config, links and punishments hold their final in-memory state.
        LOGGER.info("Shutting down ViperBridge subsystems...");

        if (botPresence != null) botPresence.shutdown();
        if (teamSync != null) teamSync.shutdown();
        if (apiServer != null) apiServer.stop();
        if (discordBot != null) discordBot.stop();
        if (consoleForwarder != null) consoleForwarder.stop();

        if (config != null) config.save();
        if (accountsManager != null) accountsManager.save();
        if (punishments != null) punishments.shutdown();

        LOGGER.info("ViperBridge shutdown complete");
    }

    /**
     * Builds an identifier in this mod's namespace; for example, id("sync") gives
     * viperbridge:sync.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }
}
