/*
 * Turns Discord slash-command interactions into replies and Minecraft server actions. The
 * constructor parses DEFINITIONS into specs; register builds one slash command per name from
 * ViperBridgeConfig.allCommands() out of those specs; handle answers each interaction. handle runs
 * refusal's permission gate first, then checks that the server is up and that the player is
 * online, then switches on the command name. Game changes are queued on the server thread with
 * server.execute while the Discord reply goes out at once, so a "Ran ..." reply confirms only that
 * the command was queued. playerLeft fills lastSeen, which /seen reads.
 */
package discord.viper.discord;

import com.mojang.authlib.GameProfile;

import discord.viper.ViperBridge;
import discord.viper.ViperBridgeConfig;
import discord.viper.accounts.LinkedAccountsManager;
import discord.viper.engine.ServerEventsHandler;
import discord.viper.moderation.PunishmentManager;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.interactions.commands.OptionMapping;
import net.dv8tion.jda.api.interactions.commands.OptionType;
import net.dv8tion.jda.api.interactions.commands.build.SlashCommandData;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Discord slash commands: every name in ViperBridgeConfig.allCommands(), each behind
 * the permission gate of its CommandPerm block.
 */
public class DiscordCommandHandler {

    /** name|description|options; "name?" is optional, "user" is a Discord user, "count" a number. */
    private static final String[] DEFINITIONS = {
        "help|List the commands you may run", "players|List the online players",
        "player|Show a player's stats|player", "coords|Show a player's position|player",
        "inventory|Show a player's inventory|player", "profile|Show a linked Minecraft account|user?",
        "skin|Link to a player's skin|player", "link|Link your Minecraft account|minecraft_name",
        "unlink|Unlink your Minecraft account", "kick|Kick a player|player reason?",
        "ban|Ban a player|player reason?", "ipban|Ban an IP, or a player's IP|target reason?",
        "say|Say something in game|message", "command|Run a console command|command",
        "stop|Stop the server", "uptime|Show the server's uptime", "tps|Show the server's TPS",
        "memory|Show the server's memory use", "seed|Show the world seed", "ping|Show the bot's gateway ping",
        "whitelist|Manage the whitelist (add, remove, list)|action player?", "op|Make a player an operator|player",
        "deop|Remove a player's operator status|player", "pardon|Unban a player|player", "pardonip|Unban an IP|ip",
        "gamemode|Set a player's game mode|mode player", "give|Give a player items|player item count?",
        "tp|Teleport a player to a target|player target", "kill|Kill a player|player",
        "heal|Heal a player fully|player", "feed|Fill a player's hunger|player",
        "time|Set the time of day|value", "weather|Set the weather|type", "save|Save the world",
        "seen|When a player was last online|player", "status|Show the server's status",
        "tempban|Ban a player for a while|player duration reason?", "mute|Mute a player|player duration?",
        "unmute|Unmute a player|player", "mutes|List muted players", "warn|Warn a player|player reason",
        "warnings|List a player's warnings|player", "clearwarns|Clear a player's warnings|player",
        "kickall|Kick every online player|reason?", "banlist|List banned players",
    };

    /** Commands that run without the Minecraft server. */
    private static final Set<String> OFFLINE = Set.of("help", "profile", "skin", "link", "unlink", "uptime", "ping",
            "mute", "unmute", "mutes", "warn", "warnings", "clearwarns");

    /** Commands whose player must be online. */
    private static final Set<String> ONLINE = Set.of("player", "coords", "inventory", "kick", "gamemode", "give",
            "tp", "kill", "heal", "feed");

    /**
     * The list index is the numeric level compared with the server's permission level: "MODERATOR"
     * is 1 and "OWNER" is 4. "NONE" (0) skips the server check entirely. minPermission is
     * upper-cased before lookup, so "moderator" also matches.
     */
    private static final List<String> LEVELS = List.of("NONE", "MODERATOR", "GAMEMASTER", "ADMIN", "OWNER");

