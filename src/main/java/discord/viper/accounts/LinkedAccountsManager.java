/*
 * Keeps the links between Discord and Minecraft accounts in a concurrent map keyed by Discord ID,
 * persisted as one pretty-printed JSON file that is rewritten after every link, unlink or
 * redemption. Linking is a two-step handshake. First, createLinkCode mints a short random code
 * tied to a Discord user and a claimed Minecraft name, holding it only in memory with an expiry
 * time. Then redeemLinkCode, called with the in-game player's UUID and name, consumes the code and
 * stores the link. Both code methods purge expired codes first and are synchronized on this
 * instance.
 */
package discord.viper.accounts;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import discord.viper.ViperBridge;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Manages Discord ↔ Minecraft account links.
 * Data stored as JSON in the config directory (viperbridge_linked_accounts.json).
 */
public class LinkedAccountsManager {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path DATA_PATH = FabricLoader.getInstance().getConfigDir().resolve("viperbridge_linked_accounts.json");
    /**
     * Keyed by Discord ID, so each Discord user holds at most one link, and linking again replaces
     * the earlier entry.
     */
    private final Map<String, LinkedAccount> accounts = new ConcurrentHashMap<>();

    public static class LinkedAccount {
        public String discordId;
        public String discordUsername;
        public UUID minecraftUuid;
        public String minecraftName;
        public long linkedAt;

        public LinkedAccount() {}

        public LinkedAccount(String discordId, String discordUsername, UUID minecraftUuid, String minecraftName) {
            this.discordId = discordId;
            this.discordUsername = discordUsername;
            this.minecraftUuid = minecraftUuid;
            this.minecraftName = minecraftName;
            this.linkedAt = System.currentTimeMillis();
        }
    }

    /**
     * A missing file or a JSON null leaves the current map untouched; otherwise the map's contents
     * are replaced wholesale by the parsed data.
     */
    public void load() {
        try {
            if (Files.exists(DATA_PATH)) {
                String json = Files.readString(DATA_PATH);
                Type type = new TypeToken<Map<String, LinkedAccount>>() {}.getType();
                Map<String, LinkedAccount> loaded = GSON.fromJson(json, type);
                if (loaded != null) {
                    accounts.clear();
                    accounts.putAll(loaded);
                }
            }
        } catch (IOException e) {
            ViperBridge.LOGGER.error("Failed to load linked accounts", e);
        }
    }

    /**
     * Writes the whole map each time. A failed write is only logged, so the in-memory links stay
     * ahead of the file until the next successful save.
     */
    public void save() {
        try {
            Files.createDirectories(DATA_PATH.getParent());
            Files.writeString(DATA_PATH, GSON.toJson(accounts));
        } catch (IOException e) {
            ViperBridge.LOGGER.error("Failed to save linked accounts", e);
        }
    }

    public void link(String discordId, String discordUsername, UUID minecraftUuid, String minecraftName) {
        accounts.put(discordId, new LinkedAccount(discordId, discordUsername, minecraftUuid, minecraftName));
        save();
    }

    public void unlink(String discordId) {
        accounts.remove(discordId);
        save();
    }

    public LinkedAccount getByDiscord(String discordId) {
        return accounts.get(discordId);
    }

    /**
     * Scans every link and returns the first whose UUID matches, or null if none does. Nothing
     * stops two Discord IDs from pointing at the same UUID, and in that case the map's iteration
     * order decides which one is returned.
     */
    public LinkedAccount getByMinecraft(UUID minecraftUuid) {
        for (LinkedAccount acc : accounts.values()) {
            if (acc.minecraftUuid.equals(minecraftUuid)) return acc;
        }
        return null;
    }

    public boolean isLinked(String discordId) {
        return accounts.containsKey(discordId);
    }

    /**
     * Returns the live map rather than a copy, so callers that change it alter the stored links,
     * and those changes reach disk on the next save.
     */
    public Map<String, LinkedAccount> getAll() {
        return accounts;
    }

    // =========================================
    //  Link codes — short-lived, single-use
    // =========================================

    public static class PendingLink {
        public String minecraftName;
        public String discordId;
        public String discordUsername;
        public long expiresAt;

