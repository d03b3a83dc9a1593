/*
 * Batches server log lines into chunks and hands each chunk to the Discord bot as a console
 * message. start() hooks a Log4j appender into the root logger and schedules a periodic flush on a
 * daemon thread. Lines arrive through the appender or through forward(), and every read and write
 * of the shared buffer happens under its monitor. stop() turns running off before the final flush,
 * so later lines are ignored while the remaining buffer is still sent.
 */
package discord.viper.engine;

import discord.viper.ViperBridge;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

/**
 * Captures server console output and forwards it to Discord.
 *
 * A Log4j appender ("ViperBridgeConsole") is attached to the root logger.
 * Each formatted log line is buffered and flushed to Discord every
 * FLUSH_INTERVAL_SECONDS seconds, or as soon as the buffer reaches CHUNK_SIZE characters.
 */
public class ConsoleForwarder {

    /**
     * This threshold counts characters, not bytes. A flush it triggers sends the whole buffer at
     * once, which can be more than this many.
     */
    private static final int CHUNK_SIZE = 1000;
    private static final long FLUSH_INTERVAL_SECONDS = 15;

    private ScheduledExecutorService executor;
    /**
     * volatile because logging threads and the scheduler thread read it, while start() and stop()
     * set it from other threads.
     */
    private volatile boolean running = false;
    private final StringBuilder buffer = new StringBuilder();
    private DiscordAppender appender;

    public void start() {
        if (running) return;
        // Set before the appender is attached, so the first captured lines are accepted. If
        // attaching fails, forward() and the scheduled flush still work.
        running = true;

        // Attach Log4j appender to capture root logger output
        try {
            appender = new DiscordAppender();
            appender.start();
            Logger rootLogger = (Logger) LogManager.getRootLogger();
            rootLogger.addAppender(appender);
        } catch (Exception e) {
            ViperBridge.LOGGER.error("Failed to attach console appender", e);
        }

        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "ViperBridge-Console");
            t.setDaemon(true);
            return t;
        });

        // The first periodic flush runs 15 seconds after start, then one runs every 15 seconds.
        executor.scheduleAtFixedRate(this::flushIfNeeded,
                FLUSH_INTERVAL_SECONDS, FLUSH_INTERVAL_SECONDS, TimeUnit.SECONDS);

        ViperBridge.LOGGER.info("ConsoleForwarder started");
    }

    public void stop() {
        running = false;
        // flush() ignores running, so the buffered tail is still sent after running has turned
        // false.
        flush();
        if (appender != null) {
            try {
                Logger rootLogger = (Logger) LogManager.getRootLogger();
                rootLogger.removeAppender(appender);
                appender.stop();
            } catch (Exception ignored) {
            }
            appender = null;
        }
        if (executor != null) executor.shutdown();
    }

    public boolean isRunning() { return running; }

    /** Manually enqueues a line for forwarding. */
    public void forward(String message) {
        append(message);
    }

    private void append(String line) {
        // The config flag is checked on every line, so changing forwardConsole and reloading takes
        // effect without restarting the forwarder.
        if (!running || line == null) return;
        if (ViperBridge.config == null || !ViperBridge.config.forwardConsole) return;
        synchronized (buffer) {
            buffer.append(line).append('\n');
            // Example: with 980 characters buffered, a 30-character line plus its newline brings
            // the total to 1011. All 1011 characters are sent at once, on the logging thread.
            if (buffer.length() >= CHUNK_SIZE) {
                flushLocked();
            }
        }
    }

    private void flushIfNeeded() {
        if (!running) return;
        synchronized (buffer) {
            if (buffer.length() > 0) flushLocked();
        }
    }

    private void flush() {
        synchronized (buffer) {
            flushLocked();
        }
    }

    /**
     * Callers must hold the buffer lock. The buffer is cleared before sending and stays locked
     * during the send, so new lines wait and then begin the next chunk. With no bot configured,
     * the chunk is discarded.
     */
    private void flushLocked() {
        if (buffer.length() == 0) return;
        String chunk = buffer.toString();
        buffer.setLength(0);
        if (ViperBridge.discordBot != null) {
            ViperBridge.discordBot.sendConsoleMessage(chunk);
        }
    }

    /**
     * Log4j appender that forwards formatted log lines to this forwarder.
     */
    private class DiscordAppender extends AbstractAppender {
        DiscordAppender() {
            // The appender has no filter and no layout. false means Log4j does not ignore
            // exceptions this appender throws, so append() catches its own.
            super("ViperBridgeConsole", null, null, false, Property.EMPTY_ARRAY);
        }

        @Override
        public void append(LogEvent event) {
            try {
                // The level prints by name, so an info line becomes "[INFO] message". Only the
                // formatted message is used, without the logger name or a timestamp.
                String msg = "[" + event.getLevel() + "] "
                        + event.getMessage().getFormattedMessage();
                // Avoid forwarding our own appender's chatter
                if (msg.contains("ViperBridgeConsole") || msg.contains("ConsoleForwarder started")) return;
                ConsoleForwarder.this.append(msg);
            } catch (Exception ignored) {
            }
        }
    }
}
