package com.zalsavan.mcp.client;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalsavan.mcp.model.LogLevel;
import com.zalsavan.mcp.model.LogMessage;
import com.zalsavan.mcp.model.McpToolDefinition;
import com.zalsavan.mcp.model.Prompt;
import com.zalsavan.mcp.model.Resource;
import com.zalsavan.mcp.model.ResourceContent;
import com.zalsavan.mcp.model.ResourceTemplate;
import com.zalsavan.mcp.model.ServerCapabilities;

import java.io.IOException;
import java.time.Duration;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MCP Client - Coordinates MCP protocol operations over a transport layer.
 * <p>
 * This class implements the Model Context Protocol (protocol version 2025-03-26),
 * providing tool discovery and execution capabilities.
 * </p>
 * <p>
 * The client works with any {@link McpTransport} implementation.
 * </p>
 */
public class McpClient {
    private static final Logger logger = LoggerFactory.getLogger(McpClient.class);

    private static final String JSON_RPC_VERSION = "2.0";
    private static final String MCP_PROTOCOL_VERSION = "2025-03-26";
    private static final int MAX_INCOMING_MESSAGE_CHARS = 16 * 1024 * 1024;

    private final McpTransport transport;
    private final String clientName;
    private final String clientVersion;
    private final ObjectMapper objectMapper;
    private final McpRequestManager requestManager;
    private final McpNotificationDispatcher notificationDispatcher;
    private volatile boolean initialized = false;
    private volatile ServerCapabilities serverCapabilities;
    private volatile ServerInfo serverInfo;

    // Roots for workspace boundaries
    private final java.util.List<com.zalsavan.mcp.model.Root> roots = new java.util.concurrent.CopyOnWriteArrayList<>();

    // Sampling request handler (set if client supports sampling)
    private volatile java.util.function.Function<com.zalsavan.mcp.model.SamplingRequest, com.zalsavan.mcp.model.SamplingResponse> samplingRequestHandler;

    /**
     * Create client with transport and default settings.
     */
    public McpClient(McpTransport transport) {
        this(builder().transport(transport));
    }

    /**
     * Create client from builder.
     */
    private McpClient(Builder builder) {
        this.transport = builder.transport;
        this.clientName = builder.clientName;
        this.clientVersion = builder.clientVersion;
        this.objectMapper = new ObjectMapper();

        this.requestManager = new McpRequestManager(transport, builder.requestTimeout, objectMapper);
        this.notificationDispatcher = new McpNotificationDispatcher(objectMapper);

        // Initialize roots if provided
        if (builder.roots != null) {
            roots.addAll(builder.roots);
        }

        // Initialize sampling handler if provided
        this.samplingRequestHandler = builder.samplingRequestHandler;

        // Set up message handler
        transport.setOnMessage(this::handleIncomingMessage);
        transport.setOnError(this::handleTransportError);
    }

    /**
     * Create builder for fluent construction.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Create client with transport.
     */
    public static McpClient create(McpTransport transport) {
        return builder().transport(transport).build();
    }

    // ========================================================================
    // Connection Lifecycle
    // ========================================================================

    /**
     * Connect to the MCP server.
     */
    public void connect() throws IOException {
        transport.connect();
        logger.info("Connected to MCP server via transport: {}", transport.getClass().getSimpleName());
    }

