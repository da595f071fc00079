/*
 * Parses MCP JSON-RPC 2.0 messages and routes each request method to a handler that builds a JSON
 * result from the registered tool, resource and prompt providers, a sampling function, or the
 * stored client roots. processMessage checks the envelope and splits requests, which carry an id,
 * from notifications. handleRequest then turns the checked exceptions thrown during routing into
 * JSON-RPC error codes and HTTP statuses inside a HandlerResult. Every routed method other than
 * initialize and ping needs an earlier initialize call, which sets the shared initialized flag.
 * Tool failures go into a capped history and out to listeners, and tool lookups use a name cache
 * that is rebuilt lazily after provider changes.
 */
package com.zalsavan.mcp.server;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalsavan.mcp.model.CompletionRequest;
import com.zalsavan.mcp.model.LogLevel;
import com.zalsavan.mcp.model.LogMessage;
import com.zalsavan.mcp.model.McpToolDefinition;
import com.zalsavan.mcp.model.ResourceContent;
import com.zalsavan.mcp.model.ResourceTemplate;
import com.zalsavan.mcp.model.Root;
import com.zalsavan.mcp.model.SamplingRequest;
import com.zalsavan.mcp.model.SamplingResponse;
import com.zalsavan.mcp.registry.McpProtocolVersion;
import com.zalsavan.mcp.server.event.ToolErrorCategory;
import com.zalsavan.mcp.server.event.ToolErrorEvent;
import com.zalsavan.mcp.server.event.ToolErrorListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transport-agnostic MCP JSON-RPC 2.0 request handler.
 * Handles core MCP methods and delegates to registered providers.
 *
 * This class is designed to be used by HTTP servers and other transports.
 */
public class McpRequestHandler {

    private static final Logger logger = LoggerFactory.getLogger(McpRequestHandler.class);

    /**
     * Required value of the jsonrpc field on every incoming message, and written into every
     * response, error and notification this class builds.
     */
    private static final String JSON_RPC_VERSION = "2.0";

    // JSON-RPC 2.0 standard error codes
    static final int PARSE_ERROR = -32700;
    /**
     * Sent for a wrong or missing jsonrpc version and for a request with no method. Like the
     * parse, method and params codes, it is paired with HTTP 400.
     */
    static final int INVALID_REQUEST = -32600;
    static final int METHOD_NOT_FOUND = -32601;
    static final int INVALID_PARAMS = -32602;
    /**
     * The only code paired with HTTP 500. It is used when any exception other than the two custom
     * ones escapes a handler.
     */
    static final int INTERNAL_ERROR = -32603;

    private final String serverName;
    private final String serverVersion;

    /**
     * One mapper serves all three jobs: parsing incoming text, turning model objects into trees,
     * and writing outgoing JSON.
     */
    private final ObjectMapper objectMapper;
    /**
     * Copy-on-write lists let request threads iterate a stable snapshot while providers are added
     * or removed concurrently.
     */
    private final List<ToolProvider> toolProviders;
    private final List<ResourceProvider> resourceProviders;
    private final List<PromptProvider> promptProviders;
    /**
     * Maps tool name to owning provider; null means stale and is rebuilt on the next lookup. If
     * two providers list the same name, the later provider in list order wins because each put
     * overwrites the earlier entry.
     */
    private volatile Map<String, ToolProvider> toolProviderCache;
    /**
     * Set by initialize and never cleared here, so one successful initialize unlocks all gated
     * methods for the life of this handler.
     */
    private volatile boolean initialized = false;
    /**
     * Raw protocolVersion from the last initialize that sent one. It stays null if the client
     * never sends it, and negotiate then receives null.
     */
    private String clientProtocolVersion;
    /**
     * Receives the changed URI from provider subscription callbacks. It is read when a change
     * fires, not when the subscription is made.
     */
    private Consumer<String> resourceUpdateNotifier;

    // Tool error observation
    private final List<ToolErrorListener> toolErrorListeners = new CopyOnWriteArrayList<>();
    /**
     * Oldest event first; emitToolError trims it so it never stays above 1000 entries.
     */
    private final List<ToolErrorEvent> toolErrorHistory = new CopyOnWriteArrayList<>();

    // Sampling support
    private volatile Function<SamplingRequest, SamplingResponse> samplingHandler;

    // Logging support
    private volatile LogLevel logLevel = LogLevel.INFO;
    /**
     * Used only by emitLogMessage. buildLogNotification ignores it and returns the JSON to its
     * caller instead.
     */
    private volatile Consumer<LogMessage> logNotifier;

    // Roots support
    private volatile List<Root> clientRoots = List.of();
    /**
     * Invoked by setClientRoots with the same immutable list that was just stored.
     */
    private volatile Consumer<List<Root>> onRootsChanged;

    /**
     * Result of processing a JSON-RPC message.
     * Uses sealed interface for exhaustive pattern matching.
     */
    public sealed interface HandlerResult {
        /**
         * Serialized success envelope, produced only when routing a request returns without
         * throwing.
         */
        record Response(String jsonRpc) implements HandlerResult {}
        /**
         * Nothing to send back: used for every message without an id, including one that also has
         * no method.
         */
        record Notification() implements HandlerResult {}
        /**
         * Serialized error envelope plus the HTTP status the transport should use: 400 for parse,
         * envelope, method and params errors, 500 for anything else.
         */
        record Error(int httpStatus, String jsonRpc) implements HandlerResult {}
    }

