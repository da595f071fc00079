/*
 * Immutable record describing one failed tool call. The compact constructor rejects a null tool
 * name or category and fills in defaults, and the two of factories stamp the current time. As a
 * result, every event built either way has a non-null message and timestamp. Retry advice is taken
 * from the category, so events never decide retriability on their own.
 */
package com.zalsavan.mcp.server.event;

import java.time.Instant;
import java.util.Objects;

/**
 * Structured payload fired when a tool invocation fails.
 *
 * <p>Carries the tool name, error category, raw message, timestamp and an
 * optional JSON-RPC request id. A null message becomes an empty string and a
 * null timestamp becomes the current instant.</p>
 */
public record ToolErrorEvent(
        String toolName,
        ToolErrorCategory category,
        String message,
        Instant timestamp,
        Long requestId
) {
    public ToolErrorEvent {
        Objects.requireNonNull(toolName, "toolName cannot be null");
        Objects.requireNonNull(category, "category cannot be null");
        // Normalising here means consumers never need to null-check message. An explicit empty
        // string and a null both end up as an empty string, so the two cannot be told apart
        // afterwards.
        message = message != null ? message : "";
        timestamp = timestamp != null ? timestamp : Instant.now();
    }

    /** Convenience factory: defaults timestamp to {@link Instant#now()} and leaves requestId null. */
    public static ToolErrorEvent of(String toolName, ToolErrorCategory category, String message) {
        return new ToolErrorEvent(toolName, category, message, Instant.now(), null);
    }

    /** Convenience factory with an explicit JSON-RPC requestId. */
    public static ToolErrorEvent of(String toolName,
                                    ToolErrorCategory category,
                                    String message,
                                    Long requestId) {
        // Unlike message and timestamp, requestId gets no default, so a null passed here stays
        // null in the event.
        return new ToolErrorEvent(toolName, category, message, Instant.now(), requestId);
    }

    /** Pass-through to {@link ToolErrorCategory#isRetriable()}. */
    public boolean isRetriable() {
        return category.isRetriable();
    }
}
