package discord.viper.sync;

import discord.viper.ViperBridge;
import discord.viper.accounts.LinkedAccountsManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.dv8tion.jda.api.entities.Role;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.PlayerTeam;

public class TeamSyncEngine {

    private ScheduledExecutorService scheduler;
    private MinecraftServer server;
    private volatile boolean running = false;

    public void start(MinecraftServer srv) {
        this.server = srv;
        this.running = true;
        // First pass after 10 s, then every 60 s; each tick only queues sync onto the server
        // thread.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "ViperBridge-TeamSync");
            t.setDaemon(true);
            return t;
        });
        // The scoreboard and player list belong to the server thread
        scheduler.scheduleAtFixedRate(() -> server.execute(this::sync), 10, 60, TimeUnit.SECONDS);
        ViperBridge.LOGGER.info("Team sync engine started");
    }

    public void shutdown() {
        this.running = false;
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdown();
        }
    }

    public MinecraftServer getServer() {
        return server;
    }

    private void sync() {
        // Checked on the server thread, since a pass queued before shutdown can still run after
        // it.
        if (!running || server == null || ViperBridge.discordBot == null) {
            return;
        }
        
        try {
            // Get the scoreboard server-side
            ServerScoreboard scoreboard = server.getScoreboard();
            
            // Get role mappings from config
            Map<String, String> mappings = ViperBridge.config.directRoleSync.mappings;
            // With no mappings nothing changes, including removals from teams.
            if (mappings == null || mappings.isEmpty()) {
                return; // No mappings configured, skip checking
            }
            
            // Get all online players
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                LinkedAccountsManager.LinkedAccount linkedAcc = ViperBridge.accountsManager.getByMinecraft(player.getUUID());
                if (linkedAcc == null || linkedAcc.discordId == null || linkedAcc.discordId.isEmpty()) {
                    continue; // Player not linked
                }

                // Get Discord roles for this user
                List<Role> memberRoles = ViperBridge.discordBot.getMemberRoles(linkedAcc.discordId);
                // A linked member with no roles is skipped, so a managed team they hold is kept,
                // unlike the no-match branch below.
                if (memberRoles == null || memberRoles.isEmpty()) {
                    continue; // No roles found for this user
                }
                
                // Find which Discord role maps to a team (if any)
                String targetTeamName = null;
                // When a member holds several mapped roles, the first in the returned list order
                // wins.
                for (Role role : memberRoles) {
                    String mappedTeam = mappings.get(role.getId());
                    if (mappedTeam != null) {
                        targetTeamName = mappedTeam;
                        break; // Use first matching role
                    }
                }
                
                if (targetTeamName != null) {
                    // User has a mapped role - ensure they're in the correct team
                    PlayerTeam team = scoreboard.getPlayerTeam(targetTeamName);
                    // Teams are created on demand, named and displayed by the mapping value.
                    if (team == null) {
                        // Create team if it doesn't exist
                        team = scoreboard.addPlayerTeam(targetTeamName);
                        team.setDisplayName(Component.literal(targetTeamName));
                    }

                    // Check if player is already in this team
                    PlayerTeam currentTeam = scoreboard.getPlayersTeam(player.getScoreboardName());
                    // A player holds one team, so a different current team is left before joining
                    // the target; already in it means no change.
                    if (currentTeam != null && !currentTeam.getName().equals(targetTeamName)) {
                        scoreboard.removePlayerFromTeam(player.getScoreboardName(), currentTeam);
                    }
                    
                    // Add to team if not already in it
                    if (currentTeam == null || !currentTeam.getName().equals(targetTeamName)) {
                        scoreboard.addPlayerToTeam(player.getScoreboardName(), team);
                    }
                } else {
                    // No mapped role - remove from managed teams
                    PlayerTeam currentTeam = scoreboard.getPlayersTeam(player.getScoreboardName());
                    // Only teams named as a mapping value are cleared; e.g. with {roleA: red}, a
                    // player in red without roleA is removed, one in blue is kept.
                    if (currentTeam != null && mappings.containsValue(currentTeam.getName())) {
                        scoreboard.removePlayerFromTeam(player.getScoreboardName(), currentTeam);
                    }
                }
            }
        } catch (Exception e) {
            ViperBridge.LOGGER.error("Team sync error", e);
        }
    }
}