    /**
     * Creates a new MCP request handler.
     *
     * @param serverName Server name for initialize response
     * @param serverVersion Server version for initialize response
     */
    public McpRequestHandler(String serverName, String serverVersion) {
        this.serverName = serverName;
        this.serverVersion = serverVersion;
        // Each handler owns a mapper with default settings, so model classes are (de)serialized
        // with plain Jackson rules.
        this.objectMapper = new ObjectMapper();
        this.toolProviders = new CopyOnWriteArrayList<>();
        this.resourceProviders = new CopyOnWriteArrayList<>();
        this.promptProviders = new CopyOnWriteArrayList<>();
    }

    /**
     * Processes a JSON-RPC message and returns the response.
     *
     * @param message JSON-RPC message string
     * @return HandlerResult indicating response, notification, or error
     */
    public HandlerResult processMessage(String message) {
        logger.debug("Processing: {}", message);

        try {
            // Malformed text makes readTree throw JsonProcessingException. That is reported as
            // PARSE_ERROR with a null id, since no id could be read.
            JsonNode jsonMessage = objectMapper.readTree(message);

            // Rejects a missing jsonrpc field or any value other than exactly "2.0". The error
            // carries a null id even if the message had one.
            if (!jsonMessage.has("jsonrpc") ||
                    !JSON_RPC_VERSION.equals(jsonMessage.get("jsonrpc").asText())) {
                return buildErrorResult(null, INVALID_REQUEST, "Invalid JSON-RPC version", 400);
            }

            // Only the presence of an id decides request versus notification, so an explicit "id":
            // null is still treated as a request.
            boolean isRequest = jsonMessage.has("id");
            // asText turns a non-string method into text, for example 5 becomes "5", which then
            // fails routing as an unknown method.
            String method = jsonMessage.has("method") ? jsonMessage.get("method").asText() : null;
            JsonNode params = jsonMessage.has("params") ? jsonMessage.get("params") : null;

            // A request without a method gets INVALID_REQUEST. A message with neither id nor
            // method is accepted silently as a notification.
            if (method == null) {
                if (isRequest) {
                    return buildErrorResult(jsonMessage.get("id"), INVALID_REQUEST, "Missing method", 400);
                }
                return new HandlerResult.Notification();
            }

            if (isRequest) {
                return handleRequest(jsonMessage.get("id"), method, params);
            } else {
                // Notifications never produce a reply body, whatever their method or outcome.
                handleNotification(method, params);
                return new HandlerResult.Notification();
            }

        } catch (JsonProcessingException e) {
            logger.error("Failed to parse JSON message: {}", message, e);
            return buildErrorResult(null, PARSE_ERROR, "Parse error: " + e.getMessage(), 400);
        }
    }

    /**
     * Handles a request message and routes to appropriate handler.
     *
     * @param id Request ID
     * @param method Method name
     * @param params Method parameters
     * @return HandlerResult with response or error
     */
    private HandlerResult handleRequest(JsonNode id, String method, JsonNode params) {
        logger.debug("Handling request: {} (ID: {})", method, id);

        try {
            // The original id node is echoed unchanged, so numeric and string ids come back with
            // the same JSON type.
            JsonNode result = routeRequest(method, params);
            return new HandlerResult.Response(buildResponseJson(id, result));

        } catch (MethodNotFoundException e) {
            // The two custom exceptions are caught before the generic one so they map to -32601
            // and -32602 with HTTP 400 instead of falling through to 500.
            return buildErrorResult(id, METHOD_NOT_FOUND, e.getMessage(), 400);
        } catch (InvalidParamsException e) {
            return buildErrorResult(id, INVALID_PARAMS, e.getMessage(), 400);
        } catch (Exception e) {
            logger.error("Error handling request '{}'", method, e);
            // A null exception message is written as a JSON null message field.
            return buildErrorResult(id, INTERNAL_ERROR, e.getMessage(), 500);
        }
    }

    /**
     * Handles notifications from client.
     *
     * @param method Notification method
     * @param params Notification parameters
     */
    private void handleNotification(String method, JsonNode params) {
        logger.debug("Handling notification: {}", method);

        // Notifications only produce log lines. roots/list_changed does not touch clientRoots,
        // which changes only through setClientRoots.
        switch (method) {
            case "notifications/initialized" -> logger.info("Client sent initialized notification");
            case "notifications/cancelled" -> {
                if (params != null && params.has("requestId")) {
                    logger.debug("Request {} was cancelled", params.get("requestId"));
                }
            }
            case "notifications/roots/list_changed" ->
                logger.info("Client roots changed");
            default -> logger.debug("Unhandled notification: {}", method);
        }
    }

