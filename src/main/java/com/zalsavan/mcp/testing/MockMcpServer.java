/*
 * Simulates an MCP server in memory. Tests register tool handlers, resource texts and prompt
 * results through the chainable when methods, then pass raw JSON-RPC strings to processMessage and
 * get response strings back. processMessage checks the envelope, drops notifications, and hands
 * requests to routeRequest. routeRequest dispatches by method name to a handler that builds a
 * JsonNode result, and maps any exception thrown along the way to a JSON-RPC error code. The three
 * concurrent maps are the only shared state, so later lists, capability flags and lookups reflect
 * whatever was registered before each call.
 */
package com.zalsavan.mcp.testing;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalsavan.mcp.registry.McpProtocolVersion;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configurable in-memory MCP server for testing.
 * <p>
 * Supports configuring tool responses, resource contents, and prompt results.
 * </p>
 */
public class MockMcpServer {
    private static final Logger logger = LoggerFactory.getLogger(MockMcpServer.class);
    private static final String JSON_RPC_VERSION = "2.0";

    private final String serverName;
    private final String serverVersion;
    private final ObjectMapper objectMapper;
    /**
     * Keyed by tool name, and registering the same name again replaces the earlier handler. Each
     * handler receives the call's arguments as a Map and returns the node placed in the text
     * content item.
     */
    private final Map<String, Function<Map<String, Object>, JsonNode>> toolHandlers;
    private final Map<String, String> resourceContents;
    private final Map<String, JsonNode> promptResults;

    /**
     * Create a new mock server with default name and version.
     */
    public MockMcpServer() {
        this("mock-mcp-server", "1.0.0");
    }

    /**
     * Create a new mock server with specified name and version.
     *
     * @param serverName the server name
     * @param serverVersion the server version
     */
    public MockMcpServer(String serverName, String serverVersion) {
        this.serverName = serverName;
        this.serverVersion = serverVersion;
        this.objectMapper = new ObjectMapper();
        this.toolHandlers = new ConcurrentHashMap<>();
        this.resourceContents = new ConcurrentHashMap<>();
        this.promptResults = new ConcurrentHashMap<>();
    }

    // --- Configuration Methods ---

    /**
     * Register a handler for a specific tool.
     *
     * @param name the tool name
     * @param handler the handler function
     * @return this server for chaining
     */
    public MockMcpServer whenTool(String name, Function<Map<String, Object>, JsonNode> handler) {
        toolHandlers.put(name, handler);
        return this;
    }

    /**
     * Register a handler that returns canned data for a tool.
     *
     * @param name the tool name
     * @param result the result to return
     * @return this server for chaining
     */
    public MockMcpServer whenToolReturns(String name, JsonNode result) {
        // Every call returns the same result node instance, so mutating that node after
        // registration changes what later calls return.
        toolHandlers.put(name, args -> result);
        return this;
    }

    /**
     * Register a handler that throws an error for a tool.
     *
     * @param name the tool name
     * @param errorCode the JSON-RPC error code
     * @param errorMessage the error message
     * @return this server for chaining
     */
    public MockMcpServer whenToolThrows(String name, int errorCode, String errorMessage) {
        // The exception leaves handleToolsCall and reaches routeRequest, which copies its code and
        // message into the error object unchanged. This lets a test simulate any code, even a
        // standard one such as -32602.
        toolHandlers.put(name, args -> {
            throw new MockToolException(errorCode, errorMessage);
        });
        return this;
    }

    /**
     * Register resource contents.
     *
     * @param uri the resource URI
     * @param content the resource content
     * @return this server for chaining
     */
    public MockMcpServer whenResource(String uri, String content) {
        resourceContents.put(uri, content);
        return this;
    }

    /**
     * Register a prompt result.
     *
     * @param name the prompt name
     * @param result the prompt result
     * @return this server for chaining
     */
    public MockMcpServer whenPrompt(String name, JsonNode result) {
        promptResults.put(name, result);
        return this;
    }

    // --- JSON-RPC Message Processing ---

