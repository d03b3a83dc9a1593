package discord.viper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.contains;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.RETURNS_SELF;
import static org.mockito.Mockito.atLeast;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import discord.viper.sync.TeamSyncEngine;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.Activity;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.managers.Presence;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.events.session.ReadyEvent;
import net.dv8tion.jda.api.requests.restaction.MessageCreateAction;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.mockito.ArgumentCaptor;
import org.mockito.InOrder;

/** Relay (escaped, no pings), console, presence, team sync and reconnect: Discord is a mocked JDA. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DiscordBotTest {
    static final JDA jda = mock(JDA.class, RETURNS_DEEP_STUBS);
    static final TextChannel chat = mock(TextChannel.class, RETURNS_DEEP_STUBS);
    static final TextChannel console = mock(TextChannel.class, RETURNS_DEEP_STUBS);
    static final TextChannel live = mock(TextChannel.class, RETURNS_DEEP_STUBS);
    static final ReadyEvent ready = mock(ReadyEvent.class);
    static final Member member = mock(Member.class);
    static MinecraftServer server;

    @BeforeAll
    static void start() throws Exception {
        when(ready.getJDA()).thenReturn(jda);
        when(jda.getGuildById("9").getMemberById("42")).thenReturn(member);
        when(jda.getTextChannelById("1")).thenReturn(chat);
        when(jda.getTextChannelById("2")).thenReturn(console);
        when(jda.getTextChannelById("3")).thenReturn(live);
        server = TestServer.start(config -> {
            config.channels.chatRelayChannelId = "1";
            config.channels.consoleForwardChannelId = "2";
            config.channels.liveStatusChannelId = "3";
            config.discordGuildId = "9";
            config.directRoleSync.mappings.put("r1", "red");
        }, "Alice", "Bob");
    }

    @Test
    @Order(1)
    void startedMessageSentBeforeReadyArrivesOnceReady() {
        verify(live, never()).sendMessage(anyString());
        ViperBridge.discordBot.onReady(ready);
        verify(live).sendMessage("Server started");
    }

    @Test
    @Order(2)
    void joinAndLeaveAreRelayedOnlyWhileBridgedToASetChannel() {
        server.getPlayerList().remove(server.getPlayerList().join("Carol"));
        verify(chat).sendMessage("**Carol** joined the server");
        verify(chat).sendMessage("**Carol** left the server");
        ViperBridge.config.bridgeChatToDiscord = false;
        server.getPlayerList().join("Dave");
        ViperBridge.config.bridgeChatToDiscord = true;
        ViperBridge.config.channels.chatRelayChannelId = "";
        server.getPlayerList().join("Eve");
        verify(chat, never()).sendMessage(contains("Dave"));
        verify(chat, never()).sendMessage(contains("Eve"));
        ViperBridge.config.channels.chatRelayChannelId = "1";
        ViperBridge.discordBot.sendChatMessage("Alice", "", "*hi* @everyone");
        verify(chat.sendMessage("**Alice**: \\*hi\\* @everyone")).setAllowedMentions(List.of());
    }

    @Test
    @Order(3)
    void longConsoleChunkArrivesWholeInPieces() {
        String line = "x".repeat(2500);
        ViperBridge.consoleForwarder.forward(line);
        ArgumentCaptor<String> sent = ArgumentCaptor.forClass(String.class);
        verify(console, atLeast(2)).sendMessage(sent.capture());
        assertTrue(sent.getAllValues().stream().allMatch(m -> m.length() <= 2000));
        assertTrue(String.join("", sent.getAllValues()).contains(line));
    }

    @Test
    @Order(4)
    void presenceCountsThePlayers() {
        Presence presence = jda.getPresence();
        ViperBridge.botPresence.shutdown();
        ViperBridge.botPresence.start(server);
        ArgumentCaptor<Activity> activity = ArgumentCaptor.forClass(Activity.class);
        verify(presence, timeout(5000)).setActivity(activity.capture());
        assertEquals(server.getPlayerList().getPlayerCount() + " online players", activity.getValue().getName());
    }

    @Test
    @Order(5)
    void teamSyncFollowsTheLinkedPlayersMappedRoleOnTheServerThread() throws Exception {
        ViperBridge.accountsManager.link("42", "alice", server.getPlayerList().getPlayerByName("Alice").getUUID(), "Alice");
        Method sync = TeamSyncEngine.class.getDeclaredMethod("sync");
        sync.setAccessible(true);
        ServerScoreboard scoreboard = server.getScoreboard();
        List<Role> mapped = List.of(TestServer.role("r1"));
        List<Role> unmapped = List.of(TestServer.role("r2"));
        AtomicReference<String> thread = new AtomicReference<>();
        when(member.getRoles()).thenAnswer(call -> {
            thread.set(Thread.currentThread().getName());
            return mapped;
        });
        verify(member, timeout(15_000)).getRoles();
        TestServer.flush(server);
        assertEquals("Server thread", thread.get());
        assertEquals("red", scoreboard.getPlayersTeam("Alice").getName());
        when(member.getRoles()).thenReturn(unmapped);
        sync.invoke(ViperBridge.teamSync);
        assertNull(scoreboard.getPlayersTeam("Alice"));
    }

    @Test
    @Order(6)
    void reconnectThenStopSendsStoppedMessageBeforeShutdown() {
        Main.run(server, "viperbridge discord reconnect");
        verify(jda).shutdown();
        assertTrue(TestServer.LOG.contains("§aDiscord bot reconnected"));
        clearInvocations(jda);
        ViperBridge.discordBot.onReady(ready);
        MessageCreateAction stopped = mock(MessageCreateAction.class, RETURNS_SELF);
        when(live.sendMessage("Server stopped")).thenReturn(stopped);
        Main.stop(server);
        InOrder order = inOrder(stopped, jda);
        order.verify(stopped).complete();
        order.verify(jda).shutdown();
    }
}