    /**
     * Routes request to handler method using switch expression.
     */
    JsonNode routeRequest(String method, JsonNode params)
            throws MethodNotFoundException, InvalidParamsException, Exception {
        // initialize and ping skip the init check. Every other known method calls
        // ensureInitialized first, so before initialize they fail with INVALID_PARAMS. An unknown
        // name yields METHOD_NOT_FOUND whether or not the session is initialized.
        return switch (method) {
            case "initialize" -> handleInitialize(params);
            case "ping" -> handlePing();
            case "tools/list" -> { ensureInitialized(); yield handleToolsList(); }
            case "tools/call" -> { ensureInitialized(); yield handleToolsCall(params); }
            case "resources/list" -> { ensureInitialized(); yield handleResourcesList(); }
            case "resources/read" -> { ensureInitialized(); yield handleResourcesRead(params); }
            case "resources/subscribe" -> { ensureInitialized(); yield handleResourcesSubscribe(params); }
            case "resources/unsubscribe" -> { ensureInitialized(); yield handleResourcesUnsubscribe(params); }
            case "resources/templates/list" -> { ensureInitialized(); yield handleResourceTemplatesList(); }
            case "prompts/list" -> { ensureInitialized(); yield handlePromptsList(); }
            case "prompts/get" -> { ensureInitialized(); yield handlePromptsGet(params); }
            case "sampling/createMessage" -> { ensureInitialized(); yield handleSamplingCreateMessage(params); }
            case "completion/complete" -> { ensureInitialized(); yield handleCompletionComplete(params); }
            case "logging/setLevel" -> { ensureInitialized(); yield handleLoggingSetLevel(params); }
            case "roots/list" -> { ensureInitialized(); yield handleRootsList(); }
            default -> throw new MethodNotFoundException("Method not found: " + method);
        };
    }

    /**
     * Uses InvalidParamsException so an early call reaches the client as -32602 with HTTP 400.
     */
    private void ensureInitialized() throws InvalidParamsException {
        if (!initialized) {
            throw new InvalidParamsException("Server not initialized. Send 'initialize' first.");
        }
    }

    // MCP Method Handlers

    private JsonNode handleInitialize(JsonNode params) {
        // An initialize without protocolVersion keeps whatever value an earlier initialize stored.
        if (params != null && params.has("protocolVersion")) {
            clientProtocolVersion = params.get("protocolVersion").asText();
        }

        ObjectNode result = JsonNodeFactory.instance.objectNode();
        // The client receives the negotiated version, while clientProtocolVersion keeps the raw
        // value it sent, and that raw value is what gets logged.
        result.put("protocolVersion", McpProtocolVersion.negotiate(clientProtocolVersion));

        ObjectNode serverInfo = JsonNodeFactory.instance.objectNode();
        serverInfo.put("name", serverName);
        serverInfo.put("version", serverVersion);
        result.set("serverInfo", serverInfo);

        ObjectNode capabilities = JsonNodeFactory.instance.objectNode();

        // Capabilities reflect the providers registered at this moment. A provider added
        // afterwards is served but not advertised until another initialize.
        if (!toolProviders.isEmpty()) {
            ObjectNode tools = JsonNodeFactory.instance.objectNode();
            tools.put("listChanged", true);
            capabilities.set("tools", tools);
        }

        if (!resourceProviders.isEmpty()) {
            ObjectNode resources = JsonNodeFactory.instance.objectNode();
            resources.put("listChanged", true);
            // subscribe is true if at least one registered resource provider supports
            // subscription.
            boolean anySupportsSubscription = resourceProviders.stream()
                    .anyMatch(ResourceProvider::supportsSubscription);
            resources.put("subscribe", anySupportsSubscription);
            capabilities.set("resources", resources);
        }

        if (!promptProviders.isEmpty()) {
            ObjectNode prompts = JsonNodeFactory.instance.objectNode();
            prompts.put("listChanged", true);
            capabilities.set("prompts", prompts);
        }

        // Sampling is advertised only if the handler was set before this initialize ran.
        if (samplingHandler != null) {
            capabilities.set("sampling", JsonNodeFactory.instance.objectNode());
        }

        // Always advertise logging capability
        capabilities.set("logging", JsonNodeFactory.instance.objectNode());

        result.set("capabilities", capabilities);
        // Set only after the result is complete. A repeated initialize is accepted and rebuilds
        // the capabilities.
        initialized = true;
        logger.info("MCP session initialized with client protocol version: {}", clientProtocolVersion);

        return result;
    }

    private JsonNode handlePing() {
        // Ping always answers with an empty object {}.
        return JsonNodeFactory.instance.objectNode();
    }

    private JsonNode handleToolsList() {
        ObjectNode result = JsonNodeFactory.instance.objectNode();
        ArrayNode toolsArray = JsonNodeFactory.instance.arrayNode();

        // Order is provider registration order, then each provider's own order. A name listed by
        // two providers appears twice here, while tools/call uses the one the cache chose.
        for (ToolProvider provider : toolProviders) {
            for (McpToolDefinition tool : provider.listTools()) {
                toolsArray.add(objectMapper.valueToTree(tool));
            }
        }

        result.set("tools", toolsArray);
        return result;
    }