    /**
     * Process an incoming JSON-RPC message and return a response (or null for notifications).
     *
     * @param jsonRpcMessage the incoming message
     * @return the response message, or null for notifications
     */
    public String processMessage(String jsonRpcMessage) {
        try {
            // Malformed JSON throws here and lands in the catch below, producing a -32700 response
            // with a null id because no id could be read.
            JsonNode message = objectMapper.readTree(jsonRpcMessage);

            // Verify JSON-RPC 2.0
            if (!message.has("jsonrpc") || !JSON_RPC_VERSION.equals(message.get("jsonrpc").asText())) {
                return createErrorResponse(
                    message.has("id") ? message.get("id") : null,
                    -32600,
                    "Invalid JSON-RPC version"
                );
            }

            // asText turns a non-string method value into text instead of rejecting it. For
            // example, 5 becomes "5" and then fails as an unknown method.
            String method = message.has("method") ? message.get("method").asText() : null;
            JsonNode id = message.has("id") ? message.get("id") : null;
            JsonNode params = message.has("params") ? message.get("params") : null;

            if (method == null) {
                return createErrorResponse(id, -32600, "Missing method");
            }

            // Notifications have no ID and don't require a response
            if (id == null) {
                logger.debug("Received notification: {}", method);
                return null;
            }

            return routeRequest(id, method, params);

        } catch (JsonProcessingException e) {
            logger.error("Failed to parse message: {}", jsonRpcMessage, e);
            return createErrorResponse(null, -32700, "Parse error: " + e.getMessage());
        }
    }

    /**
     * Route a request to the appropriate handler.
     */
    private String routeRequest(JsonNode id, String method, JsonNode params) {
        try {
            // Each case yields the result node. The default throws, so an unknown name such as
            // "foo/bar" goes to the -32601 branch with the message "Method not found: foo/bar".
            JsonNode result = switch (method) {
                case "initialize" -> handleInitialize(params);
                case "ping" -> JsonNodeFactory.instance.objectNode();
                case "tools/list" -> handleToolsList();
                case "tools/call" -> handleToolsCall(params);
                case "resources/list" -> handleResourcesList();
                case "resources/read" -> handleResourcesRead(params);
                case "prompts/list" -> handlePromptsList();
                case "prompts/get" -> handlePromptsGet(params);
                default -> throw new MethodNotFoundException(method);
            };

            return createSuccessResponse(id, result);

        } catch (MethodNotFoundException e) {
            // The specific exceptions are caught before Exception so each keeps its own code.
            // Anything else, including a handler's own runtime exception or a serialization
            // failure in createSuccessResponse, becomes -32603 with that exception's message.
            return createErrorResponse(id, -32601, e.getMessage());
        } catch (MockToolException e) {
            return createErrorResponse(id, e.getCode(), e.getMessage());
        } catch (InvalidParamsException e) {
            return createErrorResponse(id, -32602, e.getMessage());
        } catch (Exception e) {
            return createErrorResponse(id, -32603, e.getMessage());
        }
    }

    /**
     * Handle initialize request.
     */
    private JsonNode handleInitialize(JsonNode params) {
        // asText(null) yields null when protocolVersion is absent, so negotiate receives null both
        // when params is missing and when the field is missing. The version chosen is up to
        // McpProtocolVersion.
        String requested = params == null ? null : params.path("protocolVersion").asText(null);
        ObjectNode result = JsonNodeFactory.instance.objectNode();
        result.put("protocolVersion", McpProtocolVersion.negotiate(requested));

        ObjectNode serverInfo = JsonNodeFactory.instance.objectNode();
        serverInfo.put("name", serverName);
        serverInfo.put("version", serverVersion);
        result.set("serverInfo", serverInfo);

        ObjectNode capabilities = JsonNodeFactory.instance.objectNode();
        // Capabilities reflect what is registered at the moment of the call. A server configured
        // only with tools advertises tools alone, so configuration should come before initialize
        // when the client relies on capabilities.
        if (!toolHandlers.isEmpty()) {
            capabilities.set("tools", JsonNodeFactory.instance.objectNode().put("listChanged", true));
        }
        if (!resourceContents.isEmpty()) {
            capabilities.set("resources", JsonNodeFactory.instance.objectNode().put("listChanged", true));
        }
        if (!promptResults.isEmpty()) {
            capabilities.set("prompts", JsonNodeFactory.instance.objectNode().put("listChanged", true));
        }
        result.set("capabilities", capabilities);

        return result;
    }

