package com.zalsavan.mcp.server;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Represents a single MCP session in the Streamable HTTP transport.
 *
 * <p>Each session tracks its lifecycle state, last access time, pending server-to-client
 * notifications, and which request handler instance owns it.</p>
 */
public class McpSession {

    private final String sessionId;
    private final Instant createdAt;
    private volatile Instant lastAccessedAt;
    private volatile boolean initialized;
    private final Queue<String> pendingNotifications;
    private volatile OutputStream activeSseStream;
    private final McpRequestHandler requestHandler;

    McpSession(String sessionId, McpRequestHandler requestHandler) {
        this.sessionId = sessionId;
        this.createdAt = Instant.now();
        this.lastAccessedAt = this.createdAt;
        this.initialized = false;
        this.pendingNotifications = new ConcurrentLinkedQueue<>();
        this.requestHandler = requestHandler;
    }

    public String getSessionId() {
        return sessionId;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    public Instant getLastAccessedAt() {
        return lastAccessedAt;
    }

    public boolean isInitialized() {
        return initialized;
    }

    void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    /** Updates the last accessed timestamp to now. */
    public void touch() {
        this.lastAccessedAt = Instant.now();
    }

    /** Returns true if this session has been idle longer than the given TTL. */
    public boolean isExpired(Duration ttl) {
        return Duration.between(lastAccessedAt, Instant.now()).compareTo(ttl) > 0;
    }

    /** Returns the queue of pending server-to-client notifications (JSON strings). */
    public Queue<String> getPendingNotifications() {
        return pendingNotifications;
    }

    /**
     * Writes a notification to the active SSE stream, or queues it when no stream is open or the
     * write fails.
     *
     * @param jsonRpcNotification the JSON-RPC notification string
     */
    public void enqueueNotification(String jsonRpcNotification) {
        OutputStream stream = this.activeSseStream;
        if (stream != null) {
            try {
                String sseEvent = "data: " + jsonRpcNotification + "\n\n";
                stream.write(sseEvent.getBytes(StandardCharsets.UTF_8));
                stream.flush();
                return;
            } catch (IOException e) {
                // Stream is dead — clear it so future notifications queue instead
                this.activeSseStream = null;
            }
        }
        pendingNotifications.add(jsonRpcNotification);
    }

    /** Returns the active SSE output stream, or null if no GET stream is open. */
    public OutputStream getActiveSseStream() {
        return activeSseStream;
    }

    /** Sets the active SSE output stream for server-to-client notifications. */
    public void setActiveSseStream(OutputStream stream) {
        this.activeSseStream = stream;
    }

    /** Returns the request handler that owns this session. */
    public McpRequestHandler getRequestHandler() {
        return requestHandler;
    }
}