    private JsonNode handleToolsCall(JsonNode params) throws InvalidParamsException, Exception {
        // A missing name fails before lookup and records no tool error event.
        if (params == null || !params.has("name")) {
            throw new InvalidParamsException("Missing 'name' parameter");
        }

        String toolName = params.get("name").asText();
        // When arguments is absent, an empty object is passed so providers receive a node rather
        // than null.
        JsonNode arguments = params.has("arguments")
                ? params.get("arguments")
                : JsonNodeFactory.instance.objectNode();

        // Resolves the owner through the name cache instead of calling listTools on every provider
        // for each call.
        ToolProvider provider = getToolProviderCache().get(toolName);

        if (provider != null) {
            ToolProvider.ToolResult result;
            try {
                // A thrown exception is classified, recorded and rethrown unchanged, so
                // handleRequest still builds the JSON-RPC error response.
                result = provider.executeTool(toolName, arguments);
            } catch (Exception e) {
                ToolErrorCategory category = categorizeException(e);
                emitToolError(toolName, category, e.getMessage(), null);
                throw e;
            }

            // A result flagged as an error is still a successful JSON-RPC response with isError
            // true, but it is also recorded as an INTERNAL tool error.
            if (result.isError()) {
                emitToolError(toolName, ToolErrorCategory.INTERNAL,
                        result.getError() != null ? result.getError() : "Tool returned error", null);
            }

            ObjectNode response = JsonNodeFactory.instance.objectNode();
            response.set("content", result.getContent());
            response.put("isError", result.isError());
            return response;
        }

        // An unknown tool is recorded as TOOL_NOT_FOUND before the client receives -32602.
        emitToolError(toolName, ToolErrorCategory.TOOL_NOT_FOUND, "Unknown tool: " + toolName, null);
        throw new InvalidParamsException("Unknown tool: " + toolName);
    }

    private Map<String, ToolProvider> getToolProviderCache() {
        // The volatile field is read once into a local, so a concurrent invalidate between the
        // null check and the return cannot hand back null.
        Map<String, ToolProvider> cache = toolProviderCache;
        if (cache == null) {
            cache = rebuildToolProviderCache();
        }
        return cache;
    }

    /**
     * Synchronized so rebuilds do not interleave. Each rebuild publishes a fresh map instead of
     * mutating the one readers may hold.
     */
    private synchronized Map<String, ToolProvider> rebuildToolProviderCache() {
        Map<String, ToolProvider> cache = new HashMap<>();
        for (ToolProvider provider : toolProviders) {
            for (McpToolDefinition tool : provider.listTools()) {
                // A later provider listing the same tool name replaces the earlier mapping.
                cache.put(tool.getName(), provider);
            }
        }
        toolProviderCache = cache;
        return cache;
    }

    /**
     * Only clears the reference; the next getToolProviderCache call pays for the rebuild.
     */
    private synchronized void invalidateToolCache() {
        toolProviderCache = null;
    }

    private JsonNode handleResourcesList() {
        ObjectNode result = JsonNodeFactory.instance.objectNode();
        ArrayNode resourcesArray = JsonNodeFactory.instance.arrayNode();

        for (ResourceProvider provider : resourceProviders) {
            for (var resource : provider.listResources()) {
                resourcesArray.add(objectMapper.valueToTree(resource));
            }
        }

        result.set("resources", resourcesArray);
        return result;
    }

    private JsonNode handleResourcesRead(JsonNode params) throws InvalidParamsException, Exception {
        if (params == null || !params.has("uri")) {
            throw new InvalidParamsException("Missing 'uri' parameter");
        }

        String uri = params.get("uri").asText();

        // Exact URI matches against listed resources are tried first. The first provider that
        // lists the URI handles it, and its ResourceNotFoundException becomes INVALID_PARAMS
        // without falling back to templates.
        for (ResourceProvider provider : resourceProviders) {
            for (var resource : provider.listResources()) {
                if (resource.getUri().equals(uri)) {
                    try {
                        List<ResourceContent> contents = provider.readResource(uri);
                        ObjectNode result = JsonNodeFactory.instance.objectNode();
                        result.set("contents", objectMapper.valueToTree(contents));
                        return result;
                    } catch (ResourceProvider.ResourceNotFoundException e) {
                        throw new InvalidParamsException(e.getMessage());
                    }
                }
            }
        }

        // Try resource templates
        for (ResourceProvider provider : resourceProviders) {
            // Template pass: a provider whose template matches but throws
            // ResourceNotFoundException is skipped and the search continues. Any other exception
            // propagates and becomes INTERNAL_ERROR.
            List<ResourceTemplate> templates = provider.listResourceTemplates();
            for (ResourceTemplate template : templates) {
                if (template.matches(uri)) {
                    try {
                        List<ResourceContent> contents = provider.readResource(uri);
                        ObjectNode result = JsonNodeFactory.instance.objectNode();
                        result.set("contents", objectMapper.valueToTree(contents));
                        return result;
                    } catch (ResourceProvider.ResourceNotFoundException e) {
                        // Continue trying other templates and providers
                    }
                }
            }
        }

        // Reached only when no listed resource matches exactly and no matching template produced
        // contents.
        throw new InvalidParamsException("Resource not found: " + uri);
    }

    private JsonNode handleResourcesSubscribe(JsonNode params) throws InvalidParamsException, Exception {
        if (params == null || !params.has("uri")) {
            throw new InvalidParamsException("Missing 'uri' parameter");
        }

        String uri = params.get("uri").asText();

        // Only providers that report subscription support and list this exact URI qualify, so a
        // URI reachable only through a template cannot be subscribed.
        for (ResourceProvider provider : resourceProviders) {
            if (provider.supportsSubscription()) {
                for (var resource : provider.listResources()) {
                    if (resource.getUri().equals(uri)) {
                        // The callback reads resourceUpdateNotifier each time a change fires. A
                        // notifier set later is used, and changes are dropped while it is null.
                        provider.subscribe(uri, changedUri -> {
                            if (resourceUpdateNotifier != null) {
                                resourceUpdateNotifier.accept(changedUri);
                            }
                        });
                        // Subscribes with the first qualifying provider only and returns an empty
                        // object.
                        return JsonNodeFactory.instance.objectNode();
                    }
                }
            }
        }

        // Reached when no subscription-capable provider lists the URI.
        throw new InvalidParamsException("Cannot subscribe to resource: " + uri);
    }

