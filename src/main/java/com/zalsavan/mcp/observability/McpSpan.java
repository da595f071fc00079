package com.zalsavan.mcp.observability;

/**
 * Represents a single unit of work within a distributed trace.
 */
public interface McpSpan {

    /** Sets a string attribute on this span (e.g., tool name, transport type). */
    void setAttribute(String key, String value);

    /** Sets a long attribute (e.g., status code, byte count). */
    void setAttribute(String key, long value);

    /** Sets a double attribute (e.g., duration in ms). */
    void setAttribute(String key, double value);

    /** Sets the status that describes how this operation completed. */
    void setStatus(SpanStatus status);

    /** Records an exception that occurred during this operation. */
    void recordException(Throwable t);

    /** Marks this span as finished. */
    void end();

    /** Returns the trace ID that groups all spans into a logical trace. */
    String getTraceId();

    /** Returns this span's own ID. */
    String getSpanId();

    /** Completion status for a span. */
    enum SpanStatus {
        OK,
        ERROR
    }
}