    /**
     * Initialize MCP session with the server.
     * <p>
     * This sends the mandatory 'initialize' request as per MCP specification.
     * Must be called before any other methods.
     * </p>
     */
    public void initialize() throws IOException, McpException {
        if (initialized) {
            logger.warn("McpClient already initialized.");
            return;
        }

        // Build initialize request parameters
        ObjectNode params = JsonNodeFactory.instance.objectNode();
        params.put("protocolVersion", MCP_PROTOCOL_VERSION);

        ObjectNode clientInfo = JsonNodeFactory.instance.objectNode();
        clientInfo.put("name", clientName);
        clientInfo.put("version", clientVersion);
        params.set("clientInfo", clientInfo);

        ObjectNode capabilities = JsonNodeFactory.instance.objectNode();

        // Roots capability - we support roots and listChanged notifications
        ObjectNode rootsCap = JsonNodeFactory.instance.objectNode();
        rootsCap.put("listChanged", true);
        capabilities.set("roots", rootsCap);

        // Sampling capability - we support sampling if we have a handler
        if (samplingRequestHandler != null) {
            capabilities.set("sampling", JsonNodeFactory.instance.objectNode());
        }

        params.set("capabilities", capabilities);

        // Send initialize request
        JsonNode response = requestManager.sendRequest("initialize", params);

        // Parse response
        if (response.has("serverInfo")) {
            serverInfo = objectMapper.treeToValue(response.get("serverInfo"), ServerInfo.class);
            logger.info("Connected to server: {} v{}", serverInfo.getName(), serverInfo.getVersion());
        }

        if (response.has("capabilities")) {
            serverCapabilities = objectMapper.treeToValue(response.get("capabilities"), ServerCapabilities.class);
            logger.info("Server capabilities: {}", serverCapabilities);
        }

        // Send initialized notification
        requestManager.sendNotification("notifications/initialized", null);

        initialized = true;
        logger.info("MCP session initialized successfully");
    }

    /**
     * Disconnect from the MCP server.
     */
    public void disconnect() throws IOException {
        initialized = false;
        serverCapabilities = null;
        serverInfo = null;
        transport.disconnect();
        logger.info("Disconnected from MCP server.");
    }

    /**
     * Check if client is connected.
     */
    public boolean isConnected() {
        return transport.isConnected();
    }

    /**
     * Check if client is initialized.
     */
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Get server capabilities (available after initialize()).
     */
    public ServerCapabilities getServerCapabilities() {
        return serverCapabilities;
    }

    /**
     * Get server info (available after initialize()).
     */
    public ServerInfo getServerInfo() {
        return serverInfo;
    }

    // ========================================================================
    // Tool Operations
    // ========================================================================

    /**
     * List available tools from the server.
     */
    public java.util.List<McpToolDefinition> listTools() throws IOException, McpException {
        ensureInitialized();
        JsonNode response = requestManager.sendRequest("tools/list", null);

        // Parse tools from response
        if (response.has("tools") && response.get("tools").isArray()) {
            return objectMapper.convertValue(
                    response.get("tools"),
                    new com.fasterxml.jackson.core.type.TypeReference<java.util.List<McpToolDefinition>>() {});
        }

        return new java.util.ArrayList<>();
    }

    /**
     * Execute a tool on the MCP server.
     * <p>
     * Returns JsonNode (can be scalar, object, or array).
     * </p>
     */
    public JsonNode executeTool(String toolName, java.util.Map<String, Object> arguments)
            throws IOException, McpException {
        ensureInitialized();

        logger.debug("Executing MCP tool '{}' with {} arguments", toolName, (arguments == null ? 0 : arguments.size()));

        ObjectNode params = JsonNodeFactory.instance.objectNode();
        params.put("name", toolName);
        params.set(
                "arguments", objectMapper.valueToTree(arguments != null ? arguments : java.util.Map.of()));

        JsonNode response = requestManager.sendRequest("tools/call", params);

        // Return the content array if present, otherwise the whole response
        if (response.has("content") && response.get("content").isArray()) {
            return response.get("content");
        }

        return response;
    }

    // ========================================================================
    // Resource Operations
    // ========================================================================

    /**
     * List available resources from the server.
     */
    public java.util.List<Resource> listResources() throws IOException, McpException {
        ensureInitialized();
        ensureCapability("resources", serverCapabilities != null && serverCapabilities.supportsResources());

        JsonNode response = requestManager.sendRequest("resources/list", null);

        if (response.has("resources") && response.get("resources").isArray()) {
            return objectMapper.convertValue(
                    response.get("resources"),
                    new com.fasterxml.jackson.core.type.TypeReference<java.util.List<Resource>>() {});
        }

        return new java.util.ArrayList<>();
    }