    /**
     * Maps each command name to its split definition: [0] the name, [1] the description and, when
     * present, [2] the space-separated options. It is filled once in the constructor and only read
     * afterwards.
     */
    private final Map<String, String[]> specs = new HashMap<>();

    /** lowercase name -> when the player last left (epoch-ms), since the server started. */
    private final Map<String, Long> lastSeen = new ConcurrentHashMap<>();

    public DiscordCommandHandler() {
        for (String definition : DEFINITIONS) {
            // split takes a regex, so the pipe is escaped. "ban|Ban a player|player reason?" gives
            // three parts and "stop|Stop the server" gives two, so spec.length tells register
            // whether options exist.
            String[] spec = definition.split("\\|");
            specs.put(spec[0], spec);
        }
    }

    /** Registers every command on the configured guild, or globally when none is set. */
    public void register(JDA jda) {
        List<SlashCommandData> data = new ArrayList<>();
        // Only names from allCommands are registered, and each one needs an entry in DEFINITIONS
        // because spec[1] is read unconditionally.
        for (String name : ViperBridgeConfig.allCommands()) {
            String[] spec = specs.get(name);
            SlashCommandData command = net.dv8tion.jda.api.interactions.commands.build.Commands.slash(name, spec[1]);
            if (spec.length > 2) {
                for (String option : spec[2].split(" ")) {
                    // "reason?" becomes option "reason", not required. "user" gets USER type,
                    // "count" gets INTEGER, and everything else is STRING. The option name doubles
                    // as its description. Discord wants required options before optional ones,
                    // which is why every "?" option sits last in DEFINITIONS.
                    String optionName = option.replace("?", "");
                    OptionType type = optionName.equals("user") ? OptionType.USER
                            : optionName.equals("count") ? OptionType.INTEGER : OptionType.STRING;
                    command.addOption(type, optionName, optionName, !option.endsWith("?"));
                }
            }
            data.add(command);
        }
        String guildId = ViperBridge.config.discordGuildId;
        // An empty id registers globally. So does an id that getGuildById cannot resolve.
        // updateCommands replaces the whole command set, so names dropped from allCommands
        // disappear from Discord.
        Guild guild = guildId.isEmpty() ? null : jda.getGuildById(guildId);
        (guild != null ? guild.updateCommands() : jda.updateCommands()).addCommands(data).queue();
        ViperBridge.LOGGER.info("Registered {} Discord slash commands", data.size());
    }

    public void playerLeft(String name) {
        // The key is lower-cased so /seen matches any spelling. A later leave overwrites the
        // earlier time, and the map lives only in memory.
        lastSeen.put(name.toLowerCase(), System.currentTimeMillis());
    }

