package discord.viper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import discord.viper.accounts.LinkedAccountsManager;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Start and stop (a broken config too), the in-game commands, tempbans that ran out while the server was off. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartTest {
    static final Path CONFIG = Path.of("world/viperbridge/viperbridge.json");
    static MinecraftServer server;

    @BeforeAll
    static void start() throws Exception {
        TestServer.clean();
        Files.createDirectories(Path.of("config"));
        Files.writeString(Path.of("config/viperbridge_punishments.json"),
                "{\"tempbans\": {\"griefer\": 1000, \"later\": " + (System.currentTimeMillis() + 3_600_000) + "}}");
        server = Main.start("Alice", "Bob");
    }

    @Test
    @Order(1)
    void startCreatesConfigWithEveryCommandPermission() throws Exception {
        JsonObject perms = JsonParser.parseString(Files.readString(CONFIG)).getAsJsonObject().getAsJsonObject("commandPermissions");
        for (String command : ViperBridgeConfig.allCommands()) assertNotNull(perms.get(command), command);
        assertTrue(perms.getAsJsonObject("link").get("open").getAsBoolean());
        assertTrue(TestServer.LOG.contains("ViperBridge subsystems started"));
    }

    @Test
    @Order(2)
    void expiredTempbanIsPardonedAtStart() {
        assertTrue(TestServer.LOG.contains("[stand-in] console command: pardon griefer"));
        assertFalse(TestServer.LOG.contains("[stand-in] console command: pardon later"));
    }

    @Test
    @Order(3)
    void reloadAndStatus() throws Exception {
        Files.writeString(CONFIG, Files.readString(CONFIG).replace("\"online players\"", "\"crafters\""));
        Main.run(server, "Bob: /viperbridge reload");
        Main.run(server, "Bob: /viperbridge discord reconnect");
        assertEquals("online players", ViperBridge.config.botActivityText);
        assertFalse(TestServer.LOG.contains("§aDiscord bot reconnected"));
        Main.run(server, "viperbridge reload");
        assertEquals("crafters", ViperBridge.config.botActivityText);
        assertTrue(TestServer.LOG.contains("§aViperBridge config reloaded"));
        Main.run(server, "Bob: /viperbridge status");
        assertTrue(TestServer.LOG.contains("[to Bob] §eViperBridge is running"));
    }

    @Test
    @Order(4)
    void linkRedeemsOnlyTheRightCodeForTheRightPlayer() {
        LinkedAccountsManager accounts = ViperBridge.accountsManager;
        Main.run(server, "viperbridge link ABCDEF");
        assertTrue(TestServer.LOG.contains("§cOnly players can use this command."));
        Main.run(server, "Alice: /viperbridge link ABCDEF");
        Main.run(server, "Bob: /viperbridge link " + accounts.createLinkCode("Alice", "42", "alice", 10));
        assertFalse(accounts.isLinked("42"));
        Main.run(server, "Alice: /viperbridge link " + accounts.createLinkCode("Alice", "42", "alice", 10));
        ServerPlayer alice = server.getPlayerList().getPlayerByName("Alice");
        assertEquals(alice.getUUID(), accounts.getByDiscord("42").minecraftUuid);
    }

    @Test
    @Order(5)
    void stopSavesConfigAndData() throws Exception {
        Files.delete(CONFIG);
        Files.delete(Path.of("config/viperbridge_linked_accounts.json"));
        Main.stop(server);
        assertTrue(Files.exists(CONFIG));
        assertTrue(Files.readString(Path.of("config/viperbridge_linked_accounts.json")).contains("Alice"));
    }

    @Test
    @Order(6)
    void configWithASyntaxErrorStartsOnDefaultsAndIsLeftToMend() throws Exception {
        Files.writeString(CONFIG, "{\"botActivityText\": \"crafters\",");
        new ViperBridge().onInitialize();
        assertEquals("online players", ViperBridge.config.botActivityText);
        ViperBridge.shutdown();
        assertEquals("{\"botActivityText\": \"crafters\",", Files.readString(CONFIG));
    }
}
