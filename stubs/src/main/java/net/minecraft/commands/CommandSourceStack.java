// Stand-in for Minecraft's CommandSourceStack (stubs/, not the real game): the console, or a player, with its
// permission level (0 to 4).
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final ServerPlayer player;
    private final int permissionLevel;

    public CommandSourceStack(ServerPlayer player, int permissionLevel) {
        this.player = player;
        this.permissionLevel = permissionLevel;
    }

    public boolean hasPermission(int level) { return permissionLevel >= level; }

    /**
     * The console is named "console" here, while Minecraft names it "Server".
     */
    public String getTextName() { return player != null ? player.getScoreboardName() : "console"; }

    public ServerPlayer getPlayerOrException() {
        if (player == null) throw new IllegalStateException("A player is required to run this command here");
        return player;
    }

    /**
     * broadcastToOps is ignored here, while Minecraft, given true, also tells the other operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) { send(message.get()); }

    public void sendFailure(Component message) { send(message); }

    private void send(Component message) {
        if (player != null) player.sendSystemMessage(message);
        else MinecraftServer.LOGGER.info(message.getString());
    }
}