    /**
     * List available resource templates from the server.
     */
    public java.util.List<ResourceTemplate> listResourceTemplates() throws IOException, McpException {
        ensureInitialized();
        ensureCapability("resources", serverCapabilities != null && serverCapabilities.supportsResources());

        JsonNode response = requestManager.sendRequest("resources/templates/list", null);

        if (response.has("resourceTemplates") && response.get("resourceTemplates").isArray()) {
            return objectMapper.convertValue(
                    response.get("resourceTemplates"),
                    new com.fasterxml.jackson.core.type.TypeReference<java.util.List<ResourceTemplate>>() {});
        }

        return new java.util.ArrayList<>();
    }

    /**
     * Read a resource's content.
     */
    public java.util.List<ResourceContent> readResource(String uri) throws IOException, McpException {
        ensureInitialized();
        ensureCapability("resources", serverCapabilities != null && serverCapabilities.supportsResources());

        ObjectNode params = JsonNodeFactory.instance.objectNode();
        params.put("uri", uri);

        JsonNode response = requestManager.sendRequest("resources/read", params);

        if (response.has("contents") && response.get("contents").isArray()) {
            return objectMapper.convertValue(
                    response.get("contents"),
                    new com.fasterxml.jackson.core.type.TypeReference<java.util.List<ResourceContent>>() {});
        }

        return new java.util.ArrayList<>();
    }

    /**
     * Subscribe to resource updates.
     * <p>
     * After subscribing, the server will send {@code notifications/resources/updated}
     * when the resource changes.
     * </p>
     */
    public void subscribeResource(String uri) throws IOException, McpException {
        ensureInitialized();
        ensureCapability(
                "resource subscription",
                serverCapabilities != null
                        && serverCapabilities.getResources() != null
                        && Boolean.TRUE.equals(
                                serverCapabilities.getResources().getSubscribe()));

        ObjectNode params = JsonNodeFactory.instance.objectNode();
        params.put("uri", uri);

        requestManager.sendRequest("resources/subscribe", params);
        logger.info("Subscribed to resource: {}", uri);
    }

    /**
     * Unsubscribe from resource updates.
     */
    public void unsubscribeResource(String uri) throws IOException, McpException {
        ensureInitialized();

        ObjectNode params = JsonNodeFactory.instance.objectNode();
        params.put("uri", uri);

        requestManager.sendRequest("resources/unsubscribe", params);
        logger.info("Unsubscribed from resource: {}", uri);
    }

    // ========================================================================
    // Prompt Operations
    // ========================================================================

    /**
     * List available prompts from the server.
     */
    public java.util.List<Prompt> listPrompts() throws IOException, McpException {
        ensureInitialized();
        ensureCapability("prompts", serverCapabilities != null && serverCapabilities.supportsPrompts());

        JsonNode response = requestManager.sendRequest("prompts/list", null);

        if (response.has("prompts") && response.get("prompts").isArray()) {
            return objectMapper.convertValue(
                    response.get("prompts"),
                    new com.fasterxml.jackson.core.type.TypeReference<java.util.List<Prompt>>() {});
        }

        return new java.util.ArrayList<>();
    }

    /**
     * Get a prompt with arguments.
     * <p>
     * Returns the prompt messages with arguments substituted.
     * </p>
     */
    public JsonNode getPrompt(String name, java.util.Map<String, String> arguments) throws IOException, McpException {
        ensureInitialized();
        ensureCapability("prompts", serverCapabilities != null && serverCapabilities.supportsPrompts());

        ObjectNode params = JsonNodeFactory.instance.objectNode();
        params.put("name", name);
        if (arguments != null && !arguments.isEmpty()) {
            params.set("arguments", objectMapper.valueToTree(arguments));
        }

        JsonNode response = requestManager.sendRequest("prompts/get", params);

        if (response.has("messages")) {
            return response.get("messages");
        }

        return response;
    }

    // ========================================================================
    // Sampling Operations
    // ========================================================================

