package com.zalsavan.mcp.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends JSON-RPC requests over a transport and pairs each response with its waiting request.
 *
 * <p>Request ids are increasing integers. A request is registered as pending before it is sent,
 * because some transports deliver the response from inside {@link McpTransport#send}.</p>
 */
class McpRequestManager {

    private static final Logger logger = LoggerFactory.getLogger(McpRequestManager.class);
    private static final String JSON_RPC_VERSION = "2.0";

    private final McpTransport transport;
    private final Duration requestTimeout;
    private final ObjectMapper objectMapper;
    private final AtomicLong nextId = new AtomicLong(1);
    private final Map<Long, CompletableFuture<JsonNode>> pendingRequests = new ConcurrentHashMap<>();

    McpRequestManager(McpTransport transport, Duration requestTimeout, ObjectMapper objectMapper) {
        this.transport = transport;
        this.requestTimeout = requestTimeout;
        this.objectMapper = objectMapper;
    }

    /**
     * Sends a request and waits for its response.
     *
     * @param method JSON-RPC method
     * @param params parameters, left out of the message when null
     * @return the response's {@code result} node
     * @throws McpClient.McpException on a JSON-RPC error response or when the timeout passes
     * @throws IOException            when the transport fails
     */
    JsonNode sendRequest(String method, JsonNode params) throws IOException {
        long id = nextId.getAndIncrement();
        ObjectNode request = objectMapper.createObjectNode();
        request.put("jsonrpc", JSON_RPC_VERSION);
        request.put("id", id);
        request.put("method", method);
        if (params != null) {
            request.set("params", params);
        }

        CompletableFuture<JsonNode> future = new CompletableFuture<>();
        pendingRequests.put(id, future);
        JsonNode response;
        try {
            transport.send(objectMapper.writeValueAsString(request));
            response = future.get(requestTimeout.toMillis(), TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            throw new McpClient.McpException(
                    "Request '" + method + "' timed out after " + requestTimeout.toMillis() + " ms");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for '" + method + "'", e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            throw cause instanceof IOException io ? io : new IOException(cause.getMessage(), cause);
        } finally {
            pendingRequests.remove(id);
        }

        if (response.has("error")) {
            JsonNode error = response.get("error");
            throw new McpClient.McpException(error.path("message").asText("Unknown error"),
                    error.path("code").asInt(-1));
        }
        return response.has("result") ? response.get("result") : objectMapper.createObjectNode();
    }

    /** Sends a notification, which has no id and gets no response. */
    void sendNotification(String method, JsonNode params) throws IOException {
        ObjectNode notification = objectMapper.createObjectNode();
        notification.put("jsonrpc", JSON_RPC_VERSION);
        notification.put("method", method);
        if (params != null) {
            notification.set("params", params);
        }
        transport.send(objectMapper.writeValueAsString(notification));
    }

    /** Completes the pending request that the response's id names. */
    void handleResponse(JsonNode message) {
        CompletableFuture<JsonNode> future = pendingRequests.remove(message.get("id").asLong());
        if (future == null) {
            logger.debug("Received response for unknown request id {}", message.get("id"));
            return;
        }
        future.complete(message);
    }

    /** Answers a request that the server sent. */
    void sendResponse(JsonNode id, JsonNode result) throws IOException {
        ObjectNode response = objectMapper.createObjectNode();
        response.put("jsonrpc", JSON_RPC_VERSION);
        response.set("id", id);
        response.set("result", result);
        transport.send(objectMapper.writeValueAsString(response));
    }

    /** Answers a request that the server sent with a JSON-RPC error. */
    void sendErrorResponse(JsonNode id, int code, String message) throws IOException {
        ObjectNode response = objectMapper.createObjectNode();
        response.put("jsonrpc", JSON_RPC_VERSION);
        response.set("id", id);
        ObjectNode error = response.putObject("error");
        error.put("code", code);
        error.put("message", message);
        transport.send(objectMapper.writeValueAsString(response));
    }

    /** Fails every waiting request with the given error. */
    void failAllPending(Throwable error) {
        for (Long id : pendingRequests.keySet()) {
            CompletableFuture<JsonNode> future = pendingRequests.remove(id);
            if (future != null) {
                future.completeExceptionally(error);
            }
        }
    }
}