        public PendingLink() {}

        public PendingLink(String minecraftName, String discordId, String discordUsername, long expiresAt) {
            this.minecraftName = minecraftName;
            this.discordId = discordId;
            this.discordUsername = discordUsername;
            this.expiresAt = expiresAt;
        }
    }

    /** Result of redeeming a link code — tells caller whether it worked and why. */
    public static class RedeemResult {
        public final boolean ok;
        public final String message;
        public final LinkedAccount account;
        public RedeemResult(boolean ok, String message, LinkedAccount account) {
            this.ok = ok; this.message = message; this.account = account;
        }
    }

    /** Pending codes are kept in memory only. */
    private final Map<String, PendingLink> pendingCodes = new ConcurrentHashMap<>();

    // Confusing chars removed (0/O/1/I/L)
    private static final String CODE_ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789";

    private void purgeExpiredCodes() {
        long now = System.currentTimeMillis();
        // A code whose expiry equals the current millisecond is still kept; only codes strictly
        // past their expiry are dropped.
        pendingCodes.entrySet().removeIf(e -> e.getValue().expiresAt < now);
    }

    /**
     * Mint a fresh 6-char code for (minecraftName, discordId) and store it with a TTL.
     * Old pending codes for the same Discord user get invalidated.
     */
    public synchronized String createLinkCode(String minecraftName, String discordId, String discordUsername, int expiryMinutes) {
        purgeExpiredCodes();
        // Drop any existing pending code for this Discord user so they can't have two live codes
        pendingCodes.entrySet().removeIf(e -> e.getValue().discordId.equals(discordId));

        SecureRandom rng = new SecureRandom();
        String code;
        do {
            StringBuilder sb = new StringBuilder(6);
            // Six picks from the 31-character alphabet give 31^6 = 887,503,681 possible codes. The
            // do-while loop retries only when the new code collides with one that is still
            // pending.
            for (int i = 0; i < 6; i++) sb.append(CODE_ALPHABET.charAt(rng.nextInt(CODE_ALPHABET.length())));
            code = sb.toString();
        } while (pendingCodes.containsKey(code));

        // An expiry below one minute is raised to one, so 0 gives 60,000 ms and 10 gives 600,000
        // ms. The long literal keeps the product in long arithmetic.
        long ttl = Math.max(1, expiryMinutes) * 60_000L;
        pendingCodes.put(code, new PendingLink(minecraftName, discordId, discordUsername, System.currentTimeMillis() + ttl));
        return code;
    }

    /**
     * In-game redemption of a link code by the holder of the MC account.
     * Verifies code validity + name match, consumes the code, and links.
     */
    public synchronized RedeemResult redeemLinkCode(String code, UUID minecraftUuid, String minecraftName) {
        purgeExpiredCodes();
        if (code == null) return new RedeemResult(false, "Invalid code.", null);
        // The lookup key is trimmed and upper-cased to match the alphabet, so " abc234 " finds
        // ABC234. Because remove consumes the code before the name check, a mismatched attempt
        // also spends it and the user must make a new one.
        PendingLink pending = pendingCodes.remove(code.trim().toUpperCase());
        if (pending == null) {
            return new RedeemResult(false, "Unknown or expired code. Make a new one with /link in Discord.", null);
        }
        // The name comparison ignores case, so a code made for "Steve" redeems for a player named
        // "steve".
        if (!pending.minecraftName.equalsIgnoreCase(minecraftName)) {
            return new RedeemResult(false,
                "That code was made for MC name '" + pending.minecraftName + "'. Make a new one with /link " + minecraftName + ".",
                null);
        }
        // The link takes the redeeming player's UUID and name, not the name in the pending entry.
        // It is stored under the code's Discord ID, replacing any earlier link for that user, and
        // saved at once.
        LinkedAccount acc = new LinkedAccount(pending.discordId, pending.discordUsername, minecraftUuid, minecraftName);
        accounts.put(pending.discordId, acc);
        save();
        return new RedeemResult(true, "Linked to Discord @" + pending.discordUsername + ".", acc);
    }
}
