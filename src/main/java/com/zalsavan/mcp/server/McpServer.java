/*
 * Runs an MCP server over a line-based stream pair, by default standard input and output. start
 * reads one JSON-RPC message per line, hands it to McpRequestHandler.processMessage and prints any
 * Response or Error as one line, while notification results produce no output. Server-initiated
 * notifications, including the list_changed messages sent when providers are added or removed
 * after initialization, go through the same writer, so they interleave with replies. start must
 * run before anything can be sent, because it creates the writer that send uses.
 */
package com.zalsavan.mcp.server;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalsavan.mcp.model.LogLevel;
import com.zalsavan.mcp.model.LogMessage;
import com.zalsavan.mcp.model.Root;
import com.zalsavan.mcp.model.SamplingRequest;
import com.zalsavan.mcp.model.SamplingResponse;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stdio-based MCP Server for exposing agent capabilities as an MCP server.
 *
 * <p>This is a thin I/O orchestrator that reads JSON-RPC messages from an
 * {@link InputStream}, delegates to {@link McpRequestHandler} for processing,
 * and writes responses to an {@link OutputStream}.</p>
 *
 * <p><b>Features:</b></p>
 * <ul>
 *   <li>Tools: Expose agent capabilities as callable tools</li>
 *   <li>Resources: Expose documents/data as readable resources</li>
 *   <li>Prompts: Expose prompt templates</li>
 *   <li>Logging: Structured log messages to connected clients</li>
 *   <li>Sampling: Server can request LLM completions from clients</li>
 *   <li>Roots: Server can query client filesystem roots</li>
 * </ul>
 *
 * @see McpRequestHandler
 */
public class McpServer {
    private static final Logger logger = LoggerFactory.getLogger(McpServer.class);

    /**
     * The handler holds all protocol state; this class only moves lines between the streams and
     * the handler.
     */
    private final McpRequestHandler requestHandler;

    /**
     * Both fields stay null until start runs; before that, send finds writer null and drops the
     * message with a warning.
     */
    private BufferedReader reader;
    private PrintWriter writer;
    /**
     * The field is volatile so that a stop called from another thread is seen by the read loop.
     */
    private volatile boolean running = false;

    private McpServer(Builder builder) {
        this.requestHandler = new McpRequestHandler(builder.serverName, builder.serverVersion);

        for (ToolProvider provider : builder.toolProviders) {
            requestHandler.addToolProvider(provider);
        }
        for (ResourceProvider provider : builder.resourceProviders) {
            requestHandler.addResourceProvider(provider);
        }
        for (PromptProvider provider : builder.promptProviders) {
            requestHandler.addPromptProvider(provider);
        }
        if (builder.samplingHandler != null) {
            requestHandler.setSamplingHandler(builder.samplingHandler);
        }

        // Wire up stdio-specific notification senders
        requestHandler.setResourceUpdateNotifier(this::sendResourceUpdatedNotification);
        requestHandler.setLogNotifier(this::sendLogNotification);

        // A null or empty roots list leaves the handler's roots unset.
        if (builder.clientRoots != null && !builder.clientRoots.isEmpty()) {
            requestHandler.setClientRoots(builder.clientRoots);
        }
    }

    // ========== Lifecycle ==========

    public void start() {
        // This blocks the calling thread until standard input closes or a stop takes effect.
        start(System.in, System.out);
    }

