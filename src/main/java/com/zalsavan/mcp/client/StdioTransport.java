package com.zalsavan.mcp.client;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An {@link McpTransport} implementation that communicates with an MCP server
 * via standard input/output (stdio) of a subprocess.
 *
 * <p>This transport manages the lifecycle of a child process including:
 * <ul>
 *   <li>Process startup and forced shutdown</li>
 *   <li>Automatic reconnection on process crash (subprocess crash detection)</li>
 *   <li>Stdin/stdout stream handling for JSON-RPC messages</li>
 *   <li>Bounded stderr consumption with a summary log entry</li>
 *   <li>Health monitoring to detect dead or idle processes</li>
 *   <li>Exponential backoff retry with jitter for reconnection</li>
 * </ul>
 *
 * <p>It uses {@link ProcessBuilder} to launch the MCP server as a subprocess and
 * communicates with it through its stdin (for sending requests) and stdout (for
 * receiving responses). The MCP server writes JSON-RPC responses to stdout,
 * one JSON object per line.
 *
 * @see McpTransport
 */
public class StdioTransport implements McpTransport {
    private static final Logger logger = LoggerFactory.getLogger(StdioTransport.class);
    private static final int MAX_MESSAGE_CHARS = 16 * 1024 * 1024;
    private static final int MAX_STDERR_LINE_CHARS = 16 * 1024;
    private static final int MAX_STDERR_CHARS = 1024 * 1024;
    private static final int MAX_STDERR_LINES = 4_096;
    private final String[] command;
    private final Map<String, String> environment;
    private final String workingDirectory;
    private final int maxRetries;
    private final Duration initialRetryDelay;
    private final Duration maxRetryDelay;
    private final Duration processStartTimeout;
    private final Duration healthCheckInterval;
    private final Duration shutdownTimeout;
    private final boolean autoReconnect;
    private Process process;
    private BufferedReader reader;
    private BufferedWriter writer;
    private Consumer<String> messageConsumer;
    private Consumer<Throwable> errorConsumer;
    private Runnable onReconnect;
    private Runnable onDisconnect;
    private Consumer<DisconnectReason> onCrashDetected;
    private volatile boolean connected = false;
    private volatile boolean intentionalDisconnect = false;
    private final AtomicInteger reconnectAttempts = new AtomicInteger(0);
    private final AtomicLong lastActivityTime = new AtomicLong(System.currentTimeMillis());
    private Thread readerThread;
    private Thread stderrThread;
    private Thread monitorThread;
    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> healthCheckFuture;

    /**
     * Creates a StdioTransport with the given builder.
     *
     * @param builder The builder containing configuration
     * @throws IllegalArgumentException if the command is null or empty
     */
    private StdioTransport(Builder builder) {
        if (builder.command == null || builder.command.length == 0) {
            throw new IllegalArgumentException("Command cannot be null or empty");
        }
        this.command = builder.command;
        this.environment = new ConcurrentHashMap<>(builder.environment);
        this.workingDirectory = builder.workingDirectory;
        this.maxRetries = builder.maxRetries;
        this.initialRetryDelay = builder.initialRetryDelay;
        this.maxRetryDelay = builder.maxRetryDelay;
        this.processStartTimeout = builder.processStartTimeout;
        this.healthCheckInterval = builder.healthCheckInterval;
        this.shutdownTimeout = builder.shutdownTimeout;
        this.autoReconnect = builder.autoReconnect;
    }

    /**
     * Creates a new builder for StdioTransport.
     *
     * @return The builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Factory method to create a StdioTransport with just the command.
     * The transport is not connected yet.
     *
     * @param command The command and its arguments (e.g., "python", "/path/to/mcp_server.py")
     * @return The created StdioTransport
     */
    public static StdioTransport create(String... command) {
        return builder().command(command).build();
    }

    @Override
    public void connect() throws IOException {
        if (connected) {
            logger.warn("StdioTransport already connected.");
            return;
        }
        intentionalDisconnect = false;
        reconnectAttempts.set(0);
        connectInternal();
    }

