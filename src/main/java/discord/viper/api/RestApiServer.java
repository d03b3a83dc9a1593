/*
 * Serves a small JSON HTTP API on the JDK's built-in HttpServer, covering server health, online
 * player details, account linking and console command execution. start() reads the enable flag and
 * port from ViperBridge.config, binds the server and maps each URL prefix to a handler method, and
 * stop() halts it. Every handler except health checks the Authorization header through
 * authorize(). Handlers read the live MinecraftServer from ServerEventsHandler, which is null
 * until the server has started, build a map and write it with sendJson. Each handler catches and
 * logs its own exceptions, so a failure is never propagated to the HttpServer.
 */
package discord.viper.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import discord.viper.ViperBridge;
import discord.viper.accounts.LinkedAccountsManager;
import discord.viper.engine.ServerEventsHandler;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class RestApiServer {
    /**
     * Created anew by each successful start() and null until then, which stop() checks before
     * halting.
     */
    private HttpServer server;
    /**
     * Set only after the server has bound and started, so a start() that fails leaves it false and
     * a later call tries again.
     */
    private boolean running = false;
    /**
     * One shared pretty-printing Gson, used both to serialize responses and to parse the link and
     * command request bodies.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Does nothing when already running, or when config exists with the API disabled. If config is
     * null the disabled check is skipped and reading the port throws; the catch logs this and
     * running stays false.
     */
    public void start() {
        if (running) return;
        if (ViperBridge.config != null && !ViperBridge.config.webApi.enabled) {
            ViperBridge.LOGGER.info("REST API is disabled in config");
            return;
        }
        try {
            int port = ViperBridge.config.webApi.port;
            // A backlog of 0 lets the JDK choose its default queue length for pending connections.
            server = HttpServer.create(new InetSocketAddress(port), 0);
            // Requests run on four daemon threads, so up to four exchanges are handled at once and
            // these threads do not keep the JVM alive.
            server.setExecutor(Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "ViperBridge-API");
                t.setDaemon(true);
                return t;
            }));

            server.createContext("/api/health", this::handleHealth);
            server.createContext("/api/players", this::handlePlayers);
            // HttpServer routes by the longest matching path prefix, so /api/player/Steve lands
            // here. /api/players does not start with /api/player/ and goes to handlePlayers.
            server.createContext("/api/player/", this::handlePlayerInfo);
            server.createContext("/api/link", this::handleLink);
            server.createContext("/api/command", this::handleCommand);

            server.start();
            running = true;
            ViperBridge.LOGGER.info("REST API server started on port {}", port);
        } catch (Exception e) {
            ViperBridge.LOGGER.error("Failed to start REST API server", e);
        }
    }

    /**
     * Waits up to two seconds for in-flight exchanges before closing. It also works when start()
     * never succeeded, since it skips the null server and only clears the flag.
     */
    public void stop() {
        if (server != null) {
            server.stop(2);
        }
        running = false;
        ViperBridge.LOGGER.info("REST API server stopped");
    }

    public boolean isRunning() { return running; }

    /**
     * Accepts only an exact, case-sensitive match of the first Authorization header against
     * "Bearer " plus the configured token; a missing header fails.
     */
    private boolean authorize(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.equals("Bearer " + ViperBridge.config.webApi.apiSecretToken);
    }

    /**
     * Content-Length is the UTF-8 byte count, not the string length, so "Zoë" (3 chars, 4 bytes)
     * is framed correctly. Write errors are logged and not rethrown, so callers return normally.
     */
    private void sendJson(HttpExchange exchange, int code, String json) {
        try {
            byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        } catch (Exception e) {
            ViperBridge.LOGGER.error("API response error", e);
        }
    }

    private MinecraftServer getServer() {
        return ServerEventsHandler.getServer();
    }

    /**
     * Answers GET only and skips authorize(). online stays false until ServerEventsHandler has
     * stored the server, and in that case the player counts and tick counter are left out.
     */
    private void handleHealth(HttpExchange exchange) {
        try {
            if (!"GET".equals(exchange.getRequestMethod())) {
                // A length of -1 tells HttpExchange the response has no body.
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            MinecraftServer srv = getServer();
            Map<String, Object> data = new HashMap<>();
            data.put("status", "ok");
            data.put("mod", "viperbridge");
            data.put("online", srv != null);
            if (srv != null) {
                data.put("players", srv.getPlayerList().getPlayerCount());
                data.put("maxPlayers", srv.getPlayerList().getMaxPlayers());
                data.put("tickTime", srv.getTickCount());
            }
            sendJson(exchange, 200, GSON.toJson(data));
        } catch (Exception e) {
            ViperBridge.LOGGER.error("Health endpoint error", e);
        }
    }

    private void handlePlayers(HttpExchange exchange) {
        try {
            // Authorization failure takes priority over the method. A GET with a wrong token gets
            // 401, a POST with the right token gets 405, and a POST with a wrong token gets 401.
            if (!"GET".equals(exchange.getRequestMethod()) || !authorize(exchange)) {
                if (!authorize(exchange)) { exchange.sendResponseHeaders(401, -1); return; }
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            MinecraftServer srv = getServer();
            List<Map<String, Object>> players = new ArrayList<>();
            // Before the server has started, the list stays empty and max reports 0, still with
            // status 200.
            if (srv != null) {
                for (ServerPlayer p : srv.getPlayerList().getPlayers()) {
                    Map<String, Object> pd = new HashMap<>();
                    pd.put("name", p.getScoreboardName());
                    pd.put("uuid", p.getUUID().toString());
                    pd.put("health", p.getHealth());
                    pd.put("maxHealth", p.getMaxHealth());
                    pd.put("hunger", p.getFoodData().getFoodLevel());
                    pd.put("xpLevel", p.experienceLevel);
                    pd.put("gamemode", p.gameMode.getGameModeForPlayer().getName());
                    // A player without a connection reports ping 0 and ip "N/A" instead of
                    // throwing.
                    pd.put("ping", p.connection != null ? p.connection.latency() : 0);
                    pd.put("ip", p.connection != null ? p.connection.getRemoteAddress().toString() : "N/A");
                    players.add(pd);
                }
            }
            Map<String, Object> result = new HashMap<>();
            result.put("count", players.size());
            result.put("max", srv != null ? srv.getPlayerList().getMaxPlayers() : 0);
            result.put("players", players);
            sendJson(exchange, 200, GSON.toJson(result));
        } catch (Exception e) {
            ViperBridge.LOGGER.error("Players endpoint error", e);
        }
    }

    /**
     * Checks authorization but not the request method, so any method returns the player. The name
     * is everything after the /api/player/ prefix in the decoded path, and /api/player/ alone
     * gives an empty name and a 400.
     */
    private void handlePlayerInfo(HttpExchange exchange) {
        try {
            if (!authorize(exchange)) { exchange.sendResponseHeaders(401, -1); return; }
            String path = exchange.getRequestURI().getPath();
            String playerName = path.substring("/api/player/".length());
            if (playerName.isEmpty()) {
                sendJson(exchange, 400, "{\"error\":\"Player name required\"}");
                return;
            }
            MinecraftServer srv = getServer();
            if (srv == null) {
                sendJson(exchange, 503, "{\"error\":\"Server not ready\"}");
                return;
            }
            ServerPlayer target = null;
            // Takes the first online player whose scoreboard name matches ignoring case, so
            // "steve" finds Steve. Offline players are never found and produce a 404.
            for (ServerPlayer p : srv.getPlayerList().getPlayers()) {
                if (p.getScoreboardName().equalsIgnoreCase(playerName)) {
                    target = p;
                    break;
                }
            }
            if (target == null) {
                sendJson(exchange, 404, "{\"error\":\"Player not found\"}");
                return;
            }
            Map<String, Object> data = new HashMap<>();
            data.put("name", target.getScoreboardName());
            data.put("uuid", target.getUUID().toString());
            data.put("health", target.getHealth());
            data.put("maxHealth", target.getMaxHealth());
            data.put("hunger", target.getFoodData().getFoodLevel());
            data.put("xpLevel", target.experienceLevel);
            data.put("gamemode", target.gameMode.getGameModeForPlayer().getName());
            data.put("ping", target.connection != null ? target.connection.latency() : 0);
            data.put("ip", target.connection != null ? target.connection.getRemoteAddress().toString() : "N/A");
            // inventory is the Inventory object's toString() text, not a structured list of items.
            data.put("inventory", target.getInventory().toString());
            sendJson(exchange, 200, GSON.toJson(data));
        } catch (Exception e) {
            ViperBridge.LOGGER.error("Player info endpoint error", e);
        }
    }

    /**
     * Expects a POST whose JSON body maps onto LinkedAccount. discordUsername may be absent and is
     * then passed on as null. An empty body parses to null and gets 400, while malformed JSON
     * throws, is logged, and no response is written.
     */
    private void handleLink(HttpExchange exchange) {
        try {
            if (!"POST".equals(exchange.getRequestMethod()) || !authorize(exchange)) {
                if (!authorize(exchange)) { exchange.sendResponseHeaders(401, -1); return; }
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            LinkedAccountsManager.LinkedAccount req = GSON.fromJson(body, LinkedAccountsManager.LinkedAccount.class);
            if (req == null || req.discordId == null || req.minecraftUuid == null || req.minecraftName == null) {
                sendJson(exchange, 400, "{\"error\":\"discordId, minecraftUuid and minecraftName fields required\"}");
                return;
            }
            // Responds with a fixed status only and does not echo the stored values back.
            ViperBridge.accountsManager.link(req.discordId, req.discordUsername, req.minecraftUuid, req.minecraftName);
            sendJson(exchange, 200, "{\"status\":\"linked\"}");
        } catch (Exception e) {
            ViperBridge.LOGGER.error("Link endpoint error", e);
        }
    }

    /**
     * Checks the method, authorization and server readiness in that order before reading the body,
     * so an unready server answers 503 without the body being parsed.
     */
    private void handleCommand(HttpExchange exchange) {
        try {
            if (!"POST".equals(exchange.getRequestMethod()) || !authorize(exchange)) {
                if (!authorize(exchange)) { exchange.sendResponseHeaders(401, -1); return; }
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            MinecraftServer srv = getServer();
            if (srv == null) {
                sendJson(exchange, 503, "{\"error\":\"Server not ready\"}");
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            @SuppressWarnings("unchecked")
            Map<String, Object> req = GSON.fromJson(body, Map.class);
            String command = req != null ? (String) req.get("command") : null;
            if (command == null || command.isEmpty()) {
                sendJson(exchange, 400, "{\"error\":\"command field required\"}");
                return;
            }
            // executeBlocking runs the command on the server thread and blocks this worker until
            // it finishes. The source is the server's own command stack, and the command's output
            // and return value are not captured, so "executed" only means it ran.
            srv.executeBlocking(() -> srv.getCommands().performPrefixedCommand(
                    srv.createCommandSourceStack(), command));
            Map<String, Object> result = new HashMap<>();
            result.put("status", "executed");
            result.put("command", command);
            sendJson(exchange, 200, GSON.toJson(result));
        } catch (Exception e) {
            ViperBridge.LOGGER.error("Command endpoint error", e);
        }
    }
}
