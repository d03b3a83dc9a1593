/*
 * Refreshes the Discord bot's presence with the player count every 30 seconds, starting at once,
 * on one daemon thread; a second start is ignored while running, and shutdown lets an in-flight
 * update finish but runs no more.
 */
package discord.viper.sync;

import discord.viper.ViperBridge;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.MinecraftServer;

public class BotPresenceEngine {

    private ScheduledExecutorService executor;
    private boolean running = false;
    private MinecraftServer server;

    public void start() {
        start(null);
    }

    public void start(MinecraftServer server) {
        if(running) return;

        this.server = server;
        running = true;

        // A daemon thread will not keep the JVM alive on exit.
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "ViperBridge-Presence");
            t.setDaemon(true);
            return t;
        });

        executor.scheduleAtFixedRate(
            this::updatePresence,
            0,
            30, // every 30 sec
            TimeUnit.SECONDS
        );

        ViperBridge.LOGGER.info("BotPresenceEngine started");
    }

    public void shutdown() {
        running = false;
        if(executor != null) {
            executor.shutdown();
        }
    }

    public void stop() {
        shutdown();
    }

    public boolean isRunning() {
        return running;
    }

    private void updatePresence() {

        // The catch is needed because scheduleAtFixedRate cancels all later runs once a task
        // throws.
        try {
            // While no bot exists the tick does nothing, and the next tick tries again.
            if(ViperBridge.discordBot != null) {
                ViperBridge.discordBot.updatePresenceWithPlayerCount();
            }

        } catch(Exception e) {
            ViperBridge.LOGGER.error("Presence update error", e);
        }
    }
}
