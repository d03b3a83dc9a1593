/*
 * Keeps per-player mutes, warning lists and tempban expiries in three concurrent maps keyed by
 * lowercase name, and rewrites the whole JSON file after each change. load merges the file into
 * the maps. start, which needs the running server, then pardons tempbans already past expiry and
 * schedules the rest on a single daemon thread. Scheduled pardons save from that thread and hand
 * the pardon command to the server thread. Tempbans still pending at shutdown are rescheduled by
 * the next start from their stored expiry.
 */
package discord.viper.moderation;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import discord.viper.ViperBridge;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;

/**
 * Manages time-based mutes, warnings, and tempbans, persisted to a single
 * viperbridge_punishments.json. All durations are tracked as absolute
 * epoch-millisecond expiry times, so they survive restarts — tempbans that
 * expired while the server was off are processed in start().
 */
public class PunishmentManager {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path DATA_PATH = FabricLoader.getInstance().getConfigDir()
            .resolve("viperbridge_punishments.json");

    // lowercase name -> expiry epoch-ms (0 = permanent)
    private final Map<String, Long> mutes = new ConcurrentHashMap<>();
    // lowercase name -> list of warns
    private final Map<String, List<WarnRecord>> warnings = new ConcurrentHashMap<>();
    // lowercase name -> tempban expiry epoch-ms
    private final Map<String, Long> tempbans = new ConcurrentHashMap<>();

