/*
 * Keeps one MCP server connection behind a lazily created, lock-guarded client, caches the
 * server's tools by name, and turns tool results into plain text. Subclasses pick a transport
 * through a constructor and expose methods that call callTool, which goes through ensureConnected,
 * executeTool and formatResult in that order. connect builds a new client, connects, initializes,
 * registers a tool-list-change listener and, by default, fills the cache; disconnect and close
 * drop the client and the cache. The discoveredTools map and the toolsDiscovered flag are shared
 * by discoverTools, getTool, getToolNames and the change listener, and the flag decides when
 * lookups must refill the map.
 */
package com.zalsavan.mcp.hub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalsavan.mcp.client.McpClient;
import com.zalsavan.mcp.client.McpTransport;
import com.zalsavan.mcp.client.StdioTransport;
import com.zalsavan.mcp.client.StreamableHttpTransport;
import com.zalsavan.mcp.model.McpToolDefinition;

import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base class for MCP tool wrappers with explicit lifecycle management.
 *
 * <p>Provides a consistent interface for connecting to and calling MCP servers.
 *
 * <h3>Usage Pattern</h3>
 * <pre>{@code
 * public class MyWebSearch extends McpTool {
 *
 *     public MyWebSearch() {
 *         super(new String[] {"npx", "-y", "@anthropic-ai/brave-search-server"});
 *     }
 *
 *     public String search(String query, Integer limit) {
 *         return callTool("brave_search", Map.of("query", query, "count", limit != null ? limit : 5));
 *     }
 *
 *     public String fetch(String url) {
 *         return callTool("fetch", Map.of("url", url));
 *     }
 * }
 *
 * // Usage:
 * try (MyWebSearch search = new MyWebSearch()) {
 *     search.connect();
 *     String result = search.search("ZalsaVan", 5);
 * }
 * }</pre>
 *
 * <h3>For simple cases (no custom methods)</h3>
 * Use {@link McpToolBridge} directly.
 *
 * @see McpToolBridge
 */
public abstract class McpTool implements AutoCloseable {

    protected final Logger logger = LoggerFactory.getLogger(getClass());
    protected final ObjectMapper objectMapper = new ObjectMapper();

    private final McpTransport transport;
    private final String clientName;
    private final String clientVersion;
    private final Duration requestTimeout;

    /**
     * Volatile so that isConnected, which runs outside connectionLock, sees the latest client
     * reference.
     */
    private volatile McpClient client;
    private final Object connectionLock = new Object();
    /**
     * Keyed by tool name, so if the server lists two tools with the same name the later one wins.
     */
    private final Map<String, McpToolDefinition> discoveredTools = new ConcurrentHashMap<>();
    /**
     * False means the cache is stale or empty and the next getTool or getToolNames call will
     * rediscover.
     */
    private volatile boolean toolsDiscovered = false;

    private boolean autoConnect = true;
    private boolean autoDiscover = true;
    private Consumer<String> onToolsChanged;

    protected McpTool(String[] command) {
        this(StdioTransport.create(command));
    }

    protected McpTool(String serverUrl, Map<String, String> headers) {
        this(StreamableHttpTransport.builder().endpoint(serverUrl).headers(headers).build());
    }

    /**
     * Name comes from the runtime subclass, while the version and the 30-second request timeout
     * are fixed for every instance.
     */
    protected McpTool(McpTransport transport) {
        this.transport = transport;
        this.clientName = getClass().getSimpleName();
        this.clientVersion = "1.0.0";
        this.requestTimeout = Duration.ofSeconds(30);
    }

    /**
     * With auto-connect off, ensureConnected throws IOException instead of connecting, so callers
     * must call connect themselves.
     */
    protected void disableAutoConnect() {
        this.autoConnect = false;
    }

    protected void disableAutoDiscover() {
        this.autoDiscover = false;
    }

    protected void setOnToolsChanged(Consumer<String> callback) {
        this.onToolsChanged = callback;
    }

    public void connect() throws IOException {
        // Holding connectionLock means concurrent callers build at most one client, and a caller
        // who waits finds isConnected true and returns.
        synchronized (connectionLock) {
            if (isConnected()) {
                return;
            }

            logger.info("Connecting to MCP server...");

            client = McpClient.builder()
                    .transport(transport)
                    .clientName(clientName)
                    .clientVersion(clientVersion)
                    .requestTimeout(requestTimeout)
                    .build();

            client.connect();

            // The initialize failure is rethrown as IOException so connect exposes a single
            // checked exception type.
            try {
                client.initialize();
            } catch (McpClient.McpException e) {
                throw new IOException("MCP initialization failed: " + e.getMessage(), e);
            }

            // A tool-list change from the server empties the cache and clears the flag, so the
            // next lookup fetches the new list, and then the notification is passed on to the
            // subclass callback if one is set.
            client.setOnToolsListChanged(notification -> {
                toolsDiscovered = false;
                discoveredTools.clear();
                if (onToolsChanged != null) {
                    onToolsChanged.accept(notification);
                }
            });

            // discoverTools calls ensureConnected, which re-enters connect; the lock is reentrant
            // and isConnected is already true, so this does not reconnect.
            if (autoDiscover) {
                discoverTools();
            }

            logger.info("Connected to MCP server: {}",
                    client.getServerInfo() != null ? client.getServerInfo().getName() : "unknown");
        }
    }

