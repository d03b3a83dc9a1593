package discord.viper;

import static discord.viper.TestServer.run;
import static discord.viper.TestServer.slash;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import discord.viper.mixin.MuteMixin;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The slash command gate and commands, with MuteMixin. Moderator "100" is linked to Bob. */
class SlashCommandsTest {
    static MinecraftServer server;
    static ServerPlayer alice;

    @BeforeAll
    static void start() throws Exception {
        server = TestServer.start(config -> {}, "Alice", "Bob");
        alice = server.getPlayerList().getPlayerByName("Alice");
        ViperBridge.accountsManager.link("100", "mod", server.getPlayerList().getPlayerByName("Bob").getUUID(), "Bob");
    }

    @AfterEach
    void restoreConfig() {
        ViperBridge.config.load();
    }

    static ViperBridgeConfig.CommandPerm perm(String command) {
        return ViperBridge.config.commandPermissions.get(command);
    }

    @Test
    void gateRefusesDisabledCommands() {
        ViperBridge.config.enableDiscordCommands = false;
        assertEquals("Discord commands are disabled.", run(slash("mutes", "100", List.of())));
        ViperBridge.config.enableDiscordCommands = true;
        perm("mutes").enabled = false;
        assertTrue(run(slash("mutes", "100", List.of())).contains("disabled"));
        ViperBridge.config.commandPermissions.remove("mutes");
        assertTrue(run(slash("mutes", "100", List.of())).contains("disabled"));
    }

    @Test
    void gateLetsAnyoneRunOpenCommandsAndOnlyLinkedUsersTheRest() {
        assertTrue(run(slash("mutes", "555", List.of())).startsWith("Link your Minecraft account first"));
        assertTrue(run(slash("link", "555", List.of(), "minecraft_name", "Zed")).startsWith("Your link code"));
        assertEquals("Nobody is muted.", run(slash("mutes", "100", List.of())));
    }

    @Test
    void gateListsOfRolesUsersAndPlayers() {
        perm("warnings").roles.add("r1");
        ViperBridge.config.allowedUsers.add("300");
        ViperBridge.accountsManager.link("300", "other", alice.getUUID(), "Alice");
        assertTrue(run(slash("warnings", "100", List.of(), "player", "Bob")).startsWith("You are not allowed"));
        assertEquals("Bob has no warnings.", run(slash("warnings", "100", List.of("r1"), "player", "Bob")));
        assertEquals("Bob has no warnings.", run(slash("warnings", "300", List.of(), "player", "Bob")));
        perm("warnings").players.add("100");
        assertEquals("bob has no warnings.", run(slash("warnings", "100", List.of(), "player", "bob")));
        assertTrue(run(slash("warnings", "100", List.of(), "player", "Alice")).startsWith("You may only use"));
        perm("mutes").players.add("100");
        assertTrue(run(slash("mutes", "100", List.of())).startsWith("You may only use"));
    }

    @Test
    void gateMinPermissionIsTheServerOperatorLevel() {
        perm("mutes").minPermission = "MODERATOR";
        assertTrue(run(slash("mutes", "100", List.of())).startsWith("You need MODERATOR rights"));
        server.getPlayerList().op(new GameProfile(server.getPlayerList().getPlayerByName("Bob").getUUID(), "Bob"));
        assertEquals("Nobody is muted.", run(slash("mutes", "100", List.of())));
        perm("mutes").minPermission = "KING";
        assertTrue(run(slash("mutes", "100", List.of())).contains("unknown permission level"));
    }

    @Test
    void linkThenRedeemInGameLinksTheAccount() {
        Matcher code = Pattern.compile("\\*\\*(\\w{6})\\*\\*").matcher(run(slash("link", "200", List.of(), "minecraft_name", "Alice")));
        assertTrue(code.find());
        Main.run(server, "Alice: /viperbridge link " + code.group(1));
        assertEquals(alice.getUUID(), ViperBridge.accountsManager.getByDiscord("200").minecraftUuid);
        assertTrue(run(slash("profile", "200", List.of())).contains("is Alice (" + alice.getUUID() + ")"));
        assertEquals("Unlinked from Alice.", run(slash("unlink", "200", List.of())));
        assertFalse(ViperBridge.accountsManager.isLinked("200"));
    }