    private JsonNode handleResourcesUnsubscribe(JsonNode params) throws InvalidParamsException, Exception {
        if (params == null || !params.has("uri")) {
            throw new InvalidParamsException("Missing 'uri' parameter");
        }

        String uri = params.get("uri").asText();

        // Every provider is asked to unsubscribe, including ones that never had the URI or lack
        // subscription support. Once uri is present the reply is always {}.
        for (ResourceProvider provider : resourceProviders) {
            provider.unsubscribe(uri);
        }

        return JsonNodeFactory.instance.objectNode();
    }

    private JsonNode handleResourceTemplatesList() {
        ObjectNode result = JsonNodeFactory.instance.objectNode();
        ArrayNode templatesArray = JsonNodeFactory.instance.arrayNode();

        // Same ordering rule as the tool and resource lists: provider registration order, then
        // each provider's template order.
        for (ResourceProvider provider : resourceProviders) {
            for (ResourceTemplate template : provider.listResourceTemplates()) {
                templatesArray.add(objectMapper.valueToTree(template));
            }
        }

        result.set("resourceTemplates", templatesArray);
        return result;
    }

    private JsonNode handlePromptsList() {
        ObjectNode result = JsonNodeFactory.instance.objectNode();
        ArrayNode promptsArray = JsonNodeFactory.instance.arrayNode();

        // Duplicate prompt names across providers are all listed, but prompts/get serves only the
        // first match.
        for (PromptProvider provider : promptProviders) {
            for (var prompt : provider.listPrompts()) {
                promptsArray.add(objectMapper.valueToTree(prompt));
            }
        }

        result.set("prompts", promptsArray);
        return result;
    }

    private JsonNode handlePromptsGet(JsonNode params) throws InvalidParamsException, Exception {
        if (params == null || !params.has("name")) {
            throw new InvalidParamsException("Missing 'name' parameter");
        }

        String promptName = params.get("name").asText();
        Map<String, String> arguments = new HashMap<>();

        if (params.has("arguments")) {
            JsonNode argsNode = params.get("arguments");
            // Each argument value is converted with asText, so {"count": 3} passes "3", while a
            // nested object or array passes an empty string.
            argsNode.properties().iterator().forEachRemaining(entry ->
                    arguments.put(entry.getKey(), entry.getValue().asText()));
        }

        for (PromptProvider provider : promptProviders) {
            for (var prompt : provider.listPrompts()) {
                // The first provider, in registration order, that lists the requested name serves
                // it; later providers are not consulted.
                if (prompt.getName().equals(promptName)) {
                    var result = provider.getPrompt(promptName, arguments);
                    // A provider-reported failure reaches the client as INVALID_PARAMS carrying
                    // the provider's error text.
                    if (!result.isSuccess()) {
                        throw new InvalidParamsException(result.getError());
                    }

                    ObjectNode response = JsonNodeFactory.instance.objectNode();
                    // description is omitted entirely rather than written as null.
                    if (result.getDescription() != null) {
                        response.put("description", result.getDescription());
                    }

                    ArrayNode messagesArray = JsonNodeFactory.instance.arrayNode();
                    for (var message : result.getMessages()) {
                        ObjectNode msgNode = JsonNodeFactory.instance.objectNode();
                        msgNode.put("role", message.getRole());
                        // Each message content node is copied in as the provider built it, without
                        // conversion.
                        msgNode.set("content", message.getContent());
                        messagesArray.add(msgNode);
                    }

                    response.set("messages", messagesArray);
                    return response;
                }
            }
        }

        throw new InvalidParamsException("Unknown prompt: " + promptName);
    }

    /**
     * Handles sampling/createMessage request.
     * Delegates to the configured sampling handler.
     */
    private JsonNode handleSamplingCreateMessage(JsonNode params) throws InvalidParamsException, Exception {
        // Throws MethodNotFoundException even though the method is routed, so without a handler
        // the client sees -32601 rather than a params error.
        if (samplingHandler == null) {
            throw new MethodNotFoundException("Sampling not supported: no sampling handler configured");
        }

        if (params == null) {
            throw new InvalidParamsException("Missing sampling request parameters");
        }

        // Parse the sampling request
        SamplingRequest request;
        try {
            // Binding errors, such as wrong field types, are reported as INVALID_PARAMS with
            // Jackson's message.
            request = objectMapper.treeToValue(params, SamplingRequest.class);
        } catch (JsonProcessingException e) {
            throw new InvalidParamsException("Invalid sampling request: " + e.getMessage());
        }

        // Validate required fields
        if (request.getMessages() == null || request.getMessages().isEmpty()) {
            throw new InvalidParamsException("At least one message is required");
        }

        // maxTokens is checked for presence only; its value is passed to the handler as given.
        if (request.getMaxTokens() == null) {
            throw new InvalidParamsException("maxTokens is required");
        }

        logger.debug("Processing sampling request with {} messages, maxTokens={}",
                request.getMessages().size(), request.getMaxTokens());

        // Delegate to the handler
        SamplingResponse response = samplingHandler.apply(request);

        // Return the response
        return objectMapper.valueToTree(response);
    }