    /**
     * Handle tools/list request.
     */
    private JsonNode handleToolsList() {
        ObjectNode result = JsonNodeFactory.instance.objectNode();
        ArrayNode toolsArray = JsonNodeFactory.instance.arrayNode();

        // Tools are listed in the map's iteration order, not registration order. Each gets a
        // generic description and a bare object schema because handlers carry no metadata.
        for (String toolName : toolHandlers.keySet()) {
            ObjectNode tool = JsonNodeFactory.instance.objectNode();
            tool.put("name", toolName);
            tool.put("description", "Mock tool: " + toolName);
            tool.set("inputSchema", JsonNodeFactory.instance.objectNode().put("type", "object"));
            toolsArray.add(tool);
        }

        result.set("tools", toolsArray);
        return result;
    }

    /**
     * Handle tools/call request.
     */
    @SuppressWarnings("unchecked")
    private JsonNode handleToolsCall(JsonNode params) {
        // A missing name or an unknown tool is reported as -32602 invalid params rather than
        // -32601, because the tools/call method itself exists.
        if (params == null || !params.has("name")) {
            throw new InvalidParamsException("Missing 'name' parameter");
        }

        String toolName = params.get("name").asText();
        Function<Map<String, Object>, JsonNode> handler = toolHandlers.get(toolName);

        if (handler == null) {
            throw new InvalidParamsException("Unknown tool: " + toolName);
        }

        Map<String, Object> arguments;
        if (params.has("arguments")) {
            // Jackson converts the arguments object into a Map of plain Java values. A non-object
            // such as an array fails conversion, and the resulting exception becomes -32603 in
            // routeRequest.
            arguments = objectMapper.convertValue(params.get("arguments"), Map.class);
        } else {
            // Map.of() is immutable, so a handler that modifies its arguments fails only on calls
            // that omitted them.
            arguments = Map.of();
        }

        JsonNode toolResult = handler.apply(arguments);

        // Format result as MCP response
        ObjectNode response = JsonNodeFactory.instance.objectNode();
        ArrayNode contentArray = JsonNodeFactory.instance.arrayNode();
        ObjectNode contentNode = JsonNodeFactory.instance.objectNode();
        contentNode.put("type", "text");
        // A text node goes in as its string; any other result, null included, as its JSON text.
        contentNode.put("text", toolResult != null && toolResult.isTextual()
                ? toolResult.asText() : String.valueOf(toolResult));
        contentArray.add(contentNode);
        response.set("content", contentArray);
        // isError is always false. Handler failures never produce a result with isError true; they
        // go out as JSON-RPC errors instead.
        response.put("isError", false);

        return response;
    }

    /**
     * Handle resources/list request.
     */
    private JsonNode handleResourcesList() {
        ObjectNode result = JsonNodeFactory.instance.objectNode();
        ArrayNode resourcesArray = JsonNodeFactory.instance.arrayNode();

        for (String uri : resourceContents.keySet()) {
            ObjectNode resource = JsonNodeFactory.instance.objectNode();
            resource.put("uri", uri);
            // Only raw strings are stored, so the URI doubles as the display name and every
            // resource is labelled text/plain.
            resource.put("name", uri);
            resource.put("mimeType", "text/plain");
            resourcesArray.add(resource);
        }

        result.set("resources", resourcesArray);
        return result;
    }

