// Stand-in for the Fabric dedicated server's main (stubs/, not the real game). It does the host's part only:
// calls each "main" entrypoint of fabric.mod.json, creates the server, fires SERVER_STARTED, joins the players
// named on the command line, then runs each line of standard input as a console command ("Name: /command" is
// that player typing it); "stop" or the end of input fires SERVER_STOPPING and exits.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.server.level.ServerPlayer;

public class Main {
    public static void main(String[] args) throws Exception {
        MinecraftServer server = start(args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            if (!line.isBlank()) run(server, line.trim());
        }
        stop(server);
        System.exit(0);
    }

    public static MinecraftServer start(String... players) throws Exception {
        try (Reader reader = new InputStreamReader(Main.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            for (JsonElement entry : JsonParser.parseReader(reader).getAsJsonObject()
                    .getAsJsonObject("entrypoints").getAsJsonArray("main")) {
                ((ModInitializer) Class.forName(entry.getAsString()).getDeclaredConstructor().newInstance()).onInitialize();
            }
        }
        MinecraftServer server = new MinecraftServer();
        MinecraftServer.LOGGER.info("Done! (stand-in server)");
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        for (String name : players) server.executeBlocking(() -> server.getPlayerList().join(name));
        return server;
    }

    /** A console command, or "Name: /command" typed by that online player. */
    public static void run(MinecraftServer server, String line) {
        int colon = line.indexOf(": /");
        if (colon < 0) {
            server.executeBlocking(() -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line));
            return;
        }
        ServerPlayer player = server.getPlayerList().getPlayerByName(line.substring(0, colon));
        if (player == null) {
            MinecraftServer.LOGGER.warn("[stand-in] {} is not online", line.substring(0, colon));
            return;
        }
        server.executeBlocking(() -> player.connection.handleChatCommand(new ServerboundChatCommandPacket(line.substring(colon + 3))));
    }

    public static void stop(MinecraftServer server) {
        MinecraftServer.LOGGER.info("Stopping the server");
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
    }
}