    /**
     * Handles completion/complete request for argument auto-completion.
     */
    private JsonNode handleCompletionComplete(JsonNode params) throws InvalidParamsException, Exception {
        if (params == null) {
            throw new InvalidParamsException("Missing completion request parameters");
        }

        // Parse the completion request
        CompletionRequest request;
        try {
            request = objectMapper.treeToValue(params, CompletionRequest.class);
        } catch (JsonProcessingException e) {
            throw new InvalidParamsException("Invalid completion request: " + e.getMessage());
        }

        // Validate required fields
        if (request.getRef() == null) {
            throw new InvalidParamsException("Missing 'ref' in completion request");
        }

        if (request.getArgument() == null) {
            throw new InvalidParamsException("Missing 'argument' in completion request");
        }

        // A ref type other than ref/resource or ref/prompt leaves the list empty and still returns
        // a normal completion result.
        String refType = request.getRef().getType();
        String argValue = request.getArgument().getValue();

        List<String> completions = new ArrayList<>();

        // Delegate to appropriate provider based on ref type
        if ("ref/resource".equals(refType)) {
            // Resource completion - delegate to resource providers
            for (ResourceProvider provider : resourceProviders) {
                // Try to get completions for resources matching the partial value
                for (var resource : provider.listResources()) {
                    String uri = resource.getUri();
                    if (uri != null &&
                        uri.toLowerCase(Locale.ROOT).startsWith(argValue != null ? argValue.toLowerCase(Locale.ROOT) : "")) {
                        completions.add(uri);
                    }
                }

                // Also try resource templates
                for (var template : provider.listResourceTemplates()) {
                    // Templates are matched on their raw template text, so a prefix matches up to
                    // the placeholder braces too.
                    String uriTemplate = template.getUriTemplate();
                    if (uriTemplate != null &&
                        uriTemplate.toLowerCase(Locale.ROOT).startsWith(argValue != null ? argValue.toLowerCase(Locale.ROOT) : "")) {
                        completions.add(uriTemplate);
                    }
                }
            }
        } else if ("ref/prompt".equals(refType)) {
            // Prompt completion - delegate to prompt providers
            String promptName = request.getRef().getName();
            String argName = request.getArgument().getName();

            // Every prompt provider is asked, and their results are concatenated in provider order
            // without removing duplicates.
            for (PromptProvider provider : promptProviders) {
                // Get completions for the specific prompt argument
                List<String> values = provider.getCompletions(promptName, argName, argValue);
                completions.addAll(values);
            }
        }

        // Limit to 100 items
        int total = completions.size();
        // total counts all candidates before truncation. For example, 130 matches gives 100
        // values, total 130 and hasMore true; exactly 100 gives hasMore false.
        boolean hasMore = total > 100;
        if (hasMore) {
            // subList is a view of the full list, which is then serialized immediately.
            completions = completions.subList(0, 100);
        }

        // Build response
        ObjectNode result = JsonNodeFactory.instance.objectNode();
        ObjectNode completion = JsonNodeFactory.instance.objectNode();
        completion.set("values", objectMapper.valueToTree(completions));
        completion.put("total", total);
        completion.put("hasMore", hasMore);
        result.set("completion", completion);

        return result;
    }

    /**
     * Handles logging/setLevel request.
     */
    private JsonNode handleLoggingSetLevel(JsonNode params) throws InvalidParamsException, Exception {
        if (params == null || !params.has("level")) {
            throw new InvalidParamsException("Missing 'level' parameter");
        }

        String levelStr = params.get("level").asText();
        // The reply depends on LogLevel.fromString; any exception it throws becomes an error reply
        // through handleRequest.
        LogLevel newLevel = LogLevel.fromString(levelStr);

        // The new threshold applies at once to buildLogNotification and emitLogMessage on other
        // threads, because the field is volatile.
        this.logLevel = newLevel;
        logger.info("Log level set to: {}", newLevel);

        return JsonNodeFactory.instance.objectNode();
    }

    /**
     * Handles roots/list request.
     */
    private JsonNode handleRootsList() {
        ObjectNode result = JsonNodeFactory.instance.objectNode();
        // Serializes the list last stored by setClientRoots, which is empty until roots are set.
        result.set("roots", objectMapper.valueToTree(clientRoots));
        return result;
    }

    // Response Builders

    private String buildResponseJson(JsonNode id, JsonNode result) {
        try {
            ObjectNode response = JsonNodeFactory.instance.objectNode();
            response.put("jsonrpc", JSON_RPC_VERSION);
            // The caller's id node is placed in the response as received.
            response.set("id", id);
            response.set("result", result);
            return objectMapper.writeValueAsString(response);
        } catch (JsonProcessingException e) {
            logger.error("Failed to serialize response", e);
            // Fallback envelope without an id or a result.
            return "{\"jsonrpc\":\"2.0\",\"error\":{\"code\":-32603,\"message\":\"Serialization error\"}}";
        }
    }

