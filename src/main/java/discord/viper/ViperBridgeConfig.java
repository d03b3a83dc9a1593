package discord.viper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

/**
 * ViperBridge Config.
 * Stored at: world/viperbridge/viperbridge.json
 */
public class ViperBridgeConfig {

    // Discord Bot
    public String discordBotToken = "";
    public String discordGuildId = "";

    // Channels
    public Channels channels = new Channels();

    public static class Channels {
        public String chatRelayChannelId = "";
        public String consoleForwardChannelId = "";
        public String liveStatusChannelId = "";
    }

    // Web API
    public WebApi webApi = new WebApi();

    public static class WebApi {
        public boolean enabled = false;
        public int port = 8080;
        public String apiSecretToken = "";
    }

    // Bridge
    public boolean bridgeChatToDiscord = true;
    public boolean forwardConsole = true;

    // Direct Discord-Minecraft Role Sync
    public DirectRoleSync directRoleSync = new DirectRoleSync();

    public static class DirectRoleSync {
        public boolean syncEnabled = false;
        public Map<String, String> mappings = new HashMap<>();
    }

    // Discord Commands
    public String commandPrefix = "!";
    public boolean enableDiscordCommands = true;
    public List<String> allowedRoles = new ArrayList<>();
    public List<String> allowedUsers = new ArrayList<>();

    /**
     * Permission block for a single slash command.
     * - enabled:       global on/off switch for the command
     * - roles:         allowed Discord role IDs
     * - users:         allowed Discord user IDs
     * - players:       allowed Discord user IDs that can only target THEIR linked MC name
     * - minPermission: tier gate name, default NONE
     */
    public static class CommandPerm {
        /** Global on/off for the command. */
        public boolean enabled = true;

        /** Allowed Discord role IDs. */
        public List<String> roles = new ArrayList<>();

        /** Allowed Discord user IDs. */
        public List<String> users = new ArrayList<>();

        /** Per-user scoped access — listed user IDs can only target THEIR OWN linked MC name. */
        public List<String> players = new ArrayList<>();

        /** Tier gate name; NONE means no tier gate. */
        public String minPermission = "NONE";

        /**
         * "Open" — any Discord user can run the command without being linked.
         * Enabled by default for /link.
         */
        public boolean open = false;
    }

    /** Canonical list of slash command names. */
    public static List<String> allCommands() {
        // Returns a new list on each call. These names are the only keys load() keeps in
        // commandPermissions, so a name added here shows up default-enabled in existing configs.
        List<String> cmds = new ArrayList<>();
        // Info & Query
        cmds.add("help"); cmds.add("players"); cmds.add("player"); cmds.add("coords");
        cmds.add("inventory"); cmds.add("profile"); cmds.add("skin");
        // Account
        cmds.add("link"); cmds.add("unlink");
        // Player management
        cmds.add("kick"); cmds.add("ban"); cmds.add("ipban");
        // Command bridge & server control
        cmds.add("say"); cmds.add("command"); cmds.add("stop");
        // Server info
        cmds.add("uptime"); cmds.add("tps"); cmds.add("memory"); cmds.add("seed"); cmds.add("ping");
        // Whitelist & OP
        cmds.add("whitelist"); cmds.add("op"); cmds.add("deop"); cmds.add("pardon"); cmds.add("pardonip");
        // Player control
        cmds.add("gamemode"); cmds.add("give"); cmds.add("tp");
        cmds.add("kill"); cmds.add("heal"); cmds.add("feed"); cmds.add("time"); cmds.add("weather");
        cmds.add("save"); cmds.add("seen"); cmds.add("status");
        // Moderation
        cmds.add("tempban"); cmds.add("mute"); cmds.add("unmute"); cmds.add("mutes");
        cmds.add("warn"); cmds.add("warnings"); cmds.add("clearwarns"); cmds.add("kickall");
        cmds.add("banlist");
        return cmds;
    }

    /** Default per-command permissions — all enabled, no gates; only /link is open. */
    public static Map<String, CommandPerm> defaultCommandPermissions() {
        // A fresh map with fresh CommandPerm objects each time, so load() can change the entries
        // without touching other callers.
        Map<String, CommandPerm> map = new HashMap<>();
        for (String cmd : allCommands()) {
            map.put(cmd, new CommandPerm());
        }
        // /link is meant to be used by unlinked users — flip the "open" switch
        map.get("link").open = true;
        return map;
    }

    // Misc
    /** Text shown as bot activity. */
    public String botActivityText = "online players";

    /** Map of command name → permission block. */
    public Map<String, CommandPerm> commandPermissions = defaultCommandPermissions();