    /** Why the caller may not run the command, or null when they may. */
    private String refusal(SlashCommandInteractionEvent event, String name) {
        ViperBridgeConfig config = ViperBridge.config;
        // The global switch comes first, so when it is off, /help's per-command refusal calls
        // allow nothing.
        if (!config.enableDiscordCommands) return "Discord commands are disabled.";
        ViperBridgeConfig.CommandPerm perm = config.commandPermissions.get(name);
        // A command with no entry in commandPermissions counts as disabled.
        if (perm == null || !perm.enabled) return "The /" + name + " command is disabled.";
        // Open commands skip linking, the role and user lists, and the level check.
        if (perm.open) return null;
        String userId = event.getUser().getId();
        LinkedAccountsManager.LinkedAccount account = ViperBridge.accountsManager.getByDiscord(userId);
        // Every non-open command needs a linked account, even at level NONE. The account's UUID
        // feeds the level check and its name feeds the own-player check.
        if (account == null) {
            return "Link your Minecraft account first: use /link <minecraft_name> here, then /viperbridge link <code> in game.";
        }
        // When all three per-command lists are empty, any linked user passes this stage. The
        // global allowedUsers and allowedRoles are consulted only when one of these lists has
        // entries.
        if (!perm.roles.isEmpty() || !perm.users.isEmpty() || !perm.players.isEmpty()) {
            // getMember is null outside a guild, such as in a direct message, so there are no
            // roles to match.
            List<Role> roles = event.getMember() != null ? event.getMember().getRoles() : List.of();
            boolean allowed = perm.users.contains(userId) || config.allowedUsers.contains(userId)
                    || roles.stream().anyMatch(r -> perm.roles.contains(r.getId()) || config.allowedRoles.contains(r.getId()));
            if (!allowed) {
                // perm.players holds Discord ids limited to their own player. They pass only when
                // the "player" option equals their linked name, ignoring case. A command without
                // that option gives null here, so they are refused.
                if (!perm.players.contains(userId)) return "You are not allowed to use /" + name + ".";
                String target = event.getOption("player", OptionMapping::getAsString);
                if (target == null || !target.equalsIgnoreCase(account.minecraftName)) {
                    return "You may only use /" + name + " on your own player, " + account.minecraftName + ".";
                }
            }
        }
        // For example, minPermission "gamemaster" gives 2. A linked player whose server level is 0
        // is refused, while level 2 or more passes.
        int level = LEVELS.indexOf(perm.minPermission.toUpperCase());
        if (level < 0) return "The /" + name + " command has an unknown permission level.";
        if (level > 0) {
            MinecraftServer server = ServerEventsHandler.getServer();
            // When the level is above 0, a missing server refuses even the commands in OFFLINE.
            if (server == null) return "The server is not ready.";
            // The profile is rebuilt from the stored UUID and name, so the level reflects the
            // server's current operator data.
            if (server.getProfilePermissions(new GameProfile(account.minecraftUuid, account.minecraftName)) < level) {
                return "You need " + perm.minPermission + " rights on the server to use /" + name + ".";
            }
        }
        return null;
    }