    public void disconnect() throws IOException {
        synchronized (connectionLock) {
            if (client != null) {
                client.disconnect();
                client = null;
                toolsDiscovered = false;
                discoveredTools.clear();
                logger.info("Disconnected from MCP server");
            }
        }
    }

    /**
     * All three checks must pass: a client exists, its transport is connected, and the initialize
     * handshake has finished.
     */
    public boolean isConnected() {
        return client != null && client.isConnected() && client.isInitialized();
    }

    protected void ensureConnected() throws IOException {
        if (!isConnected()) {
            if (autoConnect) {
                connect();
            } else {
                throw new IOException("Not connected to MCP server. Call connect() first.");
            }
        }
    }

    /**
     * Returns the list from the server, not the cache; any failure is logged and gives an empty
     * list, leaving the cache and flag as they were.
     */
    public List<McpToolDefinition> discoverTools() {
        try {
            ensureConnected();

            List<McpToolDefinition> tools = client.listTools();
            // The map is cleared only after listTools succeeds, so tools removed on the server do
            // not linger.
            discoveredTools.clear();

            for (McpToolDefinition tool : tools) {
                discoveredTools.put(tool.getName(), tool);
            }

            toolsDiscovered = true;
            logger.info("Discovered {} tools from MCP server", tools.size());
            return tools;

        } catch (Exception e) {
            logger.error("Failed to discover tools", e);
            return Collections.emptyList();
        }
    }

    /**
     * Yields null for an unknown name; after a failed discovery the flag stays false, so each
     * later call tries again.
     */
    public McpToolDefinition getTool(String toolName) {
        if (!toolsDiscovered) {
            discoverTools();
        }
        return discoveredTools.get(toolName);
    }

    public Set<String> getToolNames() {
        if (!toolsDiscovered) {
            discoverTools();
        }
        // The read-only view is live, so a later cache clear also empties a set the caller already
        // holds.
        return Collections.unmodifiableSet(discoveredTools.keySet());
    }

    /**
     * Both checked failures are wrapped in RuntimeException so subclass methods need no throws
     * clause.
     */
    protected String callTool(String toolName, Map<String, Object> arguments) {
        try {
            ensureConnected();

            logger.debug("Calling MCP tool '{}' with args: {}", toolName, arguments);
            JsonNode result = client.executeTool(toolName, arguments);
            return formatResult(result);

        } catch (McpClient.McpException e) {
            logger.error("MCP tool '{}' execution failed: {}", toolName, e.getMessage());
            throw new RuntimeException("MCP tool error: " + e.getMessage(), e);
        } catch (IOException e) {
            logger.error("Connection error calling MCP tool '{}'", toolName, e);
            throw new RuntimeException("Connection error: " + e.getMessage(), e);
        }
    }

    protected String callTool(String toolName, String argName, Object argValue) {
        // Map.of throws NullPointerException if argName or argValue is null.
        return callTool(toolName, Map.of(argName, argValue));
    }

    protected String callTool(String toolName) {
        return callTool(toolName, Map.of());
    }

    protected String formatResult(JsonNode result) {
        if (result == null) {
            return "";
        }

        // For an array, items with a type of "text" keep only their text, items with type and text
        // but another type are dropped, and items missing either field are appended as raw JSON;
        // for example, [{"type":"text","text":"a"},{"type":"image","text":"x"},{"n":1}] gives "a"
        // and {"n":1} on two lines, and trim removes the final newline.
        if (result.isArray()) {
            StringBuilder sb = new StringBuilder();
            for (JsonNode item : result) {
                if (item.has("type") && item.has("text")) {
                    String type = item.get("type").asText();
                    if ("text".equals(type)) {
                        sb.append(item.get("text").asText()).append("\n");
                    }
                } else {
                    sb.append(item.toString()).append("\n");
                }
            }
            return sb.toString().trim();
        }

        // A single object that has a text field is reduced to that text, and any other node is
        // pretty-printed.
        if (result.has("text")) {
            return result.get("text").asText();
        }

        try {
            return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(result);
        } catch (Exception e) {
            return result.toString();
        }
    }

    /**
     * Null or blank input gives an immutable empty map, while valid JSON gives a mutable HashMap,
     * and malformed JSON becomes IllegalArgumentException.
     */
    protected Map<String, Object> parseArgs(String json) {
        if (json == null || json.trim().isEmpty()) {
            return Map.of();
        }
        try {
            return objectMapper.readValue(json,
                    objectMapper.getTypeFactory().constructMapType(
                            HashMap.class, String.class, Object.class));
        } catch (Exception e) {
            logger.warn("Failed to parse args JSON: {}", e.getMessage());
            throw new IllegalArgumentException("Failed to parse args JSON: " + e.getMessage(), e);
        }
    }

    protected McpClient getClient() {
        return client;
    }

    /**
     * Null before connect or after disconnect.
     */
    public McpClient.ServerInfo getServerInfo() {
        return client != null ? client.getServerInfo() : null;
    }

    @Override
    public void close() {
        // The IOException is logged, not rethrown, so leaving a try-with-resources block never
        // fails because of disconnecting.
        try {
            disconnect();
        } catch (IOException e) {
            logger.warn("Error during close: {}", e.getMessage());
        }
    }
}