    /**
     * Send a {@code sampling/createMessage} request to the server.
     */
    public com.zalsavan.mcp.model.SamplingResponse createSamplingMessage(com.zalsavan.mcp.model.SamplingRequest request)
            throws IOException, McpException {
        ensureInitialized();
        com.fasterxml.jackson.databind.JsonNode params = objectMapper.valueToTree(request);
        com.fasterxml.jackson.databind.JsonNode response = requestManager.sendRequest("sampling/createMessage", params);
        return objectMapper.treeToValue(response, com.zalsavan.mcp.model.SamplingResponse.class);
    }

    /**
     * Set the handler for incoming sampling requests from the server.
     * <p>
     * When the server requests sampling (LLM calls), this handler is invoked
     * to process the request using the client's LLM capabilities.
     * </p>
     */
    public void setSamplingRequestHandler(
            java.util.function.Function<com.zalsavan.mcp.model.SamplingRequest, com.zalsavan.mcp.model.SamplingResponse>
                    handler) {
        this.samplingRequestHandler = handler;
    }

    // ========================================================================
    // Completion Operations
    // ========================================================================

    /**
     * Request autocomplete suggestions.
     * <p>
     * Supports completion for prompt arguments and resource URIs.
     * </p>
     */
    public com.zalsavan.mcp.model.CompletionResponse complete(com.zalsavan.mcp.model.CompletionRequest request)
            throws IOException, McpException {
        ensureInitialized();
        com.fasterxml.jackson.databind.JsonNode params = objectMapper.valueToTree(request);
        com.fasterxml.jackson.databind.JsonNode response = requestManager.sendRequest("completion/complete", params);
        return objectMapper.treeToValue(response, com.zalsavan.mcp.model.CompletionResponse.class);
    }

    /**
     * Convenience method for resource URI completion.
     */
    public com.zalsavan.mcp.model.CompletionResponse completeResourceUri(String partialUri)
            throws IOException, McpException {
        return complete(com.zalsavan.mcp.model.CompletionRequest.forResource(partialUri));
    }

    /**
     * Convenience method for prompt argument completion.
     */
    public com.zalsavan.mcp.model.CompletionResponse completePromptArgument(
            String promptName, String argName, String partialValue) throws IOException, McpException {
        return complete(com.zalsavan.mcp.model.CompletionRequest.forPromptArgument(promptName, argName, partialValue));
    }

    // ========================================================================
    // Roots Operations (Workspace Boundaries)
    // ========================================================================

    /**
     * Get the current roots (workspace boundaries).
     *
     * @return List of roots currently defined
     */
    public java.util.List<com.zalsavan.mcp.model.Root> getRoots() {
        return java.util.List.copyOf(roots);
    }

    /**
     * Set the roots (workspace boundaries).
     * <p>
     * Defines which directories/URIs the server can access.
     * Sends notifications/roots/list_changed to the server if initialized.
     * </p>
     *
     * @param newRoots List of roots to set
     */
    public void setRoots(java.util.List<com.zalsavan.mcp.model.Root> newRoots) throws IOException {
        roots.clear();
        if (newRoots != null) {
            roots.addAll(newRoots);
        }

        // Notify server of roots change if initialized
        if (initialized) {
            requestManager.sendNotification("notifications/roots/list_changed", null);
            logger.info("Sent roots/list_changed notification ({} roots)", roots.size());
        }
    }

    /**
     * Add a single root.
     *
     * @param root Root to add
     */
    public void addRoot(com.zalsavan.mcp.model.Root root) throws IOException {
        roots.add(root);
        if (initialized) {
            requestManager.sendNotification("notifications/roots/list_changed", null);
        }
    }

    /**
     * Remove a root.
     *
     * @param root Root to remove
     */
    public void removeRoot(com.zalsavan.mcp.model.Root root) throws IOException {
        roots.remove(root);
        if (initialized) {
            requestManager.sendNotification("notifications/roots/list_changed", null);
        }
    }

    // ========================================================================
    // Logging Configuration
    // ========================================================================

