// Stand-in for Minecraft's PlayerList (stubs/, not the real game): online players, operators, bans and whitelist.
// join and remove stand in for a client connecting and leaving, and fire Fabric's JOIN and DISCONNECT.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<UUID, Integer> ops = new ConcurrentHashMap<>();
    private final StoredUserList bans = new StoredUserList();
    private final StoredUserList whiteList = new StoredUserList();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public ServerPlayer join(String name) {
        ServerPlayer player = new ServerPlayer(server, name);
        players.add(player);
        MinecraftServer.LOGGER.info("{} joined the game", name);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection, null, server);
        return player;
    }

    public void remove(ServerPlayer player) {
        players.remove(player);
        MinecraftServer.LOGGER.info("{} left the game", player.getScoreboardName());
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
    }

    public List<ServerPlayer> getPlayers() { return players; }

    public int getPlayerCount() { return players.size(); }

    /**
     * Fixed at 20 in this stub; the game takes max-players from its server properties.
     */
    public int getMaxPlayers() { return 20; }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) {
            if (p.getScoreboardName().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    public void op(GameProfile profile) { ops.put(profile.getId(), server.getOperatorUserPermissionLevel()); }

    public int getOpLevel(UUID uuid) { return ops.getOrDefault(uuid, 0); }

    public StoredUserList getBans() { return bans; }

    public StoredUserList getWhiteList() { return whiteList; }

    /**
     * overlay is ignored here; the game shows overlay messages in the action bar, not in chat.
     */
    public void broadcastSystemMessage(Component message, boolean overlay) {
        MinecraftServer.LOGGER.info(message.getString());
        players.forEach(p -> p.sendSystemMessage(message));
    }
}