    /**
     * Minutes. createLinkCode turns it into a TTL and never goes below 1 minute.
     */
    public int linkCodeExpiryMinutes = 10;

    // Persistence
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    // Set while the file can't be read: save() then leaves it for the user to mend
    private transient boolean loadFailed = false;

    private Path getConfigPath() {
        // Resolved under the game directory, e.g. <gameDir>/world/viperbridge/viperbridge.json.
        return FabricLoader.getInstance().getGameDir().resolve("world/viperbridge/viperbridge.json");
    }

    /**
     * Parses into a separate instance, then copies fields across. Gson builds it through the
     * no-arg constructor, so keys missing from the file keep their initialisers. The null
     * fallbacks cover keys written as explicit null.
     */
    public void load() {
        Path path = getConfigPath();
        ViperBridge.LOGGER.info("Loading config from: {}", path.toAbsolutePath().normalize());
        // Cleared up front so a good reload after a failed one lets save() write again.
        loadFailed = false;
        // A missing file is created with the current defaults. An existing but empty file parses
        // to null, which leaves every field unchanged and writes nothing.
        if (Files.exists(path)) {
            try (Reader reader = Files.newBufferedReader(path)) {
                ViperBridgeConfig loaded = GSON.fromJson(reader, ViperBridgeConfig.class);
                if (loaded != null) {
                    boolean hasToken = loaded.discordBotToken != null && !loaded.discordBotToken.isEmpty();
                    ViperBridge.LOGGER.info("Config loaded (token {}configured)", hasToken ? "" : "NOT ");

                    // Direct assignment — we own this instance
                    discordBotToken = loaded.discordBotToken != null ? loaded.discordBotToken : "";
                    discordGuildId = loaded.discordGuildId != null ? loaded.discordGuildId : "";
                    // Nested blocks are taken as parsed. Their own missing keys keep the
                    // initialisers of Channels, WebApi or DirectRoleSync.
                    channels = loaded.channels != null ? loaded.channels : new Channels();
                    webApi = loaded.webApi != null ? loaded.webApi : new WebApi();
                    bridgeChatToDiscord = loaded.bridgeChatToDiscord;
                    forwardConsole = loaded.forwardConsole;
                    directRoleSync = loaded.directRoleSync != null ? loaded.directRoleSync : new DirectRoleSync();
                    commandPrefix = loaded.commandPrefix != null ? loaded.commandPrefix : "!";
                    enableDiscordCommands = loaded.enableDiscordCommands;
                    allowedRoles = loaded.allowedRoles != null ? loaded.allowedRoles : new ArrayList<>();
                    allowedUsers = loaded.allowedUsers != null ? loaded.allowedUsers : new ArrayList<>();
                    botActivityText = loaded.botActivityText != null ? loaded.botActivityText : "online players";

                    // Merge loaded permissions over the defaults — keeps new commands auto-default-enabled
                    Map<String, CommandPerm> merged = ViperBridgeConfig.defaultCommandPermissions();
                    if (loaded.commandPermissions != null) {
                        for (var e : loaded.commandPermissions.entrySet()) {
                            if (e.getValue() != null && merged.containsKey(e.getKey())) {
                                CommandPerm target = merged.get(e.getKey());
                                CommandPerm src = e.getValue();
                                target.enabled = src.enabled;
                                target.roles = src.roles != null ? src.roles : new ArrayList<>();
                                target.users = src.users != null ? src.users : new ArrayList<>();
                                target.players = src.players != null ? src.players : new ArrayList<>();
                                target.minPermission = src.minPermission != null ? src.minPermission : "NONE";
                                target.open = src.open;
                            }
                        }
                    }
                    this.commandPermissions = merged;
                    // Zero or negative values are ignored and the current value (10 by default) is
                    // kept.
                    if (loaded.linkCodeExpiryMinutes > 0) linkCodeExpiryMinutes = loaded.linkCodeExpiryMinutes;
                }
            } catch (IOException | JsonParseException e) {
                // Blocks save(), including the one at shutdown, so an unreadable file is never
                // replaced by defaults.
                loadFailed = true;
                ViperBridge.LOGGER.error("Failed to load config", e);
            }
        } else {
            save();
        }
    }

    public void save() {
        // No-op after a failed load, and stays that way until a later load() succeeds.
        if (loadFailed) return;
        try {
            Files.createDirectories(getConfigPath().getParent());
            try (Writer writer = Files.newBufferedWriter(getConfigPath())) {
                GSON.toJson(this, writer);
            }
        } catch (IOException e) {
            ViperBridge.LOGGER.error("Failed to save config", e);
        }
    }

}