    /**
     * Set the logging level on the server.
     * <p>
     * Controls which log messages the server sends via {@code notifications/message}.
     * </p>
     */
    public void setLogLevel(LogLevel level) throws IOException, McpException {
        ensureInitialized();

        ObjectNode params = JsonNodeFactory.instance.objectNode();
        params.put("level", level.getValue());

        requestManager.sendRequest("logging/setLevel", params);
        logger.info("Server log level set to: {}", level);
    }

    // ========================================================================
    // Notification Handlers
    // ========================================================================

    /**
     * Set callback for log messages from the server.
     * <p>
     * Receives {@code notifications/message} from the server when log messages
     * are produced (controlled by {@link #setLogLevel}).
     * </p>
     */
    public void setOnLogMessage(Consumer<LogMessage> handler) {
        notificationDispatcher.setOnLogMessage(handler);
    }

    /**
     * Set callback for tools list changes.
     * <p>
     * Called when the server sends {@code notifications/tools/list_changed}.
     * Typically, you should re-call {@link #listTools()} after this callback.
     * </p>
     *
     * @param handler Callback with notification method name
     */
    public void setOnToolsListChanged(Consumer<String> handler) {
        notificationDispatcher.setOnToolsListChanged(handler);
    }

    /**
     * Set callback for resources list changes.
     * <p>
     * Called when the server sends {@code notifications/resources/list_changed}.
     * </p>
     *
     * @param handler Callback with notification method name
     */
    public void setOnResourcesListChanged(Consumer<String> handler) {
        notificationDispatcher.setOnResourcesListChanged(handler);
    }

    /**
     * Set callback for prompts list changes.
     * <p>
     * Called when the server sends {@code notifications/prompts/list_changed}.
     * </p>
     *
     * @param handler Callback with notification method name
     */
    public void setOnPromptsListChanged(Consumer<String> handler) {
        notificationDispatcher.setOnPromptsListChanged(handler);
    }

    /**
     * Set callback for generic notifications from the server.
     * <p>
     * Receives all notifications for custom handling.
     * </p>
     */
    public void setOnNotification(Consumer<JsonNode> handler) {
        notificationDispatcher.setOnNotification(handler);
    }

    private void ensureInitialized() throws McpException {
        if (!initialized) {
            throw new McpException("McpClient not initialized. Call initialize() first.");
        }
    }

    private void ensureCapability(String capability, boolean supported) throws McpException {
        if (!supported) {
            throw new McpException("Server does not support " + capability);
        }
    }

    // ========================================================================
    // Message Handling
    // ========================================================================

    /**
     * Handle incoming message from transport.
     * <p>
     * Dispatches based on message type:
     * </p>
     * <ul>
     * <li>Response (has id, no method) – delegated to {@link McpRequestManager#handleResponse}</li>
     * <li>Server request (has id and method) – handled by {@link #handleServerRequest}</li>
     * <li>Notification (has method, no id) – delegated to {@link McpNotificationDispatcher#dispatch}</li>
     * </ul>
     */
    private void handleIncomingMessage(String jsonMessage) {
        logger.debug("Received MCP message ({} characters)", jsonMessage.length());

        if (jsonMessage.length() > MAX_INCOMING_MESSAGE_CHARS) {
            logger.warn("Rejected oversized MCP message ({} characters)", jsonMessage.length());
            return;
        }

        try {
            JsonNode message = objectMapper.readTree(jsonMessage);

            if (!message.has("jsonrpc") || !JSON_RPC_VERSION.equals(message.get("jsonrpc").asText())) {
                logger.warn("Received non-JSON-RPC MCP message ({} characters)", jsonMessage.length());
                return;
            }

            if (message.has("id")
                    && message.get("id").isIntegralNumber()
                    && !message.has("method")) {
                requestManager.handleResponse(message);
            } else if (message.has("id") && message.has("method")) {
                handleServerRequest(message);
            } else if (message.has("method")) {
                notificationDispatcher.dispatch(message);
            }
        } catch (JsonProcessingException e) {
            logger.error("Failed to parse MCP message ({} characters)", jsonMessage.length());
        }
    }