    private HandlerResult.Error buildErrorResult(JsonNode id, int code, String message, int httpStatus) {
        try {
            ObjectNode response = JsonNodeFactory.instance.objectNode();
            response.put("jsonrpc", JSON_RPC_VERSION);
            // When no id is known, "id": null is written explicitly so the error envelope always
            // has an id field.
            if (id != null) {
                response.set("id", id);
            } else {
                response.putNull("id");
            }

            ObjectNode error = JsonNodeFactory.instance.objectNode();
            error.put("code", code);
            error.put("message", message);
            response.set("error", error);

            return new HandlerResult.Error(httpStatus, objectMapper.writeValueAsString(response));
        } catch (JsonProcessingException e) {
            logger.error("Failed to serialize error response", e);
            // Fallback keeps the caller's HTTP status and error code but always writes a null id.
            return new HandlerResult.Error(httpStatus,
                    "{\"jsonrpc\":\"2.0\",\"id\":null,\"error\":{\"code\":" + code + ",\"message\":\"" + message + "\"}}");
        }
    }

    /**
     * Builds a JSON-RPC notification.
     *
     * @param method Notification method (e.g., "notifications/resources/updated")
     * @param params Notification parameters (may be null)
     * @return JSON string for the notification
     */
    public String buildNotification(String method, JsonNode params) {
        try {
            ObjectNode notification = JsonNodeFactory.instance.objectNode();
            notification.put("jsonrpc", JSON_RPC_VERSION);
            notification.put("method", method);
            // The params field is omitted entirely when null rather than written as JSON null.
            if (params != null) {
                notification.set("params", params);
            }
            return objectMapper.writeValueAsString(notification);
        } catch (JsonProcessingException e) {
            logger.error("Failed to serialize notification", e);
            // Fallback sends the method without params.
            return "{\"jsonrpc\":\"2.0\",\"method\":\"" + method + "\"}";
        }
    }

    /**
     * Builds a log message notification if the message level meets the configured threshold.
     *
     * @param logMessage The log message to potentially send
     * @return JSON notification string, or null if level is below threshold
     */
    public String buildLogNotification(LogMessage logMessage) {
        if (logMessage == null) {
            return null;
        }

        // Check if the message level meets the configuration threshold
        LogLevel msgLevel = logMessage.getLogLevel();
        // Filters the message against the current threshold through shouldLog. Callers must handle
        // the null returned for filtered or null messages.
        if (!msgLevel.shouldLog(this.logLevel)) {
            return null;
        }

        // The whole LogMessage is converted to a tree and becomes the params of a
        // notifications/message notification.
        return buildNotification("notifications/message", objectMapper.valueToTree(logMessage));
    }

    /**
     * Adds a listener that will be notified when tool execution errors occur.
     *
     * @param listener the listener to add
     */
    public void addToolErrorListener(ToolErrorListener listener) {
        toolErrorListeners.add(listener);
    }

    /**
     * Removes a previously added tool error listener.
     *
     * @param listener the listener to remove
     */
    public void removeToolErrorListener(ToolErrorListener listener) {
        toolErrorListeners.remove(listener);
    }

    /**
     * Returns a snapshot of the recorded tool error events (at most the latest 1000).
     *
     * @return unmodifiable list of error events
     */
    public List<ToolErrorEvent> getToolErrorHistory() {
        // Returns an immutable copy, so later errors or clears do not change a list already handed
        // out.
        return List.copyOf(toolErrorHistory);
    }

    /**
     * Clears the tool error event history.
     */
    public void clearToolErrorHistory() {
        toolErrorHistory.clear();
    }

    private void emitToolError(String toolName, ToolErrorCategory category,
                               String message, Long requestId) {
        var event = ToolErrorEvent.of(toolName, category, message, requestId);
        // Append, then drop oldest entries from index 0 until at most 1000 remain; for example,
        // the 1001st event removes the first one.
        toolErrorHistory.add(event);

        // Cap history to prevent unbounded memory growth
        while (toolErrorHistory.size() > 1000) {
            toolErrorHistory.remove(0);
        }

        logger.warn("Tool error [{}] {}: {}", category.code(), toolName, message);

        // Each listener runs on the request thread. Its exceptions are caught and logged at debug
        // level so they cannot stop later listeners or the error response.
        for (var listener : toolErrorListeners) {
            try {
                listener.onToolError(event);
            } catch (Exception e) {
                // Listeners must not break error handling flow
                logger.debug("Tool error listener threw exception", e);
            }
        }
    }

    private static ToolErrorCategory categorizeException(Exception e) {
        // Checks run in a fixed order: timeout, permission, invalid input, then INTERNAL. For
        // example, "Permission denied: invalid path" is PERMISSION_DENIED because the permission
        // check comes first. A null message becomes "", so only the IllegalArgumentException test
        // can still match.
        String msg = e.getMessage() != null ? e.getMessage().toLowerCase(Locale.ROOT) : "";
        if (msg.contains("timeout") || msg.contains("timed out")) {
            return ToolErrorCategory.TIMEOUT;
        }
        if (msg.contains("permission") || msg.contains("denied") || msg.contains("unauthorized")) {
            return ToolErrorCategory.PERMISSION_DENIED;
        }
        if (e instanceof IllegalArgumentException || msg.contains("invalid")) {
            return ToolErrorCategory.INVALID_PARAMS;
        }
        return ToolErrorCategory.INTERNAL;
    }

