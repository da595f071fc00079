package com.zalsavan.mcp.hub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalsavan.mcp.client.McpTransport;
import com.zalsavan.mcp.client.StdioTransport;
import com.zalsavan.mcp.client.StreamableHttpTransport;
import com.zalsavan.mcp.model.McpToolDefinition;
import com.zalsavan.tools.method.DynamicToolMethod;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Bridge that wraps any MCP server as a direct tool provider.
 *
 * <p>Allows you to use MCP tools without creating a custom class.
 *
 * <h3>Essential API</h3>
 * <pre>{@code
 * // Create
 * McpToolBridge.stdio("npx", "-y", "@modelcontextprotocol/server-brave-search")  // Local
 * McpToolBridge.http("https://mcp.example.com")                                   // Remote
 *
 * // Call
 * bridge.call("brave_web_search", Map.of("query", "ZalsaVan", "count", 5))  // With args
 * bridge.call("tool_name")                                                // No args
 * bridge.call("tool_name", "argName", value)                             // Convenience
 *
 * // Discover
 * bridge.getToolNames()                    // List available tools
 * bridge.getTool(name)                     // Get tool details
 *
 * // Cleanup
 * bridge.close()                           // Disconnect (try-with-resources)
 * }</pre>
 *
 * <h3>Example: Web Search Bridge</h3>
 * <pre>{@code
 * try (McpToolBridge search = McpToolBridge.stdio("npx", "-y", "@modelcontextprotocol/server-brave-search")) {
 *     String results = search.call("brave_web_search", Map.of(
 *         "query", "ZalsaVan framework",
 *         "count", 10
 *     ));
 * }
 * }</pre>
 *
 * @see McpTool
 * @see com.zalsavan.mcp.client.McpClient
 */
public class McpToolBridge extends McpTool {

    private final String name;
    private final String description;

    private McpToolBridge(McpTransport transport, String name, String description) {
        super(transport);
        this.name = name;
        this.description = description;
    }

    public static McpToolBridge stdio(String... command) {
        return new McpToolBridge(
                StdioTransport.create(command),
                extractName(command),
                "MCP Bridge to: " + String.join(" ", command)
        );
    }

    public static McpToolBridge http(String serverUrl) {
        return http(serverUrl, Map.of());
    }

    public static McpToolBridge http(String serverUrl, Map<String, String> headers) {
        return new McpToolBridge(
                StreamableHttpTransport.builder().endpoint(serverUrl).headers(headers).build(),
                extractName(serverUrl),
                "MCP Bridge to: " + serverUrl
        );
    }

    public static McpToolBridge httpWithApiKey(String serverUrl, String apiKey) {
        return new McpToolBridge(
                StreamableHttpTransport.withApiKey(serverUrl, apiKey),
                extractName(serverUrl),
                "MCP Bridge to: " + serverUrl
        );
    }

    public static McpToolBridge custom(McpTransport transport, String name, String description) {
        return new McpToolBridge(transport, name, description);
    }

    public String call(String toolName, Map<String, Object> arguments) {
        return callTool(toolName, arguments);
    }

    public String call(String toolName) {
        return callTool(toolName);
    }

    public String call(String toolName, String argName, Object argValue) {
        return callTool(toolName, argName, argValue);
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getToolsDescription() {
        StringBuilder sb = new StringBuilder();
        sb.append("MCP Server: ").append(name).append("\n");

        if (getServerInfo() != null) {
            sb.append("Server: ").append(getServerInfo().getName())
              .append(" v").append(getServerInfo().getVersion()).append("\n");
        }

        sb.append("\nAvailable Tools:\n");
        for (String toolName : getToolNames()) {
            McpToolDefinition tool = getTool(toolName);
            sb.append("  - ").append(toolName);
            if (tool.getDescription() != null) {
                sb.append(": ").append(tool.getDescription());
            }
            sb.append("\n");
        }

        return sb.toString();
    }

    /**
     * Converts all discovered MCP tools to {@link DynamicToolMethod} instances.
     * Each tool's handler delegates to {@link #call(String, Map)} so the
     * underlying MCP connection is preserved.
     *
     * @return list of dynamic tool methods matching the MCP tool inventory
     */
    public List<DynamicToolMethod> toZalsaVanTools() {
        return discoverTools().stream()
                .map(this::toDynamicToolMethod)
                .collect(Collectors.toList());
    }

    /**
     * Converts a single {@link McpToolDefinition} to a {@link DynamicToolMethod}.
     * Safety hints from annotations (idempotentHint, destructiveHint) are mapped
     * to the corresponding DynamicToolMethod fields.
     *
     * @param mcpTool the MCP tool definition to convert
     * @return a dynamic tool method whose handler calls through to this bridge
     */
    public DynamicToolMethod toDynamicToolMethod(McpToolDefinition mcpTool) {
        Map<String, Object> schema = jsonNodeToMap(mcpTool.getInputSchema());
        Map<String, Object> annotations = mcpTool.getAnnotations();

        return DynamicToolMethod.builder(mcpTool.getName())
                .description(mcpTool.getDescription() != null
                        ? mcpTool.getDescription()
                        : "MCP tool: " + mcpTool.getName())
                .idempotent(annotationFlag(annotations, "idempotentHint", false))
                .requiresConfirmation(annotationFlag(annotations, "destructiveHint", false))
                .parametersSchema(schema)
                .handler(args -> call(mcpTool.getName(), args))
                .build();
    }

    private static boolean annotationFlag(Map<String, Object> annotations, String key, boolean defaultValue) {
        if (annotations == null) return defaultValue;
        Object value = annotations.get(key);
        if (value instanceof Boolean b) return b;
        if (value instanceof String s)  return Boolean.parseBoolean(s);
        return defaultValue;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> jsonNodeToMap(JsonNode node) {
        if (node == null || node.isNull()) {
            Map<String, Object> empty = new LinkedHashMap<>();
            empty.put("type", "object");
            empty.put("properties", Map.of());
            return empty;
        }
        try {
            return new ObjectMapper().convertValue(node, Map.class);
        } catch (Exception e) {
            Map<String, Object> fallback = new LinkedHashMap<>();
            fallback.put("type", "object");
            fallback.put("properties", Map.of());
            return fallback;
        }
    }

    private static String extractName(String[] command) {
        if (command.length == 0) return "mcp-bridge";

        for (String arg : command) {
            if (arg.contains("server-") || arg.contains("mcp-")) {
                int idx = arg.lastIndexOf('/');
                return idx >= 0 ? arg.substring(idx + 1) : arg;
            }
        }

        return command[0];
    }

    private static String extractName(String url) {
        try {
            URI uri = URI.create(url);
            String host = uri.getHost();
            if (host != null) {
                return host.replace(".", "-");
            }
        } catch (Exception e) {
            // fall back to the default name
        }
        return "mcp-http";
    }
}