    public void handle(SlashCommandInteractionEvent event) {
        String name = event.getName();
        // Permission is checked before server availability, so a refused caller never learns
        // whether the server is up.
        String refusal = refusal(event, name);
        if (refusal != null) {
            replyEphemeral(event, refusal);
            return;
        }
        MinecraftServer server = ServerEventsHandler.getServer();
        // Only OFFLINE names get past this with a null server. Every other case below dereferences
        // server freely.
        if (server == null && !OFFLINE.contains(name)) {
            replyEphemeral(event, "The server is not ready.");
            return;
        }
        String player = string(event, "player");
        ServerPlayer target = player != null && server != null ? server.getPlayerList().getPlayerByName(player) : null;
        // Only ONLINE commands stop here. Others such as ban, op, seen or whitelist take an
        // offline name as plain text, and target stays null for them.
        if (target == null && ONLINE.contains(name)) {
            replyEphemeral(event, player + " is not online.");
            return;
        }
        String reason = string(event, "reason");
        // The leading space keeps commands well formed: reason "spam" gives "kick Steve spam", and
        // no reason gives "kick Steve".
        String withReason = reason != null ? " " + reason : "";
        PunishmentManager punishments = ViperBridge.punishments;
        switch (name) {
            // Account
            case "link" -> {
                // The reply is ephemeral so no one else in the channel sees the code.
                String code = ViperBridge.accountsManager.createLinkCode(string(event, "minecraft_name"),
                        event.getUser().getId(), event.getUser().getName(), ViperBridge.config.linkCodeExpiryMinutes);
                replyEphemeral(event, "Your link code is **" + code + "**. In game, type `/viperbridge link " + code
                        + "` within " + ViperBridge.config.linkCodeExpiryMinutes + " minutes.");
            }
            case "unlink" -> {
                // The lookup comes first so a user without a link gets a clear answer and the
                // reply can name the account being removed.
                LinkedAccountsManager.LinkedAccount account = ViperBridge.accountsManager.getByDiscord(event.getUser().getId());
                if (account == null) {
                    replyEphemeral(event, "You are not linked.");
                    return;
                }
                ViperBridge.accountsManager.unlink(event.getUser().getId());
                replyEphemeral(event, "Unlinked from " + account.minecraftName + ".");
            }
            case "profile" -> {
                // Without the user option the caller's own account is shown.
                User user = event.getOption("user", event.getUser(), OptionMapping::getAsUser);
                LinkedAccountsManager.LinkedAccount account = ViperBridge.accountsManager.getByDiscord(user.getId());
                reply(event, account == null ? user.getName() + " has no linked Minecraft account."
                        : user.getName() + " is " + account.minecraftName + " (" + account.minecraftUuid + ")");
            }
            // Moderation
            case "tempban" -> {
                long seconds = PunishmentManager.parseDurationSeconds(string(event, "duration"));
                // A non-positive parse result is treated as an unreadable duration, and nothing is
                // banned.
                if (seconds <= 0) {
                    replyEphemeral(event, "Invalid duration: use e.g. 30m, 2h or 1d.");
                    return;
                }
                // The vanilla ban is queued and carries the reason; punishments.tempban then
                // receives the length in seconds.
                runOnServer(server, "ban " + player + withReason);
                punishments.tempban(server, player, seconds);
                reply(event, "Banned " + player + " for " + PunishmentManager.formatDuration(seconds) + ".");
            }
            case "mute" -> {
                String duration = string(event, "duration");
                // A missing duration becomes -1, which means permanent. A duration that is given
                // but unreadable is refused rather than made permanent.
                long seconds = duration == null ? -1 : PunishmentManager.parseDurationSeconds(duration);
                if (duration != null && seconds <= 0) {
                    replyEphemeral(event, "Invalid duration: use e.g. 30m, 2h or 1d.");
                    return;
                }
                punishments.mute(player, seconds);
                reply(event, "Muted " + player + (seconds < 0 ? " permanently." : " for " + PunishmentManager.formatDuration(seconds) + "."));
            }
            case "unmute" -> reply(event, punishments.unmute(player) ? "Unmuted " + player + "." : player + " was not muted.");
            case "mutes" -> {
                List<String> lines = new ArrayList<>();
                long now = System.currentTimeMillis();
                punishments.getMutes().forEach((n, expiry) -> lines.add(n + ": "
                        + (expiry == 0 ? "permanent" : PunishmentManager.formatDuration((expiry - now) / 1000) + " left")));
                reply(event, lines.isEmpty() ? "Nobody is muted." : String.join("\n", lines));
            }
            // The reason option is required for /warn; warn's return value is the player's running
            // warning count.
            case "warn" -> reply(event, "Warned " + player + " (" + punishments.warn(player, reason, event.getUser().getName()) + " warnings).");
            case "warnings" -> {
                List<String> lines = new ArrayList<>();
                for (PunishmentManager.WarnRecord warn : punishments.getWarnings(player)) {
                    // lines.size() + 1 numbers the warnings from 1.
                    lines.add((lines.size() + 1) + ". " + warn.reason + " (by " + warn.by + ")");
                }
                reply(event, lines.isEmpty() ? player + " has no warnings." : String.join("\n", lines));
            }
            case "clearwarns" -> reply(event, punishments.clearWarnings(player) ? "Cleared the warnings of " + player + "." : player + " has no warnings.");
            // Info
            case "help" -> {
                List<String> allowed = new ArrayList<>();
                for (String command : ViperBridgeConfig.allCommands()) {
                    // refusal is re-run per command, so the list matches what the caller may run
                    // now. handle's server and online checks are not applied here.
                    if (refusal(event, command) == null) allowed.add("/" + command + " - " + specs.get(command)[1]);
                }
                replyEphemeral(event, allowed.isEmpty() ? "You may run no commands." : String.join("\n", allowed));
            }
            case "players" -> {
                List<String> names = new ArrayList<>();
                // Player names are taken from the live player list at the moment of the command.
                server.getPlayerList().getPlayers().forEach(p -> names.add(p.getScoreboardName()));
                reply(event, names.size() + "/" + server.getPlayerList().getMaxPlayers() + " online"
                        + (names.isEmpty() ? "" : ": " + String.join(", ", names)));
            }
            case "player" -> reply(event, target.getScoreboardName() + ": health " + target.getHealth() + "/" + target.getMaxHealth()
                    + ", food " + target.getFoodData().getFoodLevel() + ", xp level " + target.experienceLevel
                    + ", " + target.gameMode.getGameModeForPlayer().getName() + ", ping " + target.connection.latency() + " ms");
            case "coords" -> reply(event, String.format("%s is at %.1f %.1f %.1f", target.getScoreboardName(), target.getX(), target.getY(), target.getZ()));
            case "inventory" -> {
                List<String> items = new ArrayList<>();
                // Every slot up to getContainerSize is visited, and each non-empty stack becomes
                // one line, such as "3 x Bread".
                for (int i = 0; i < target.getInventory().getContainerSize(); i++) {
                    ItemStack stack = target.getInventory().getItem(i);
                    if (!stack.isEmpty()) items.add(stack.getCount() + " x " + stack.getHoverName().getString());
                }
                // The empty message uses the name as typed, not the scoreboard name.
                reply(event, items.isEmpty() ? player + "'s inventory is empty." : String.join("\n", items));
            }
            // The link is built from the typed name without checking that the player exists.
            case "skin" -> reply(event, "https://mc-heads.net/skin/" + player);
            case "seen" -> {
                Long left = lastSeen.get(player.toLowerCase());
                // Being online wins over a stored leave time. Otherwise the elapsed seconds since
                // the last leave are formatted.
                reply(event, target != null ? player + " is online now."
                        : left != null ? player + " was last seen " + PunishmentManager.formatDuration((System.currentTimeMillis() - left) / 1000) + " ago."
                        : player + " has not been seen since the server started.");
            }
            case "status" -> reply(event, "Online, " + server.getPlayerList().getPlayerCount() + "/" + server.getPlayerList().getMaxPlayers()
                    + " players, " + tps(server) + " TPS, " + memory() + ", up " + uptime());
            // Player management
            case "kick", "ban", "op", "deop", "pardon", "kill" -> runReply(event, server, name + " " + player + withReason);
            // target may hold an IP or a player name; it is passed through unchanged for the
            // vanilla command to interpret.
            case "ipban" -> runReply(event, server, "ban-ip " + string(event, "target") + withReason);
            case "pardonip" -> runReply(event, server, "pardon-ip " + string(event, "ip"));
            case "kickall" -> {
                // The copy fixes both the names to kick and the count reported, since the kicks
                // run later on the server thread while the list changes.
                List<ServerPlayer> online = new ArrayList<>(server.getPlayerList().getPlayers());
                online.forEach(p -> runOnServer(server, "kick " + p.getScoreboardName() + withReason));
                reply(event, "Kicked " + online.size() + " players.");
            }
            case "banlist" -> {
                // The ban list is read directly on the Discord thread, so it does not include bans
                // still queued by earlier commands.
                String[] banned = server.getPlayerList().getBans().getUserList();
                reply(event, banned.length == 0 ? "Nobody is banned." : "Banned: " + String.join(", ", banned));
            }
            case "whitelist" -> {
                String action = string(event, "action");
                // action is a required option, so it is never null here. add and remove also need
                // the optional player, or the usage hint is sent.
                if (action.equals("list")) {
                    String[] names = server.getPlayerList().getWhiteList().getUserList();
                    reply(event, names.length == 0 ? "The whitelist is empty." : "Whitelisted: " + String.join(", ", names));
                } else if ((action.equals("add") || action.equals("remove")) && player != null) {
                    runReply(event, server, "whitelist " + action + " " + player);
                } else {
                    replyEphemeral(event, "Use /whitelist add <player>, /whitelist remove <player> or /whitelist list.");
                }
            }
            // Bridge and control
            case "say" -> {
                // The message is built once: the server thread broadcasts it, and the reply echoes
                // the same text, prefix included.
                Component message = Component.literal("[Discord] <" + event.getUser().getName() + "> " + string(event, "message"));
                server.execute(() -> server.getPlayerList().broadcastSystemMessage(message, false));
                reply(event, "Said in game: " + message.getString());
            }
            // The text runs verbatim with the server's own command source.
            case "command" -> runReply(event, server, string(event, "command"));
            case "stop" -> runReply(event, server, "stop");
            case "save" -> runReply(event, server, "save-all");
            case "time" -> runReply(event, server, "time set " + string(event, "value"));
            case "weather" -> runReply(event, server, "weather " + string(event, "type"));
            case "gamemode" -> runReply(event, server, "gamemode " + string(event, "mode") + " " + player);
            // count defaults to 1 when it is left out.
            case "give" -> runReply(event, server, "give " + player + " " + string(event, "item") + " " + event.getOption("count", 1, OptionMapping::getAsInt));
            case "tp" -> runReply(event, server, "tp " + player + " " + string(event, "target"));
            case "heal" -> {
                // target was resolved before the switch and is non-null because heal is in ONLINE;
                // the change itself runs on the server thread.
                server.execute(() -> target.setHealth(target.getMaxHealth()));
                reply(event, "Healed " + player + ".");
            }
            case "feed" -> {
                // 20 is the full vanilla hunger bar.
                server.execute(() -> target.getFoodData().setFoodLevel(20));
                reply(event, "Fed " + player + ".");
            }
            // Server info
            case "uptime" -> reply(event, "Up " + uptime());
            case "tps" -> reply(event, tps(server) + " TPS");
            case "memory" -> reply(event, memory());
            case "seed" -> reply(event, "Seed: " + server.overworld().getSeed());
            case "ping" -> reply(event, "Gateway ping: " + event.getJDA().getGatewayPing() + " ms");
            default -> replyEphemeral(event, "Unknown command.");
        }
    }