    public void start(InputStream input, OutputStream output) {
        // InputStreamReader and OutputStreamWriter here use the platform default charset.
        this.reader = new BufferedReader(new InputStreamReader(input));
        // With autoFlush set to true, each println flushes, so every message reaches the client as
        // soon as it is written.
        this.writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(output)), true);
        this.running = true;

        logger.info("MCP Server '{}' v{} starting...", requestHandler.getServerName(), requestHandler.getServerVersion());

        try {
            // running is checked only between lines, so a stop takes effect after the next line
            // arrives or the input ends; readLine itself is not interrupted.
            while (running) {
                String line = reader.readLine();
                if (line == null) {
                    logger.info("Input stream closed, stopping server.");
                    break;
                }

                // Blank or whitespace-only lines are skipped rather than passed to the handler as
                // malformed JSON.
                if (line.trim().isEmpty()) {
                    continue;
                }

                processMessage(line);
            }
        } catch (IOException e) {
            // A read failure after stop is treated as expected and is not logged as an error.
            if (running) {
                logger.error("Error reading from input stream", e);
            }
        } finally {
            // The flag is cleared in finally, so isRunning reports false whether the loop ended at
            // end of input, on stop or on an exception.
            running = false;
            logger.info("MCP Server stopped.");
        }
    }

    public void stop() {
        // This only clears the flag; the loop notices it after its current readLine returns.
        this.running = false;
        logger.info("MCP Server stop requested.");
    }

    public boolean isRunning() { return running; }

    public boolean isInitialized() {
        return requestHandler.isInitialized();
    }

    // ========== Message Processing (stdio-specific I/O) ==========

    public void processMessage(String message) {
        // Callers can also feed messages here directly, but replies still go through send and need
        // start to have set the writer.
        logger.debug("Received: {}", message);

        McpRequestHandler.HandlerResult result = requestHandler.processMessage(message);

        // Error results are written the same way as Responses; stdio has no HTTP status, so the
        // Error's status is not used here.
        if (result instanceof McpRequestHandler.HandlerResult.Response r) {
            send(r.jsonRpc());
        } else if (result instanceof McpRequestHandler.HandlerResult.Error e) {
            send(e.jsonRpc());
        }
        // Notifications are handled internally; no output needed
    }

    private void send(String json) {
        if (writer != null) {
            writer.println(json);
            logger.debug("Sent: {}", json);
        } else {
            logger.warn("Cannot send message, writer is null");
        }
    }

    // ========== Server-initiated notifications ==========

    public void sendToolsListChangedNotification() {
        // Null params are passed because list_changed notifications carry no parameters.
        send(requestHandler.buildNotification("notifications/tools/list_changed", null));
    }

    public void sendResourcesListChangedNotification() {
        send(requestHandler.buildNotification("notifications/resources/list_changed", null));
    }

    public void sendResourceUpdatedNotification(String uri) {
        ObjectNode params = JsonNodeFactory.instance.objectNode();
        params.put("uri", uri);
        send(requestHandler.buildNotification("notifications/resources/updated", params));
    }

    public void sendPromptsListChangedNotification() {
        send(requestHandler.buildNotification("notifications/prompts/list_changed", null));
    }

    public void sendLogNotification(LogMessage logMessage) {
        // When buildLogNotification returns null, nothing is written.
        String notification = requestHandler.buildLogNotification(logMessage);
        if (notification != null) {
            send(notification);
        }
    }

    public void sendRootsListChangedNotification() {
        send(requestHandler.buildNotification("notifications/roots/list_changed", null));
    }

    // ========== Provider management (delegates to handler + sends notification) ==========

    public void addToolProvider(ToolProvider provider) {
        // A list_changed notification is sent only after the handler reports initialization;
        // before that, the provider change is applied with no message.
        requestHandler.addToolProvider(provider);
        if (requestHandler.isInitialized()) {
            sendToolsListChangedNotification();
        }
    }

    public void removeToolProvider(ToolProvider provider) {
        requestHandler.removeToolProvider(provider);
        if (requestHandler.isInitialized()) {
            sendToolsListChangedNotification();
        }
    }

    public void addResourceProvider(ResourceProvider provider) {
        requestHandler.addResourceProvider(provider);
        if (requestHandler.isInitialized()) {
            sendResourcesListChangedNotification();
        }
    }

    public void removeResourceProvider(ResourceProvider provider) {
        requestHandler.removeResourceProvider(provider);
        if (requestHandler.isInitialized()) {
            sendResourcesListChangedNotification();
        }
    }

    public void addPromptProvider(PromptProvider provider) {
        requestHandler.addPromptProvider(provider);
        if (requestHandler.isInitialized()) {
            sendPromptsListChangedNotification();
        }
    }

    public void removePromptProvider(PromptProvider provider) {
        requestHandler.removePromptProvider(provider);
        if (requestHandler.isInitialized()) {
            sendPromptsListChangedNotification();
        }
    }

    // ========== Delegation methods ==========

    public void setSamplingHandler(Function<SamplingRequest, SamplingResponse> handler) {
        requestHandler.setSamplingHandler(handler);
    }

    public void setClientRoots(List<Root> roots) {
        requestHandler.setClientRoots(roots);
    }

    public List<Root> getClientRoots() {
        return requestHandler.getClientRoots();
    }

    public LogLevel getLogLevel() {
        return requestHandler.getLogLevel();
    }

    public void emitLogMessage(LogMessage logMessage) {
        requestHandler.emitLogMessage(logMessage);
    }

    /**
     * Returns the request handler. Package-visible.
     */
    McpRequestHandler getRequestHandler() {
        return requestHandler;
    }

    // ========== Builder ==========

    public static class Builder {
        private String serverName = "ZalsaVan-MCP-Server";
        private String serverVersion = "1.0.0";
        private final List<ToolProvider> toolProviders = new ArrayList<>();
        private final List<ResourceProvider> resourceProviders = new ArrayList<>();
        private final List<PromptProvider> promptProviders = new ArrayList<>();
        /**
         * This stays null unless set; the constructor then leaves the handler's sampling handler
         * unset.
         */
        private Function<SamplingRequest, SamplingResponse> samplingHandler;
        /**
         * This stays null unless clientRoots is called; the constructor ignores null and empty
         * lists.
         */
        private List<Root> clientRoots;

        public Builder serverName(String serverName) { this.serverName = serverName; return this; }
        public Builder serverVersion(String serverVersion) { this.serverVersion = serverVersion; return this; }

        public Builder addToolProvider(ToolProvider provider) {
            this.toolProviders.add(provider);
            return this;
        }

        public Builder addResourceProvider(ResourceProvider provider) {
            this.resourceProviders.add(provider);
            return this;
        }

        public Builder addPromptProvider(PromptProvider provider) {
            this.promptProviders.add(provider);
            return this;
        }

        public Builder samplingHandler(Function<SamplingRequest, SamplingResponse> handler) {
            this.samplingHandler = handler;
            return this;
        }

        public Builder clientRoots(List<Root> roots) {
            this.clientRoots = roots;
            return this;
        }

        /**
         * build opens no streams; all I/O begins only in start.
         */
        public McpServer build() {
            return new McpServer(this);
        }
    }

    public static Builder builder() {
        return new Builder();
    }
}
