package discord.viper;

import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.RETURNS_DEFAULTS;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.mockito.Mockito.withSettings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.interactions.commands.OptionMapping;
import net.dv8tion.jda.api.requests.restaction.interactions.ReplyCallbackAction;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.mockito.ArgumentCaptor;

/** Starts the mod in the stand-in server as the host does, and stands in for Discord with Mockito. */
public final class TestServer {
    /** Every log line, the stand-in's vanilla commands and console replies included. */
    public static final List<String> LOG = new CopyOnWriteArrayList<>();

    static {
        AbstractAppender appender = new AbstractAppender("Test", null, null, false, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) { LOG.add(event.getMessage().getFormattedMessage()); }
        };
        appender.start();
        ((Logger) LogManager.getRootLogger()).addAppender(appender);
    }

    /** A fresh world: the config is written with setup applied, then the server starts with these players. */
    public static MinecraftServer start(Consumer<ViperBridgeConfig> setup, String... players) throws Exception {
        clean();
        ViperBridgeConfig config = new ViperBridgeConfig();
        setup.accept(config);
        config.save();
        return Main.start(players);
    }

    public static void clean() throws Exception {
        for (String dir : new String[] {"world", "config"}) {
            if (Files.exists(Path.of(dir))) {
                try (Stream<Path> files = Files.walk(Path.of(dir))) {
                    files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
                }
            }
        }
    }

    /** Waits for the tasks queued on the server thread. */
    public static void flush(MinecraftServer server) {
        server.executeBlocking(() -> {});
    }

    /** A slash command from that Discord user with those roles; options are name, value pairs. */
    public static SlashCommandInteractionEvent slash(String name, String userId, List<String> roleIds, String... options) {
        SlashCommandInteractionEvent event = mock(SlashCommandInteractionEvent.class, withSettings().defaultAnswer(
                invocation -> invocation.getMethod().isDefault() ? invocation.callRealMethod() : RETURNS_DEFAULTS.answer(invocation)));
        doReturn(name).when(event).getName();
        User user = mock(User.class);
        when(user.getId()).thenReturn(userId);
        when(user.getName()).thenReturn("user" + userId);
        doReturn(user).when(event).getUser();
        Member member = mock(Member.class);
        List<Role> roles = new ArrayList<>();
        for (String id : roleIds) roles.add(role(id));
        when(member.getRoles()).thenReturn(roles);
        doReturn(member).when(event).getMember();
        List<OptionMapping> mappings = new ArrayList<>();
        for (int i = 0; i < options.length; i += 2) {
            OptionMapping mapping = mock(OptionMapping.class);
            when(mapping.getName()).thenReturn(options[i]);
            when(mapping.getAsString()).thenReturn(options[i + 1]);
            mappings.add(mapping);
        }
        doReturn(mappings).when(event).getOptions();
        ReplyCallbackAction action = mock(ReplyCallbackAction.class);
        when(action.setEphemeral(anyBoolean())).thenReturn(action);
        doReturn(action).when(event).reply(anyString());
        return event;
    }

    public static Role role(String id) {
        Role role = mock(Role.class);
        when(role.getId()).thenReturn(id);
        return role;
    }

    /** Runs the slash command through the bot and returns its reply. */
    public static String run(SlashCommandInteractionEvent event) {
        ViperBridge.discordBot.onSlashCommandInteraction(event);
        ArgumentCaptor<String> reply = ArgumentCaptor.forClass(String.class);
        verify(event).reply(reply.capture());
        return reply.getValue();
    }
}
