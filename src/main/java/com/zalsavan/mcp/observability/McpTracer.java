package com.zalsavan.mcp.observability;

/**
 * Strategy interface for creating trace spans across MCP requests.
 *
 * <p>Two implementations are available through the factory methods:
 * <ul>
 *   <li>{@link NoopMcpTracer} — no-op</li>
 *   <li>{@link LoggingMcpTracer} — logs spans via SLF4J (for development/testing)</li>
 * </ul>
 *
 * <p>Pass the parent span when starting a child so both share a trace:
 * <pre>{@code
 * McpSpan parent = tracer.startSpan("mcp.agent.request");
 * McpSpan child  = tracer.startSpan("mcp.tool.call", parent);
 * // ... do work ...
 * child.end();
 * parent.end();
 * }</pre>
 */
public interface McpTracer {

    /**
     * Starts a new top-level span with no parent.
     *
     * @param operationName human-readable operation name (e.g. "mcp.tool.call")
     * @return a span that must be ended via {@link McpSpan#end()}
     */
    McpSpan startSpan(String operationName);

    /**
     * Starts a child span linked to the given parent.
     *
     * @param operationName human-readable operation name
     * @param parent        the parent span (determines trace membership)
     * @return a child span that must be ended via {@link McpSpan#end()}
     */
    McpSpan startSpan(String operationName, McpSpan parent);

    /**
     * Returns a no-op tracer that does nothing.
     *
     * @return singleton no-op tracer
     */
    static McpTracer noop() {
        return NoopMcpTracer.INSTANCE;
    }

    /**
     * Returns a tracer that logs span lifecycle events via SLF4J.
     *
     * @return new logging tracer instance
     */
    static McpTracer logging() {
        return new LoggingMcpTracer();
    }
}
