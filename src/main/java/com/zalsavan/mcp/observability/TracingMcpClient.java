/*
 * Wraps an MCP client so that each connection, listing, tool, resource and prompt call runs inside
 * a tracer span and, when a metrics collector is supplied, also feeds counters. Every traced
 * method follows the same sequence: start a named span, call the delegate, and mark the span OK.
 * On an IOException it instead marks the span ERROR, attaches the exception and rethrows it, and
 * in every case the span is ended in a finally block. The metrics collector is optional and every
 * use of it is guarded by a null check. Session counts move only after a successful connect or
 * disconnect, and executeTool also times each invocation.
 */
package com.zalsavan.mcp.observability;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalsavan.mcp.client.McpClient;
import com.zalsavan.mcp.model.McpToolDefinition;
import com.zalsavan.mcp.model.Prompt;
import com.zalsavan.mcp.model.Resource;
import com.zalsavan.mcp.model.ResourceContent;
import com.zalsavan.mcp.observability.McpSpan.SpanStatus;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Traced wrapper around an {@link McpClient} delegate that instruments MCP operations with
 * tracing and metrics collection.
 *
 * <h3>Traced Operations</h3>
 * <ul>
 *   <li><code>connect</code> \u2192 <code>"mcp.connect"</code> span, increments active sessions</li>
 *   <li><code>initialize</code> \u2192 <code>"mcp.initialize"</code> span</li>
 *   <li><code>disconnect</code> \u2192 <code>"mcp.disconnect"</code> span, decrements active sessions</li>
 *   <li><code>listTools</code> \u2192 <code>"mcp.listTools"</code> span</li>
 *   <li><code>executeTool</code> \u2192 <code>"mcp.executeTool"</code> span + tool invocation metrics</li>
 *   <li><code>listResources</code> \u2192 <code>"mcp.listResources"</code> span</li>
 *   <li><code>readResource</code> \u2192 <code>"mcp.readResource"</code> span</li>
 *   <li><code>listPrompts</code> \u2192 <code>"mcp.listPrompts"</code> span</li>
 *   <li><code>getPrompt</code> \u2192 <code>"mcp.getPrompt"</code> span</li>
 * </ul>
 */
public class TracingMcpClient {

    private static final Logger logger = LoggerFactory.getLogger(TracingMcpClient.class);

    private final McpClient delegate;
    private final McpTracer tracer;
    /**
     * Optional; null turns off every session, error and invocation metric while spans are still
     * produced.
     */
    private final McpMetricsCollector metrics;

    /**
     * Builds a wrapper that traces only, with no metrics collector.
     */
    public TracingMcpClient(McpClient delegate, McpTracer tracer) {
        this(delegate, tracer, null);
    }

    /**
     * Delegate and tracer are required and are rejected with IllegalArgumentException when null;
     * metrics may be null.
     */
    public TracingMcpClient(McpClient delegate, McpTracer tracer, McpMetricsCollector metrics) {
        if (delegate == null) {
            throw new IllegalArgumentException("delegate must not be null");
        }
        if (tracer == null) {
            throw new IllegalArgumentException("tracer must not be null");
        }
        this.delegate = delegate;
        this.tracer = tracer;
        this.metrics = metrics;
    }

    public void connect() throws IOException {
        McpSpan span = tracer.startSpan("mcp.connect");
        try {
            // The session counter is raised only after this returns, so a connect that throws
            // leaves the count unchanged.
            delegate.connect();
            span.setStatus(SpanStatus.OK);
            if (metrics != null) {
                metrics.incrementActiveSessions();
            }
        } catch (IOException e) {
            span.setStatus(SpanStatus.ERROR);
            span.recordException(e);
            // The original exception is rethrown unchanged, so callers see the same failure they
            // would get from the delegate.
            throw e;
        } finally {
            // Ending in finally closes the span on every path, including unchecked exceptions that
            // no catch block handles.
            span.end();
        }
    }

    public void initialize() throws IOException, McpClient.McpException {
        McpSpan span = tracer.startSpan("mcp.initialize");
        try {
            delegate.initialize();
            span.setStatus(SpanStatus.OK);
        } catch (IOException e) {
            span.setStatus(SpanStatus.ERROR);
            span.recordException(e);
            throw e;
        } finally {
            span.end();
        }
    }

    public void disconnect() throws IOException {
        McpSpan span = tracer.startSpan("mcp.disconnect");
        try {
            delegate.disconnect();
            span.setStatus(SpanStatus.OK);
            if (metrics != null) {
                // Decremented only when the delegate's disconnect succeeds; nothing here stops
                // repeated successful calls from lowering the count more than once.
                metrics.decrementActiveSessions();
            }
        } catch (IOException e) {
            span.setStatus(SpanStatus.ERROR);
            span.recordException(e);
            throw e;
        } finally {
            span.end();
        }
    }

    /**
     * Status queries pass straight through with no span and no metrics.
     */
    public boolean isConnected() {
        return delegate.isConnected();
    }

    public boolean isInitialized() {
        return delegate.isInitialized();
    }