    @Test
    void tempbanBansAndRecordsAValidDurationThatALaterTempbanReplaces() throws Exception {
        assertEquals("Banned Alice for 2h 0m.", run(slash("tempban", "100", List.of(), "player", "Alice", "duration", "2h")));
        TestServer.flush(server);
        assertTrue(TestServer.LOG.contains("[stand-in] console command: ban Alice"));
        assertTrue(Files.readString(Path.of("config/viperbridge_punishments.json")).contains("\"alice\""));
        assertTrue(run(slash("tempban", "100", List.of(), "player", "Bob", "duration", "abc")).startsWith("Invalid duration"));
        run(slash("tempban", "100", List.of(), "player", "Bob", "duration", "1s"));
        run(slash("tempban", "100", List.of(), "player", "Bob", "duration", "2h"));
        Thread.sleep(1500);
        TestServer.flush(server);
        assertFalse(TestServer.LOG.contains("[stand-in] console command: pardon bob"));
    }

    @Test
    void muteSilencesChatAndCommandsButLinkUntilUnmuted() throws Exception {
        run(slash("mute", "100", List.of(), "player", "Alice"));
        assertTrue(ViperBridge.punishments.isMuted("Alice"));
        assertEquals("alice: permanent", run(slash("mutes", "100", List.of())));
        MuteMixin mixin = new MuteMixin();
        mixin.player = alice;
        Method onChat = MuteMixin.class.getDeclaredMethod("onChat", ServerboundChatPacket.class, CallbackInfo.class);
        Method onCommand = MuteMixin.class.getDeclaredMethod("onChatCommand", ServerboundChatCommandPacket.class, CallbackInfo.class);
        onChat.setAccessible(true);
        onCommand.setAccessible(true);
        CallbackInfo chat = new CallbackInfo("handleChat", true);
        CallbackInfo command = new CallbackInfo("handleChatCommand", true);
        CallbackInfo link = new CallbackInfo("handleChatCommand", true);
        onChat.invoke(mixin, new ServerboundChatPacket("hi"), chat);
        onCommand.invoke(mixin, new ServerboundChatCommandPacket("me waves"), command);
        onCommand.invoke(mixin, new ServerboundChatCommandPacket("viperbridge link ABCDEF"), link);
        assertTrue(chat.isCancelled() && command.isCancelled());
        assertFalse(link.isCancelled());
        assertEquals("Unmuted Alice.", run(slash("unmute", "100", List.of(), "player", "Alice")));
        assertFalse(ViperBridge.punishments.isMuted("Alice"));
    }

    @Test
    void warningsListEveryWarn() {
        run(slash("warn", "100", List.of(), "player", "Alice", "reason", "spam"));
        assertEquals("Warned Alice (2 warnings).", run(slash("warn", "100", List.of(), "player", "Alice", "reason", "grief")));
        assertEquals("1. spam (by user100)\n2. grief (by user100)", run(slash("warnings", "100", List.of(), "player", "Alice")));
    }

    @Test
    void infoReportsAnOnlinePlayerAndRefusesAnOfflineOne() {
        assertEquals("Alice: health 20.0/20.0, food 20, xp level 0, survival, ping 0 ms",
                run(slash("player", "100", List.of(), "player", "Alice")));
        assertEquals("Zed is not online.", run(slash("player", "100", List.of(), "player", "Zed")));
    }

    @Test
    void managementAndControlCommands() {
        assertEquals("Ran `kick Alice griefing`", run(slash("kick", "100", List.of(), "player", "Alice", "reason", "griefing")));
        TestServer.flush(server);
        assertTrue(TestServer.LOG.contains("[stand-in] console command: kick Alice griefing"));
        alice.setHealth(5);
        run(slash("heal", "100", List.of(), "player", "Alice"));
        TestServer.flush(server);
        assertEquals(20.0F, alice.getHealth());
    }

    @Test
    void tpsFollowsTheAverageTickTime() {
        server.setAverageTickTimeNanos(100_000_000L);
        assertEquals("10.0 TPS", run(slash("tps", "100", List.of())));
        server.setAverageTickTimeNanos(20_000_000L);
        assertEquals("20.0 TPS", run(slash("tps", "100", List.of())));
    }
}
