// Stand-in for Minecraft's ServerScoreboard (stubs/, not the real game): teams and their members.
package net.minecraft.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.scores.PlayerTeam;

public class ServerScoreboard {
    private final Map<String, PlayerTeam> teams = new ConcurrentHashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new ConcurrentHashMap<>();

    public PlayerTeam getPlayerTeam(String name) { return teams.get(name); }

    public PlayerTeam addPlayerTeam(String name) {
        PlayerTeam team = new PlayerTeam(name);
        teams.put(name, team);
        return team;
    }

    public PlayerTeam getPlayersTeam(String player) { return teamsByPlayer.get(player); }

    public boolean addPlayerToTeam(String player, PlayerTeam team) {
        PlayerTeam current = getPlayersTeam(player);
        if (current != null) removePlayerFromTeam(player, current);
        teamsByPlayer.put(player, team);
        return team.getPlayers().add(player);
    }

    /**
     * If the player is not on that team, nothing happens here; the game's scoreboard throws
     * IllegalStateException.
     */
    public void removePlayerFromTeam(String player, PlayerTeam team) {
        teamsByPlayer.remove(player, team);
        team.getPlayers().remove(player);
    }
}
