// Stand-in for Minecraft's dedicated server (stubs/, not the real game): players, commands, scoreboard and a
// server thread; it does not tick, so the tick count follows the clock at 20 ticks a second.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftServer {
    public static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");

    private final long startedAt = System.currentTimeMillis();
    private final Commands commands = new Commands();
    private final PlayerList playerList = new PlayerList(this);
    private final ServerScoreboard scoreboard = new ServerScoreboard();
    private final ServerLevel overworld = new ServerLevel(ThreadLocalRandom.current().nextLong());
    private long averageTickTimeNanos = 50_000_000L;
    private Thread serverThread;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        serverThread = new Thread(r, "Server thread");
        serverThread.setDaemon(true);
        return serverThread;
    });

    /** Builds the commands, as Minecraft does while it loads (before SERVER_STARTED). */
    public MinecraftServer() {
        // Listeners get null for the build context here; Minecraft passes a real one.
        CommandRegistrationCallback.EVENT.invoker().register(commands.getDispatcher(), null, Commands.CommandSelection.DEDICATED);
    }

    public Commands getCommands() { return commands; }

    public PlayerList getPlayerList() { return playerList; }

    public ServerScoreboard getScoreboard() { return scoreboard; }

    public ServerLevel overworld() { return overworld; }

    public int getTickCount() { return (int) ((System.currentTimeMillis() - startedAt) / 50); }

    public long getAverageTickTimeNanos() { return averageTickTimeNanos; }

    /** Stand-in only: a real server measures its tick time. */
    public void setAverageTickTimeNanos(long nanos) { averageTickTimeNanos = nanos; }

    /**
     * Fixed at 4 here; a dedicated server reads op-permission-level from its properties.
     */
    public int getOperatorUserPermissionLevel() { return 4; }

    public int getProfilePermissions(GameProfile profile) { return playerList.getOpLevel(profile.getId()); }

    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(null, getOperatorUserPermissionLevel()); }

    /** Runs the task on the server thread. */
    public void execute(Runnable task) { executor.execute(task); }

    /** Runs the task on the server thread and waits for it. */
    public void executeBlocking(Runnable task) {
        if (Thread.currentThread() == serverThread) {
            task.run();
            return;
        }
        try {
            executor.submit(task).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