    // Provider Management

    /**
     * Adds a tool provider.
     *
     * @param provider the provider to add
     */
    public void addToolProvider(ToolProvider provider) {
        toolProviders.add(provider);
        // Clears the name cache so the next tools/call sees the added provider's tools.
        invalidateToolCache();
    }

    /**
     * Removes a tool provider.
     *
     * @param provider the provider to remove
     */
    public void removeToolProvider(ToolProvider provider) {
        toolProviders.remove(provider);
        // Clears the name cache so calls stop reaching tools of the removed provider.
        invalidateToolCache();
    }

    /**
     * Adds a resource provider.
     *
     * @param provider the provider to add
     */
    public void addResourceProvider(ResourceProvider provider) {
        // Resource providers need no cache invalidation because every resource request scans the
        // list afresh.
        resourceProviders.add(provider);
    }

    /**
     * Removes a resource provider.
     *
     * @param provider the provider to remove
     */
    public void removeResourceProvider(ResourceProvider provider) {
        resourceProviders.remove(provider);
    }

    /**
     * Adds a prompt provider.
     *
     * @param provider the provider to add
     */
    public void addPromptProvider(PromptProvider provider) {
        promptProviders.add(provider);
    }

    /**
     * Removes a prompt provider.
     *
     * @param provider the provider to remove
     */
    public void removePromptProvider(PromptProvider provider) {
        promptProviders.remove(provider);
    }

    /**
     * Sets the notifier for resource updates.
     *
     * @param notifier the notifier consumer
     */
    public void setResourceUpdateNotifier(Consumer<String> notifier) {
        // Takes effect even for subscriptions made earlier, since their callbacks read this field
        // when a change fires.
        this.resourceUpdateNotifier = notifier;
    }

    /**
     * Sets the handler for sampling requests.
     * When set, the server will advertise the 'sampling' capability.
     *
     * @param handler function that handles sampling requests and returns responses
     */
    public void setSamplingHandler(Function<SamplingRequest, SamplingResponse> handler) {
        // Affects sampling requests immediately, but the capability appears only in initialize
        // responses built after this call.
        this.samplingHandler = handler;
    }

    /**
     * Returns the current log level threshold.
     *
     * @return the current LogLevel
     */
    public LogLevel getLogLevel() {
        return logLevel;
    }

    /**
     * Sets a notifier for log messages.
     * Log messages at or above the configured log level will be sent via this notifier.
     *
     * @param notifier the consumer that sends log message notifications
     */
    public void setLogNotifier(Consumer<LogMessage> notifier) {
        // emitLogMessage drops messages silently while this is null.
        this.logNotifier = notifier;
    }

    /**
     * Emits a log message if it meets the configured log level threshold.
     *
     * @param logMessage the log message to emit
     */
    public void emitLogMessage(LogMessage logMessage) {
        if (logMessage == null) {
            return;
        }

        LogLevel msgLevel = logMessage.getLogLevel();
        // Delivery needs both a passing level check and a configured notifier.
        if (msgLevel.shouldLog(this.logLevel) && logNotifier != null) {
            logNotifier.accept(logMessage);
        }
    }

    /**
     * Sets the roots provided by the client.
     *
     * @param roots the list of roots (directories/files the client has access to)
     */
    public void setClientRoots(List<Root> roots) {
        // Stores an immutable copy, so later changes to the caller's list have no effect. null is
        // stored as an empty list.
        this.clientRoots = roots != null ? List.copyOf(roots) : List.of();
        if (onRootsChanged != null) {
            // The callback runs synchronously on the caller's thread after the new roots are
            // stored.
            onRootsChanged.accept(this.clientRoots);
        }
    }

    /**
     * Returns the current client roots.
     *
     * @return the list of roots, or empty list if none set
     */
    public List<Root> getClientRoots() {
        return clientRoots;
    }

    /**
     * Sets a listener that is notified when client roots change.
     *
     * @param listener the listener to notify
     */
    public void setOnRootsChanged(Consumer<List<Root>> listener) {
        this.onRootsChanged = listener;
    }

    // Getters

    /**
     * Checks if the MCP session has been initialized.
     *
     * @return true if initialized
     */
    public boolean isInitialized() {
        // Becomes true after the first initialize request and stays true.
        return initialized;
    }

    /**
     * Returns the server name.
     *
     * @return the server name
     */
    public String getServerName() {
        return serverName;
    }

    /**
     * Returns the server version.
     *
     * @return the server version
     */
    public String getServerVersion() {
        return serverVersion;
    }

    // Custom exceptions

    /**
     * Exception thrown when a requested method is not found.
     */
    static class MethodNotFoundException extends Exception {
        /**
         * Creates a new method not found exception.
         *
         * @param message the error message
         */
        public MethodNotFoundException(String message) {
            // handleRequest maps this type to -32601 with HTTP 400, using this message as the
            // error text.
            super(message);
        }
    }

    /**
     * Exception thrown when request parameters are invalid.
     */
    static class InvalidParamsException extends Exception {
        /**
         * Creates a new invalid params exception.
         *
         * @param message the error message
         */
        public InvalidParamsException(String message) {
            // handleRequest maps this type to -32602 with HTTP 400, using this message as the
            // error text.
            super(message);
        }
    }
}