    /**
     * A daemon thread, so a pending pardon does not keep the JVM alive; with one thread, pardon
     * tasks run one at a time.
     */
    private final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "ViperBridge-Punishments");
                t.setDaemon(true);
                return t;
            });

    /**
     * One warning, where at is the epoch-ms creation time; the no-argument constructor lets Gson
     * build records when loading.
     */
    public static class WarnRecord {
        public String reason;
        public String by;
        public long at;
        public WarnRecord() {}
        public WarnRecord(String reason, String by) {
            this.reason = reason;
            this.by = by;
            this.at = System.currentTimeMillis();
        }
    }

    /**
     * Snapshot of the three maps in the shape Gson reads and writes.
     */
    private static class StoredData {
        Map<String, Long> mutes = new LinkedHashMap<>();
        Map<String, List<WarnRecord>> warnings = new LinkedHashMap<>();
        Map<String, Long> tempbans = new LinkedHashMap<>();
    }

    /**
     * Parse a duration token like "30m", "2h", "90" (bare = minutes) into seconds.
     * Returns -1 if unparseable.
     */
    public static long parseDurationSeconds(String input) {
        // Examples: "30m" gives 1800, "2h" 7200 and "90" 5400, while "1.5h" and "10ms" fail to
        // parse and give -1. Only the last character is read as a unit.
        if (input == null || input.isEmpty()) return -1;
        String s = input.trim().toLowerCase();
        try {
            if (s.endsWith("s")) return Long.parseLong(s.substring(0, s.length() - 1));
            if (s.endsWith("m")) return Long.parseLong(s.substring(0, s.length() - 1)) * 60L;
            if (s.endsWith("h")) return Long.parseLong(s.substring(0, s.length() - 1)) * 3600L;
            if (s.endsWith("d")) return Long.parseLong(s.substring(0, s.length() - 1)) * 86400L;
            return Long.parseLong(s) * 60L; // bare number = minutes
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Shows only the two largest units and drops the rest: 90061 gives "1d 1h", 3700 gives "1h 1m"
     * and 45 gives "45s", while zero or negative reads as permanent.
     */
    public static String formatDuration(long totalSeconds) {
        if (totalSeconds <= 0) return "permanent";
        long d = totalSeconds / 86400;
        long h = (totalSeconds % 86400) / 3600;
        long m = (totalSeconds % 3600) / 60;
        if (d > 0) return d + "d " + h + "h";
        if (h > 0) return h + "h " + m + "m";
        if (m > 0) return m + "m";
        return totalSeconds + "s";
    }

    /**
     * Adds file entries to whatever the maps already hold rather than replacing them. A missing
     * file leaves them unchanged, and null sections are skipped.
     */
    public void load() {
        try {
            if (Files.exists(DATA_PATH)) {
                StoredData data = GSON.fromJson(Files.readString(DATA_PATH), StoredData.class);
                if (data != null) {
                    if (data.mutes != null) mutes.putAll(data.mutes);
                    if (data.warnings != null) warnings.putAll(data.warnings);
                    if (data.tempbans != null) tempbans.putAll(data.tempbans);
                }
            }
        } catch (IOException e) {
            ViperBridge.LOGGER.error("Failed to load punishments", e);
        }
    }

    public void save() {
        try {
            // Creating the directory first lets the first save succeed when it is absent. Each
            // save rewrites the full snapshot, and an I/O failure is only logged, leaving memory
            // as it was.
            Files.createDirectories(DATA_PATH.getParent());
            StoredData data = new StoredData();
            data.mutes.putAll(mutes);
            data.warnings.putAll(warnings);
            data.tempbans.putAll(tempbans);
            Files.writeString(DATA_PATH, GSON.toJson(data));
        } catch (IOException e) {
            ViperBridge.LOGGER.error("Failed to save punishments", e);
        }
    }

    public void shutdown() {
        save();
        scheduler.shutdown();
    }

    /**
     * Process tempbans that expired during downtime (unban immediately),
     * and schedule unbans for the rest.
     */
    public void start(MinecraftServer server) {
        long now = System.currentTimeMillis();
        List<String> expired = new ArrayList<>();
        for (Map.Entry<String, Long> e : tempbans.entrySet()) {
            // Example: an expiry ten minutes ahead gives a delay of 600000 ms, while zero or
            // negative means it lapsed while the server was off.
            long delayMs = e.getValue() - now;
            if (delayMs <= 0) {
                expired.add(e.getKey());
            } else {
                schedulePardon(server, e.getKey(), delayMs);
            }
        }
        // Expired entries are removed and pardoned here on the calling thread, and the file is
        // saved only if there were any.
        for (String name : expired) {
            tempbans.remove(name);
            pardon(server, name);
        }
        if (!expired.isEmpty()) save();
    }

    private void schedulePardon(MinecraftServer server, String nameLower, long delayMs) {
        Long expiry = tempbans.get(nameLower);
        scheduler.schedule(() -> {
            try {
                // A newer tempban of this player has its own expiry and pardon
                if (!tempbans.remove(nameLower, expiry)) return;
                // The entry is saved from the scheduler thread, while the pardon command itself is
                // handed to the server thread via execute.
                save();
                server.execute(() -> pardon(server, nameLower));
            } catch (Exception e) {
                ViperBridge.LOGGER.error("Tempban pardon failed for {}", nameLower, e);
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    private void pardon(MinecraftServer server, String nameLower) {
        try {
            // Runs the vanilla pardon command as the server's own command source. Any exception is
            // logged, so one failed pardon does not stop the loop in start.
            server.getCommands().performPrefixedCommand(
                    server.createCommandSourceStack(), "pardon " + nameLower);
            ViperBridge.LOGGER.info("Tempban expired, pardoned {}", nameLower);
        } catch (Exception e) {
            ViperBridge.LOGGER.error("Pardon failed for {}", nameLower, e);
        }
    }

    // ---- mutes ----

    /** Returns true if currently muted; auto-clears expired mutes. */
    public boolean isMuted(String mcName) {
        if (mcName == null) return false;
        Long expiry = mutes.get(mcName.toLowerCase());
        if (expiry == null) return false;
        // 0 means permanent, and an expiry equal to now still counts as muted. Expired mutes are
        // removed and saved lazily on the first check after they lapse.
        if (expiry != 0 && expiry < System.currentTimeMillis()) {
            mutes.remove(mcName.toLowerCase());
            save();
            return false;
        }
        return true;
    }

    public void mute(String mcName, long durationSeconds) {
        // Any negative duration becomes permanent (0); e.g. 600 seconds gives now plus 600000 ms,
        // and 0 seconds lapses almost at once.
        long expiry = durationSeconds < 0 ? 0
                : System.currentTimeMillis() + durationSeconds * 1000L;
        mutes.put(mcName.toLowerCase(), expiry);
        save();
    }

    public boolean unmute(String mcName) {
        boolean removed = mutes.remove(mcName.toLowerCase()) != null;
        if (removed) save();
        return removed;
    }

    public Map<String, Long> getMutes() {
        // strip already-expired entries for display
        long now = System.currentTimeMillis();
        Map<String, Long> out = new LinkedHashMap<>();
        for (Map.Entry<String, Long> e : mutes.entrySet()) {
            // Builds a new map instead of deleting, so expired entries stay stored until isMuted
            // clears them.
            if (e.getValue() == 0 || e.getValue() > now) out.put(e.getKey(), e.getValue());
        }
        return out;
    }

    // ---- warnings ----

    /** @return total warnings for this player including the new one */
    public int warn(String mcName, String reason, String by) {
        // The per-player list is created on the first warning, and its size after adding is the
        // returned count.
        List<WarnRecord> list = warnings.computeIfAbsent(mcName.toLowerCase(), k -> new ArrayList<>());
        list.add(new WarnRecord(reason, by));
        save();
        return list.size();
    }

    public List<WarnRecord> getWarnings(String mcName) {
        List<WarnRecord> list = warnings.get(mcName.toLowerCase());
        // Returns a copy, so callers cannot change the stored list, and an unknown player gets an
        // empty list.
        return list != null ? new ArrayList<>(list) : new ArrayList<>();
    }

    public boolean clearWarnings(String mcName) {
        boolean removed = warnings.remove(mcName.toLowerCase()) != null;
        if (removed) save();
        return removed;
    }

    // ---- tempbans ----

    /** Records the tempban expiry and schedules the unban. */
    public void tempban(MinecraftServer server, String mcName, long durationSeconds) {
        // The expiry must be stored before schedulePardon, which reads it back to tell later
        // re-bans apart. E.g. 3600 seconds schedules a pardon 3600000 ms later, and a duration of
        // zero or less runs it at once.
        tempbans.put(mcName.toLowerCase(), System.currentTimeMillis() + durationSeconds * 1000L);
        save();
        schedulePardon(server, mcName.toLowerCase(), durationSeconds * 1000L);
    }
}