    /**
     * Handle incoming request from server.
     */
    private void handleServerRequest(JsonNode message) {
        String method = message.get("method").asText();
        JsonNode id = message.get("id");
        JsonNode params = message.has("params") ? message.get("params") : null;

        logger.debug("Received server request: {} (ID: {})", method, id);

        try {
            JsonNode result;
            switch (method) {
                case "sampling/createMessage" -> result = handleSamplingRequest(params);
                case "roots/list" -> result = handleRootsListRequest();
                default -> {
                    // Unknown method
                    requestManager.sendErrorResponse(id, -32601, "Method not found: " + method);
                    return;
                }
            }

            requestManager.sendResponse(id, result);
        } catch (Exception e) {
            logger.error("Error handling server request: {}", method, e);
            try {
                requestManager.sendErrorResponse(id, -32603, e.getMessage());
            } catch (IOException ioe) {
                logger.error("Failed to send error response", ioe);
            }
        }
    }

    /**
     * Handle sampling request from server.
     */
    private JsonNode handleSamplingRequest(JsonNode params) throws Exception {
        if (samplingRequestHandler == null) {
            throw new McpException("No sampling handler configured");
        }

        // Parse request
        com.zalsavan.mcp.model.SamplingRequest request =
                objectMapper.treeToValue(params, com.zalsavan.mcp.model.SamplingRequest.class);

        // Invoke handler
        com.zalsavan.mcp.model.SamplingResponse response = samplingRequestHandler.apply(request);

        // Serialize response
        return objectMapper.valueToTree(response);
    }

    /**
     * Handle roots list request from server.
     */
    private JsonNode handleRootsListRequest() {
        ObjectNode result = JsonNodeFactory.instance.objectNode();
        result.set("roots", objectMapper.valueToTree(roots));
        return result;
    }

    private void handleTransportError(Throwable error) {
        logger.error("Transport error ({})", error.getClass().getSimpleName());
        requestManager.failAllPending(error);
    }

    // ========================================================================
    // Exception
    // ========================================================================

    /**
     * MCP protocol exception.
     */
    public static class McpException extends java.io.IOException {
        private final int code;

        public McpException(String message) {
            super(message);
            this.code = -1;
        }

        public McpException(String message, int code) {
            super(message);
            this.code = code;
        }

        public McpException(String message, Throwable cause) {
            super(message, cause);
            this.code = -1;
        }

        public int getCode() {
            return code;
        }
    }

    // ========================================================================
    // Builder
    // ========================================================================

    /**
     * Builder for creating {@link McpClient} instances.
     */
    public static class Builder {
        private McpTransport transport;
        private String clientName = "ZalsaVan-MCP-Client";
        private String clientVersion = "1.0.0";
        private Duration requestTimeout = Duration.ofSeconds(30);
        private java.util.List<com.zalsavan.mcp.model.Root> roots;
        private java.util.function.Function<com.zalsavan.mcp.model.SamplingRequest, com.zalsavan.mcp.model.SamplingResponse>
                samplingRequestHandler;

        public Builder transport(McpTransport transport) {
            this.transport = transport;
            return this;
        }

        public Builder clientName(String clientName) {
            this.clientName = clientName;
            return this;
        }

        public Builder clientVersion(String clientVersion) {
            this.clientVersion = clientVersion;
            return this;
        }

        public Builder requestTimeout(Duration timeout) {
            this.requestTimeout = timeout;
            return this;
        }

        public Builder roots(java.util.List<com.zalsavan.mcp.model.Root> roots) {
            this.roots = roots;
            return this;
        }

        public Builder samplingRequestHandler(
                java.util.function.Function<
                                com.zalsavan.mcp.model.SamplingRequest,
                                com.zalsavan.mcp.model.SamplingResponse>
                        handler) {
            this.samplingRequestHandler = handler;
            return this;
        }

        public McpClient build() {
            if (transport == null) {
                throw new IllegalArgumentException("Transport is required");
            }
            return new McpClient(this);
        }
    }

    // ========================================================================
    // Server Info
    // ========================================================================

    /**
     * Server information from initialize response.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ServerInfo {
        private String name;
        private String version;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }
    }
}