    public List<McpToolDefinition> listTools() throws IOException, McpClient.McpException {
        McpSpan span = tracer.startSpan("mcp.listTools");
        try {
            List<McpToolDefinition> tools = delegate.listTools();
            // The count is attached before the status, so a successful span always carries how
            // many tools came back.
            span.setAttribute("mcp.tools.count", tools.size());
            span.setStatus(SpanStatus.OK);
            return tools;
        } catch (IOException e) {
            span.setStatus(SpanStatus.ERROR);
            span.recordException(e);
            if (metrics != null) {
                // Errors are keyed by the exception's simple class name and a fixed operation
                // label; for example, a SocketTimeoutException here becomes the pair
                // SocketTimeoutException and listTools.
                metrics.recordError(e.getClass().getSimpleName(), "listTools");
            }
            throw e;
        } finally {
            span.end();
        }
    }

    public JsonNode executeTool(String toolName, Map<String, Object> arguments)
            throws IOException, McpClient.McpException {
        McpSpan span = tracer.startSpan("mcp.executeTool");
        // Timing starts after the span is opened and uses the monotonic nano clock, so wall-clock
        // changes cannot skew the measured duration.
        long startNanos = System.nanoTime();
        // Stays false for any exception, checked or not, so the finally block records every failed
        // call as unsuccessful.
        boolean success = false;
        try {
            // A null tool name is stored as the text null so the attribute is always present,
            // while the delegate still receives the real null.
            span.setAttribute("mcp.tool.name", toolName != null ? toolName : "null");
            JsonNode result = delegate.executeTool(toolName, arguments);
            span.setStatus(SpanStatus.OK);
            success = true;
            return result;
        } catch (IOException e) {
            span.setStatus(SpanStatus.ERROR);
            span.recordException(e);
            if (metrics != null) {
                // Unlike the other methods, the error is labelled with the tool name rather than
                // the method name, so failures group per tool.
                metrics.recordError(e.getClass().getSimpleName(), toolName);
            }
            throw e;
        } finally {
            span.end();
            // Runs after the span ends, whatever the outcome; a call that took 1.5 ms is recorded
            // as Duration.ofNanos(1500000) with success true or false.
            if (metrics != null) {
                long durationNanos = System.nanoTime() - startNanos;
                metrics.recordToolInvocation(toolName, success, Duration.ofNanos(durationNanos));
            }
        }
    }

    public List<Resource> listResources() throws IOException, McpClient.McpException {
        McpSpan span = tracer.startSpan("mcp.listResources");
        try {
            List<Resource> resources = delegate.listResources();
            span.setAttribute("mcp.resources.count", resources.size());
            span.setStatus(SpanStatus.OK);
            return resources;
        } catch (IOException e) {
            span.setStatus(SpanStatus.ERROR);
            span.recordException(e);
            if (metrics != null) {
                metrics.recordError(e.getClass().getSimpleName(), "listResources");
            }
            throw e;
        } finally {
            span.end();
        }
    }

    public List<ResourceContent> readResource(String uri) throws IOException, McpClient.McpException {
        McpSpan span = tracer.startSpan("mcp.readResource");
        try {
            // Set before the delegate call so that a failed read still shows which URI was
            // requested.
            span.setAttribute("mcp.resource.uri", uri != null ? uri : "null");
            List<ResourceContent> contents = delegate.readResource(uri);
            // Records how many content parts the resource returned.
            span.setAttribute("mcp.resource.parts", contents.size());
            span.setStatus(SpanStatus.OK);
            return contents;
        } catch (IOException e) {
            span.setStatus(SpanStatus.ERROR);
            span.recordException(e);
            if (metrics != null) {
                metrics.recordError(e.getClass().getSimpleName(), "readResource");
            }
            throw e;
        } finally {
            span.end();
        }
    }

    public List<Prompt> listPrompts() throws IOException, McpClient.McpException {
        McpSpan span = tracer.startSpan("mcp.listPrompts");
        try {
            List<Prompt> prompts = delegate.listPrompts();
            span.setAttribute("mcp.prompts.count", prompts.size());
            span.setStatus(SpanStatus.OK);
            return prompts;
        } catch (IOException e) {
            span.setStatus(SpanStatus.ERROR);
            span.recordException(e);
            if (metrics != null) {
                metrics.recordError(e.getClass().getSimpleName(), "listPrompts");
            }
            throw e;
        } finally {
            span.end();
        }
    }

    public JsonNode getPrompt(String name, Map<String, String> arguments)
            throws IOException, McpClient.McpException {
        McpSpan span = tracer.startSpan("mcp.getPrompt");
        try {
            // The prompt name is recorded before the call; the arguments map is never added to the
            // span.
            span.setAttribute("mcp.prompt.name", name != null ? name : "null");
            JsonNode result = delegate.getPrompt(name, arguments);
            span.setStatus(SpanStatus.OK);
            return result;
        } catch (IOException e) {
            span.setStatus(SpanStatus.ERROR);
            span.recordException(e);
            if (metrics != null) {
                metrics.recordError(e.getClass().getSimpleName(), "getPrompt");
            }
            throw e;
        } finally {
            span.end();
        }
    }

    /**
     * Returns null when the wrapper was built without a collector.
     */
    public McpMetricsCollector getMetrics() {
        return metrics;
    }

    /**
     * Calls made directly on the delegate bypass tracing and session counting.
     */
    public McpClient getDelegate() {
        return delegate;
    }
}
