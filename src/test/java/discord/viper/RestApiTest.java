package discord.viper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The REST API over real HTTP on a free loopback port. */
class RestApiTest {
    static final HttpClient http = HttpClient.newHttpClient();
    static int port;
    static MinecraftServer server;

    @BeforeAll
    static void start() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = TestServer.start(config -> {
            config.webApi.enabled = true;
            config.webApi.port = port;
            config.webApi.apiSecretToken = "s3cret";
        }, "Alice", "Bob");
    }

    static HttpResponse<String> call(String path, String token, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
        if (token != null) request.header("Authorization", "Bearer " + token);
        if (body != null) request.POST(HttpRequest.BodyPublishers.ofString(body));
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void readEndpoints() throws Exception {
        HttpResponse<String> health = call("/api/health", null, null);
        assertEquals(200, health.statusCode());
        assertTrue(health.body().contains("\"players\": 2"));
        assertEquals(401, call("/api/players", null, null).statusCode());
        assertEquals(401, call("/api/players", "wrong", null).statusCode());
        HttpResponse<String> players = call("/api/players", "s3cret", null);
        assertTrue(players.body().contains("\"name\": \"Alice\"") && players.body().contains("\"name\": \"Bob\""));
        HttpResponse<String> alice = call("/api/player/alice", "s3cret", null);
        assertTrue(alice.body().contains("\"gamemode\": \"survival\""));
        assertEquals(404, call("/api/player/Zed", "s3cret", null).statusCode());
    }

    @Test
    void linkLinksTheAccountAndNeedsItsUuid() throws Exception {
        String uuid = server.getPlayerList().getPlayerByName("Alice").getUUID().toString();
        HttpResponse<String> linked = call("/api/link", "s3cret",
                "{\"discordId\": \"42\", \"discordUsername\": \"alice\", \"minecraftUuid\": \"" + uuid + "\", \"minecraftName\": \"Alice\"}");
        assertEquals(200, linked.statusCode());
        assertEquals(uuid, ViperBridge.accountsManager.getByDiscord("42").minecraftUuid.toString());
        assertEquals(400, call("/api/link", "s3cret", "{\"discordId\": \"7\", \"minecraftName\": \"Bob\"}").statusCode());
        assertNull(ViperBridge.accountsManager.getByDiscord("7"));
    }

    @Test
    void commandIsHandedToTheServerThread() throws Exception {
        AtomicReference<String> thread = new AtomicReference<>();
        server.getCommands().getDispatcher().register(Commands.literal("where").executes(context -> {
            thread.set(Thread.currentThread().getName());
            return 1;
        }));
        assertEquals(200, call("/api/command", "s3cret", "{\"command\": \"where\"}").statusCode());
        assertEquals("Server thread", thread.get());
        assertEquals(200, call("/api/command", "s3cret", "{\"command\": \"say hello\"}").statusCode());
        assertTrue(TestServer.LOG.contains("[stand-in] console command: say hello"));
        assertEquals(400, call("/api/command", "s3cret", "{}").statusCode());
    }
}