    private static String string(SlashCommandInteractionEvent event, String option) {
        // Returns null when the option was not given.
        return event.getOption(option, OptionMapping::getAsString);
    }

    private static void reply(SlashCommandInteractionEvent event, String message) {
        event.reply(message).queue();
    }

    /** Only the caller sees it: refusals, link codes, help. */
    private static void replyEphemeral(SlashCommandInteractionEvent event, String message) {
        event.reply(message).setEphemeral(true).queue();
    }

    private static void runOnServer(MinecraftServer server, String command) {
        // The command runs later on the server thread with the server's own source stack. Failures
        // therefore never reach the Discord reply.
        server.execute(() -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command));
    }

    private static void runReply(SlashCommandInteractionEvent event, MinecraftServer server, String command) {
        runOnServer(server, command);
        // The reply is sent right after queueing, before the command has run.
        reply(event, "Ran `" + command + "`");
    }

    private static String tps(MinecraftServer server) {
        // TPS is one second in nanoseconds divided by the average tick time, capped at 20. An
        // average of 50,000,000 ns gives 20.0 and 100,000,000 ns gives 10.0. max(1, ...) keeps a
        // zero average from dividing by zero.
        return String.format("%.1f", Math.min(20.0, 1_000_000_000.0 / Math.max(1, server.getAverageTickTimeNanos())));
    }

    private static String memory() {
        Runtime rt = Runtime.getRuntime();
        // Used heap is total minus free, in MiB (1024 × 1024 bytes), against the JVM's maximum
        // heap. For example, "512/2048 MB".
        return (rt.totalMemory() - rt.freeMemory()) / 1048576 + "/" + rt.maxMemory() / 1048576 + " MB";
    }

    private static String uptime() {
        // This is the JVM's uptime in seconds, so it counts from process start rather than from
        // server start.
        return PunishmentManager.formatDuration(ManagementFactory.getRuntimeMXBean().getUptime() / 1000);
    }
}
