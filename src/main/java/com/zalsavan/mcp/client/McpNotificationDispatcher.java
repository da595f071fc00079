/*
 * Routes JSON-RPC notifications, which McpClient forwards when a message has a method but no id,
 * to callbacks registered through the package-private setters. Each callback field is volatile, so
 * a handler set on one thread is seen by the transport thread that calls dispatch. For each
 * message, dispatch first hands the whole message to the generic callback, then calls at most one
 * method-specific callback chosen by method name. Callbacks that were never set are skipped.
 */
package com.zalsavan.mcp.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalsavan.mcp.model.LogMessage;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dispatches incoming JSON-RPC notifications to type-specific handlers.
 */
class McpNotificationDispatcher {

    private static final Logger logger = LoggerFactory.getLogger(McpNotificationDispatcher.class);

    /**
     * Supplied by McpClient, which passes its own mapper; used here only to bind log-message
     * params.
     */
    private final ObjectMapper objectMapper;

    // Notification handlers
    private volatile Consumer<String> onToolsListChanged;
    private volatile Consumer<String> onResourcesListChanged;
    private volatile Consumer<String> onPromptsListChanged;
    private volatile Consumer<JsonNode> onNotification;
    private volatile Consumer<LogMessage> onLogMessage;

    McpNotificationDispatcher(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * Set callback for tools list changes.
     */
    void setOnToolsListChanged(Consumer<String> handler) {
        this.onToolsListChanged = handler;
    }

    /**
     * Set callback for resources list changes.
     */
    void setOnResourcesListChanged(Consumer<String> handler) {
        this.onResourcesListChanged = handler;
    }

    /**
     * Set callback for prompts list changes.
     */
    void setOnPromptsListChanged(Consumer<String> handler) {
        this.onPromptsListChanged = handler;
    }

    /**
     * Set callback for generic notifications.
     */
    void setOnNotification(Consumer<JsonNode> handler) {
        this.onNotification = handler;
    }

    /**
     * Set callback for log messages.
     */
    void setOnLogMessage(Consumer<LogMessage> handler) {
        this.onLogMessage = handler;
    }

    /**
     * Dispatch a notification to the registered handlers.
     */
    void dispatch(JsonNode message) {
        // McpClient only forwards messages that have a method, so this guard matters only for
        // other callers.
        if (!message.has("method")) {
            logger.warn("Received notification without method field");
            return;
        }

        String method = message.get("method").asText();
        // Null when absent; only the log-message case reads it.
        JsonNode params = message.has("params") ? message.get("params") : null;

        logger.debug("Received notification: {}", method);

        // Call generic notification handler first
        if (onNotification != null) {
            // Exceptions from the generic handler are caught and logged, so a failing callback
            // cannot stop the specific handler below from running.
            try {
                onNotification.accept(message);
            } catch (Exception e) {
                logger.error("Error in notification handler", e);
            }
        }

        // Dispatch to specific handlers
        switch (method) {
            // List-changed callbacks receive only the method name, not the message, and exceptions
            // they throw are not caught here, so they propagate out of dispatch.
            case "notifications/tools/list_changed" -> {
                if (onToolsListChanged != null) {
                    onToolsListChanged.accept(method);
                }
            }
            case "notifications/resources/list_changed" -> {
                if (onResourcesListChanged != null) {
                    onResourcesListChanged.accept(method);
                }
            }
            case "notifications/prompts/list_changed" -> {
                if (onPromptsListChanged != null) {
                    onPromptsListChanged.accept(method);
                }
            }
            case "notifications/message" -> {
                // Both a handler and params are required; a log notification without params is
                // dropped silently.
                if (onLogMessage != null && params != null) {
                    try {
                        // If params cannot be bound to LogMessage, the JsonProcessingException is
                        // logged at debug level and the callback is not called.
                        LogMessage logMsg = objectMapper.treeToValue(params, LogMessage.class);
                        onLogMessage.accept(logMsg);
                    } catch (JsonProcessingException e) {
                        logger.debug("Failed to parse log message notification", e);
                    }
                }
            }
            // Any other method, even one the generic handler already received, is only logged.
            default -> logger.debug("Unhandled notification: {}", method);
        }
    }
}