    /**
     * Internal connection logic.
     */
    private void connectInternal() throws IOException {
        logger.info("Starting MCP server process: {}", String.join(" ", command));
        ProcessBuilder processBuilder = new ProcessBuilder(command);
        if (workingDirectory != null) {
            processBuilder.directory(new File(workingDirectory));
        }
        if (!environment.isEmpty()) {
            processBuilder.environment().putAll(environment);
        }
        try {
            this.process = processBuilder.start();
        } catch (IOException e) {
            logger.error("Failed to start MCP server process: {}", e.getMessage());
            throw new IOException("Failed to start MCP server process: " + e.getMessage(), e);
        }
        if (!waitForProcessStart()) {
            destroyProcess();
            throw new IOException("Process failed to start within timeout: " + processStartTimeout);
        }
        this.reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        this.writer = new BufferedWriter(new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8));
        this.connected = true;
        this.lastActivityTime.set(System.currentTimeMillis());
        this.reconnectAttempts.set(0);
        startReaderThread();
        startStderrThread();
        startMonitorThread();
        startHealthCheck();
        logger.info("Connected to MCP server process: {}", String.join(" ", command));
    }

    /**
     * Checks that the process has been started.
     */
    private boolean waitForProcessStart() {
        return process != null;
    }

    /**
     * Starts a background thread to continuously read responses from the server's stdout
     * and pass them to the messageConsumer.
     */
    private void startReaderThread() {
        readerThread = new Thread(() -> {
            try {
                String line;
                while (connected && (line = readBoundedLine(reader)) != null) {
                    lastActivityTime.set(System.currentTimeMillis());
                    if (messageConsumer != null) {
                        try {
                            messageConsumer.accept(line);
                        } catch (Exception e) {
                            logger.error("Error in message consumer: {}", e.getMessage());
                        }
                    }
                }
            } catch (IOException e) {
                if (connected && !intentionalDisconnect) {
                    logger.error("Error reading from MCP server process: {}", e.getMessage());
                    if (errorConsumer != null) {
                        errorConsumer.accept(e);
                    }
                    handleDisconnection(DisconnectReason.streamError(e.getMessage(), getCommandName()));
                }
            } finally {
                logger.debug("MCP server process reader stopped.");
            }
        }, "McpStdioReader-" + getCommandName());
        readerThread.setDaemon(true);
        readerThread.start();
    }

    private static String readBoundedLine(BufferedReader reader) throws IOException {
        StringBuilder line = new StringBuilder();
        int character;
        while ((character = reader.read()) != -1 && character != '\n') {
            if (character == '\r') {
                continue;
            }
            if (line.length() >= MAX_MESSAGE_CHARS) {
                throw new IOException("MCP stdio message exceeded the character limit");
            }
            line.append((char) character);
        }
        return character == -1 && line.isEmpty() ? null : line.toString();
    }

    /**
     * Starts a background thread that drains stderr from the subprocess within fixed limits
     * and logs a summary; the process is killed if the limits are exceeded.
     */
    private void startStderrThread() {
        stderrThread = new Thread(() -> {
            try (BufferedReader errReader = new BufferedReader(
                    new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8))) {
                int lines = 0;
                int characters = 0;
                String line;
                while ((line = readBoundedStderrLine(errReader)) != null) {
                    lines++;
                    characters = Math.addExact(characters, line.length());
                    if (lines > MAX_STDERR_LINES || characters > MAX_STDERR_CHARS) {
                        throw new IOException("MCP stderr exceeded the diagnostic limit");
                    }
                }
                if (lines > 0) {
                    logger.warn("MCP server emitted {} stderr lines ({} characters)", lines, characters);
                }
            } catch (ArithmeticException | IOException e) {
                if (connected && !intentionalDisconnect) {
                    IOException failure = e instanceof IOException io ? io
                            : new IOException("MCP stderr exceeded the diagnostic limit", e);
                    logger.warn("MCP server stderr was rejected by the diagnostic limit");
                    if (errorConsumer != null) {
                        errorConsumer.accept(failure);
                    }
                    Process currentProcess = process;
                    if (currentProcess != null) {
                        currentProcess.destroyForcibly();
                    }
                }
            }
        }, "McpStdioStderr-" + getCommandName());
        stderrThread.setDaemon(true);
        stderrThread.start();
    }

    private static String readBoundedStderrLine(BufferedReader reader) throws IOException {
        StringBuilder line = new StringBuilder();
        int character;
        while ((character = reader.read()) != -1 && character != '\n') {
            if (character == '\r') {
                continue;
            }
            if (line.length() >= MAX_STDERR_LINE_CHARS) {
                throw new IOException("MCP stderr line exceeded the diagnostic limit");
            }
            line.append((char) character);
        }
        return character == -1 && line.isEmpty() ? null : line.toString();
    }

    /**
     * Starts a background thread to monitor the process and detect crashes.
     */
    private void startMonitorThread() {
        monitorThread = new Thread(() -> {
            try {
                int exitCode = process.waitFor();
                logger.info("MCP server process exited with code: {}", exitCode);
                if (!intentionalDisconnect) {
                    if (exitCode != 0 && errorConsumer != null) {
                        errorConsumer.accept(new IOException("MCP server process exited with code: " + exitCode));
                    }
                    DisconnectReason reason = DisconnectReason.crash(exitCode, getCommandName());
                    logger.warn("Subprocess crash detected: {} (exit code {})", getCommandName(), exitCode);
                    handleDisconnection(reason);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                logger.debug("MCP server process monitor interrupted.");
            }
        }, "McpStdioMonitor-" + getCommandName());
        monitorThread.setDaemon(true);
        monitorThread.start();
    }

    /**
     * Starts periodic health checks.
     * Detects dead processes and logs a warning for processes that have been idle too long.
     */
    private void startHealthCheck() {
        if (healthCheckInterval.isZero() || healthCheckInterval.isNegative()) {
            return;
        }
        if (scheduler == null || scheduler.isShutdown()) {
            scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "McpStdioHealthCheck-" + getCommandName());
                t.setDaemon(true);
                return t;
            });
        }
        healthCheckFuture = scheduler.scheduleAtFixedRate(() -> {
            if (!connected || intentionalDisconnect) {
                return;
            }
            // Check if process is still alive
            if (process == null || !process.isAlive()) {
                logger.warn("Health check detected dead process.");
                handleDisconnection(DisconnectReason.healthCheckFailure(getCommandName()));
                return;
            }
            // Check for stalled process (no activity for too long)
            long idleTime = System.currentTimeMillis() - lastActivityTime.get();
            if (idleTime > healthCheckInterval.toMillis() * 3) {
                logger.warn("No activity for {} ms, process may be stalled.", idleTime);
                // Don't disconnect yet, just log
            }
        }, healthCheckInterval.toMillis(), healthCheckInterval.toMillis(), TimeUnit.MILLISECONDS);
    }

    /**
     * Handles unexpected disconnection by triggering crash callbacks and scheduling reconnection.
     */
    private void handleDisconnection() {
        handleDisconnection(null);
    }

    private void handleDisconnection(DisconnectReason reason) {
        if (intentionalDisconnect) {
            return;
        }
        connected = false;
        // Clean up resources, then stop a process that is still running so a reconnect does not orphan it
        cleanupResources();
        Process oldProcess = process;
        if (oldProcess != null) {
            oldProcess.destroyForcibly();
        }
        // Invoke crash callback if reason is provided
        if (reason != null && onCrashDetected != null) {
            try {
                onCrashDetected.accept(reason);
            } catch (Exception e) {
                logger.error("Error in crash callback: {}", e.getMessage());
            }
        }
        // Invoke disconnect callback
        if (onDisconnect != null) {
            try {
                onDisconnect.run();
            } catch (Exception e) {
                logger.error("Error in disconnect callback: {}", e.getMessage());
            }
        }
        // Schedule reconnection if auto-reconnect is enabled
        if (autoReconnect && reconnectAttempts.get() < maxRetries) {
            scheduleReconnect();
        } else if (autoReconnect && reconnectAttempts.get() >= maxRetries) {
            logger.error("Max reconnection attempts ({}) reached. Giving up.", maxRetries);
            if (errorConsumer != null) {
                errorConsumer.accept(new IOException(
                    "Max reconnection attempts reached after " + maxRetries + " tries"));
            }
        }
    }

    /**
     * Schedules a reconnection attempt with exponential backoff and jitter.
     */
    private void scheduleReconnect() {
        int attempt = reconnectAttempts.incrementAndGet();
        long delay = calculateRetryDelay(attempt);
        logger.info("Scheduling reconnection attempt {} in {} ms", attempt, delay);
        if (scheduler == null || scheduler.isShutdown()) {
            scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "McpStdioReconnect-" + getCommandName());
                t.setDaemon(true);
                return t;
            });
        }
        scheduler.schedule(() -> {
            if (intentionalDisconnect) {
                return;
            }
            try {
                logger.info("Attempting reconnection (attempt {})", attempt);
                cleanupResources();
                connectInternal();
                // Invoke reconnect callback
                if (onReconnect != null) {
                    try {
                        onReconnect.run();
                    } catch (Exception e) {
                        logger.error("Error in reconnect callback: {}", e.getMessage());
                    }
                }
            } catch (IOException e) {
                logger.error("Reconnection attempt {} failed: {}", attempt, e.getMessage());
                if (errorConsumer != null) {
                    errorConsumer.accept(e);
                }
                handleDisconnection();
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Calculates retry delay using exponential backoff with jitter (25%).
     */
    private long calculateRetryDelay(int attempt) {
        long baseDelay = initialRetryDelay.toMillis();
        long maxDelay = maxRetryDelay.toMillis();
        // Exponential backoff
        long exponentialDelay = (long) (baseDelay * Math.pow(2, attempt - 1));
        // Cap at max delay
        long cappedDelay = Math.min(exponentialDelay, maxDelay);
        // Add jitter (25% randomization)
        double jitter = 0.75 + Math.random() * 0.5; // 0.75 to 1.25
        return (long) (cappedDelay * jitter);
    }

    @Override
    public void send(String message) throws IOException {
        BufferedWriter currentWriter = writer;
        if (!connected || currentWriter == null) {
            throw new IOException("StdioTransport not connected.");
        }
        if (process == null || !process.isAlive()) {
            throw new IOException("MCP server process is not running.");
        }
        logger.debug("Sending MCP message to server ({} characters)", message.length());
        try {
            synchronized (currentWriter) {
                currentWriter.write(message);
                currentWriter.newLine();
                currentWriter.flush();
            }
            lastActivityTime.set(System.currentTimeMillis());
        } catch (IOException e) {
            logger.error("Failed to send message: {}", e.getMessage());
            handleDisconnection();
            throw e;
        }
    }

    @Override
    public void setOnMessage(Consumer<String> messageConsumer) {
        this.messageConsumer = messageConsumer;
    }

    @Override
    public void setOnError(Consumer<Throwable> errorConsumer) {
        this.errorConsumer = errorConsumer;
    }

    /**
     * Sets the callback to be invoked after successful reconnection.
     *
     * @param onReconnect Callback to run on reconnection
     */
    public void setOnReconnect(Runnable onReconnect) {
        this.onReconnect = onReconnect;
    }

    /**
     * Sets the callback to be invoked on disconnection.
     *
     * @param onDisconnect Callback to run on disconnection
     */
    public void setOnDisconnect(Runnable onDisconnect) {
        this.onDisconnect = onDisconnect;
    }

    /**
     * Sets the callback to be invoked when subprocess crash is detected.
     *
     * @param onCrashDetected Callback receiving the disconnect reason
     */
    public void setOnCrashDetected(Consumer<DisconnectReason> onCrashDetected) {
        this.onCrashDetected = onCrashDetected;
    }

    @Override
    public void disconnect() throws IOException {
        if (!connected && process == null) {
            return;
        }
        logger.info("Disconnecting from MCP server process.");
        intentionalDisconnect = true;
        connected = false;
        destroyProcess();
        cleanupResources();
        logger.info("Disconnected from MCP server.");
    }

    /**
     * Cleans up internal resources including the health check, threads and streams.
     */
    private void cleanupResources() {
        // Stop health check
        if (healthCheckFuture != null) {
            healthCheckFuture.cancel(true);
            healthCheckFuture = null;
        }
        // Interrupt threads before joining them.
        if (readerThread != null && readerThread.isAlive()) {
            readerThread.interrupt();
        }
        if (stderrThread != null && stderrThread.isAlive()) {
            stderrThread.interrupt();
        }
        if (monitorThread != null && monitorThread.isAlive()) {
            monitorThread.interrupt();
        }
        // Close streams
        try {
            if (reader != null) {
                reader.close();
                reader = null;
            }
        } catch (IOException e) {
            logger.debug("Error closing reader: {}", e.getMessage());
        }
        try {
            if (writer != null) {
                writer.close();
                writer = null;
            }
        } catch (IOException e) {
            logger.debug("Error closing writer: {}", e.getMessage());
        }
        joinQuietly(readerThread, 2_000L);
        joinQuietly(stderrThread, 1_000L);
        joinQuietly(monitorThread, 1_000L);
    }

    private void joinQuietly(Thread thread, long millis) {
        if (thread == null || !thread.isAlive()) {
            return;
        }
        try {
            thread.join(millis);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Destroys the subprocess forcefully and shuts down the scheduler.
     */
    private void destroyProcess() {
        if (process != null) {
            process.destroyForcibly();
            try {
                process.waitFor(shutdownTimeout.toMillis(), TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                logger.warn("Interrupted while waiting for process to terminate.");
            }
            process = null;
        }
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdownNow();
            scheduler = null;
        }
    }

    @Override
    public boolean isConnected() {
        return connected && process != null && process.isAlive();
    }

    /**
     * Gets the number of reconnection attempts made.
     *
     * @return The reconnection attempt count
     */
    public int getReconnectAttempts() {
        return reconnectAttempts.get();
    }

    /**
     * Gets the time since last activity in milliseconds.
     *
     * @return Idle time in milliseconds
     */
    public long getIdleTimeMillis() {
        return System.currentTimeMillis() - lastActivityTime.get();
    }

    /**
     * Gets the command used to start the subprocess.
     *
     * @return The command array
     */
    public String[] getCommand() {
        return Arrays.copyOf(command, command.length);
    }

    /**
     * Gets the exit code of the process if it has terminated.
     *
     * @return The exit code, or -1 if there is no process or it is still running
     */
    public int getExitCode() {
        if (process == null) {
            return -1;
        }
        try {
            return process.exitValue();
        } catch (IllegalThreadStateException e) {
            return -1;
        }
    }

    /**
     * Gets the command name for thread naming.
     */
    private String getCommandName() {
        return command.length > 0 ? command[0] : "unknown";
    }

    /**
     * Reason for subprocess disconnection.
     *
     * @param exitCode    The process exit code (-1 if unknown)
     * @param message     Description of the disconnection reason
     * @param crashed     True if the disconnection was unexpected
     * @param commandName Name of the command for debugging
     */
    public record DisconnectReason(int exitCode, String message, boolean crashed, String commandName) {
        /**
         * Creates a crash reason.
         */
        public static DisconnectReason crash(int exitCode, String commandName) {
            return new DisconnectReason(exitCode, "Process crashed with exit code " + exitCode, true, commandName);
        }

        /**
         * Creates a health check failure reason.
         */
        public static DisconnectReason healthCheckFailure(String commandName) {
            return new DisconnectReason(-1, "Health check detected dead process", true, commandName);
        }

        /**
         * Creates a stream error reason.
         */
        public static DisconnectReason streamError(String message, String commandName) {
            return new DisconnectReason(-1, "Stream error: " + message, true, commandName);
        }
    }

    /**
     * Builder for StdioTransport.
     */
    public static class Builder {
        private String[] command;
        private final Map<String, String> environment = new ConcurrentHashMap<>();
        private String workingDirectory;
        private int maxRetries = 5;
        private Duration initialRetryDelay = Duration.ofMillis(500);
        private Duration maxRetryDelay = Duration.ofSeconds(30);
        private Duration processStartTimeout = Duration.ofSeconds(10);
        private Duration healthCheckInterval = Duration.ofSeconds(30);
        private Duration shutdownTimeout = Duration.ofSeconds(5);
        private boolean autoReconnect = true;

        /**
         * Sets the command and its arguments.
         *
         * @param command The command array (e.g., "python", "/path/to/mcp_server.py")
         * @return This builder for chaining
         */
        public Builder command(String... command) {
            this.command = command;
            return this;
        }

        /**
         * Sets an environment variable for the subprocess.
         *
         * @param key   The environment variable name
         * @param value The environment variable value
         * @return This builder for chaining
         */
        public Builder environment(String key, String value) {
            this.environment.put(key, value);
            return this;
        }

        /**
         * Sets multiple environment variables.
         *
         * @param environment Map of environment variables
         * @return This builder for chaining
         */
        public Builder environment(Map<String, String> environment) {
            this.environment.putAll(environment);
            return this;
        }

        /**
         * Sets the working directory for the subprocess.
         *
         * @param workingDirectory The working directory path
         * @return This builder for chaining
         */
        public Builder workingDirectory(String workingDirectory) {
            this.workingDirectory = workingDirectory;
            return this;
        }

        /**
         * Sets the maximum number of reconnection attempts.
         * Default is 5.
         *
         * @param maxRetries Maximum retry attempts
         * @return This builder for chaining
         */
        public Builder maxRetries(int maxRetries) {
            if (maxRetries < 0) {
                throw new IllegalArgumentException("maxRetries must be non-negative");
            }
            this.maxRetries = maxRetries;
            return this;
        }

        /**
         * Sets the initial retry delay.
         * Default is 500 milliseconds.
         *
         * @param initialRetryDelay Initial delay between retries
         * @return This builder for chaining
         */
        public Builder initialRetryDelay(Duration initialRetryDelay) {
            if (initialRetryDelay == null || initialRetryDelay.isNegative()) {
                throw new IllegalArgumentException("initialRetryDelay must be non-negative");
            }
            this.initialRetryDelay = initialRetryDelay;
            return this;
        }

        /**
         * Sets the maximum retry delay for exponential backoff.
         * Default is 30 seconds.
         *
         * @param maxRetryDelay Maximum delay between retries
         * @return This builder for chaining
         */
        public Builder maxRetryDelay(Duration maxRetryDelay) {
            if (maxRetryDelay == null || maxRetryDelay.isNegative()) {
                throw new IllegalArgumentException("maxRetryDelay must be non-negative");
            }
            this.maxRetryDelay = maxRetryDelay;
            return this;
        }

        /**
         * Sets the timeout for process startup.
         * Default is 10 seconds.
         *
         * @param processStartTimeout Process startup timeout
         * @return This builder for chaining
         */
        public Builder processStartTimeout(Duration processStartTimeout) {
            if (processStartTimeout == null || processStartTimeout.isNegative()) {
                throw new IllegalArgumentException("processStartTimeout must be non-negative");
            }
            this.processStartTimeout = processStartTimeout;
            return this;
        }

        /**
         * Sets the health check interval.
         * Default is 30 seconds. Set to zero to disable.
         *
         * @param healthCheckInterval Health check interval
         * @return This builder for chaining
         */
        public Builder healthCheckInterval(Duration healthCheckInterval) {
            if (healthCheckInterval == null) {
                throw new IllegalArgumentException("healthCheckInterval cannot be null");
            }
            this.healthCheckInterval = healthCheckInterval;
            return this;
        }

        /**
         * Sets the shutdown timeout.
         * Default is 5 seconds.
         *
         * @param shutdownTimeout Shutdown timeout
         * @return This builder for chaining
         */
        public Builder shutdownTimeout(Duration shutdownTimeout) {
            if (shutdownTimeout == null || shutdownTimeout.isNegative()) {
                throw new IllegalArgumentException("shutdownTimeout must be non-negative");
            }
            this.shutdownTimeout = shutdownTimeout;
            return this;
        }

        /**
         * Enables or disables automatic reconnection.
         * Default is true.
         *
         * @param autoReconnect Whether to automatically reconnect on crash
         * @return This builder for chaining
         */
        public Builder autoReconnect(boolean autoReconnect) {
            this.autoReconnect = autoReconnect;
            return this;
        }

        /**
         * Builds the StdioTransport.
         *
         * @return The configured StdioTransport
         * @throws IllegalArgumentException if the command is null or empty
         */
        public StdioTransport build() {
            return new StdioTransport(this);
        }
    }
}