    /**
     * Handle resources/read request.
     */
    private JsonNode handleResourcesRead(JsonNode params) {
        if (params == null || !params.has("uri")) {
            throw new InvalidParamsException("Missing 'uri' parameter");
        }

        String uri = params.get("uri").asText();
        String content = resourceContents.get(uri);

        // The concurrent map cannot hold null values, so a null here always means the URI was
        // never registered. The request fails as -32602 with the URI in the message.
        if (content == null) {
            throw new InvalidParamsException("Resource not found: " + uri);
        }

        ObjectNode result = JsonNodeFactory.instance.objectNode();
        ArrayNode contentsArray = JsonNodeFactory.instance.arrayNode();
        ObjectNode contentNode = JsonNodeFactory.instance.objectNode();
        contentNode.put("uri", uri);
        contentNode.put("mimeType", "text/plain");
        contentNode.put("text", content);
        contentsArray.add(contentNode);
        result.set("contents", contentsArray);

        return result;
    }

    /**
     * Handle prompts/list request.
     */
    private JsonNode handlePromptsList() {
        ObjectNode result = JsonNodeFactory.instance.objectNode();
        ArrayNode promptsArray = JsonNodeFactory.instance.arrayNode();

        for (String promptName : promptResults.keySet()) {
            ObjectNode prompt = JsonNodeFactory.instance.objectNode();
            prompt.put("name", promptName);
            prompt.put("description", "Mock prompt: " + promptName);
            promptsArray.add(prompt);
        }

        result.set("prompts", promptsArray);
        return result;
    }

    /**
     * Handle prompts/get request.
     */
    private JsonNode handlePromptsGet(JsonNode params) {
        if (params == null || !params.has("name")) {
            throw new InvalidParamsException("Missing 'name' parameter");
        }

        String promptName = params.get("name").asText();
        JsonNode promptResult = promptResults.get(promptName);

        if (promptResult == null) {
            throw new InvalidParamsException("Unknown prompt: " + promptName);
        }

        // The stored node is returned exactly as registered, without wrapping, so the test must
        // supply the whole prompts/get result shape itself.
        return promptResult;
    }

    // --- Helper Methods ---

    /**
     * Create a JSON-RPC success response.
     */
    private String createSuccessResponse(JsonNode id, JsonNode result) {
        ObjectNode response = JsonNodeFactory.instance.objectNode();
        response.put("jsonrpc", JSON_RPC_VERSION);
        // The id node is echoed unchanged, so string and numeric ids come back in their original
        // JSON type.
        response.set("id", id);
        response.set("result", result);

        try {
            return objectMapper.writeValueAsString(response);
        } catch (JsonProcessingException e) {
            throw new RuntimeException("Failed to serialize response", e);
        }
    }

    /**
     * Create a JSON-RPC error response.
     */
    private String createErrorResponse(JsonNode id, int code, String message) {
        ObjectNode response = JsonNodeFactory.instance.objectNode();
        response.put("jsonrpc", JSON_RPC_VERSION);
        // When no id is known, such as after a parse failure or an id-less invalid-version
        // message, the field is written as explicit JSON null rather than left out.
        if (id != null) {
            response.set("id", id);
        } else {
            response.putNull("id");
        }

        ObjectNode error = JsonNodeFactory.instance.objectNode();
        error.put("code", code);
        error.put("message", message);
        response.set("error", error);

        try {
            return objectMapper.writeValueAsString(response);
        } catch (JsonProcessingException e) {
            throw new RuntimeException("Failed to serialize error response", e);
        }
    }

    /**
     * Get the server name.
     */
    public String getServerName() {
        return serverName;
    }

    /**
     * Get the server version.
     */
    public String getServerVersion() {
        return serverVersion;
    }

    // --- Exception Classes ---

    static class MethodNotFoundException extends RuntimeException {
        /**
         * Carries only the method name in its message; routeRequest pairs it with code -32601.
         */
        MethodNotFoundException(String method) {
            super("Method not found: " + method);
        }
    }

    /**
     * Thrown for missing parameters or unknown tool, resource and prompt names; routeRequest maps
     * it to -32602.
     */
    static class InvalidParamsException extends RuntimeException {
        InvalidParamsException(String message) {
            super(message);
        }
    }

    /**
     * Exception representing a tool error in the mock server.
     */
    public static class MockToolException extends RuntimeException {
        /**
         * The JSON-RPC error code, which routeRequest copies verbatim into the error object.
         */
        private final int code;

        public MockToolException(int code, String message) {
            super(message);
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
