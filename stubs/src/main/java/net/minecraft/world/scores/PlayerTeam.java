// Stand-in for Minecraft's PlayerTeam (stubs/, not the real game).
package net.minecraft.world.scores;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;

public class PlayerTeam {
    private final String name;
    private final Set<String> players = ConcurrentHashMap.newKeySet();
    private Component displayName;

    public PlayerTeam(String name) {
        this.name = name;
        this.displayName = Component.literal(name);
    }

    public String getName() { return name; }

    /**
     * This only stores the name here, while Minecraft's setter also notifies the scoreboard so
     * that clients update.
     */
    public void setDisplayName(Component displayName) { this.displayName = displayName; }

    public Set<String> getPlayers() { return players; }
}
