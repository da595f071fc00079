package com.zalsavan.mcp.observability;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalsavan.mcp.client.McpTransport;

import java.io.IOException;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decorator that wraps an {@link McpTransport} with tracing spans.
 *
 * <pre>{@code
 * McpTransport raw = ...;
 * McpTracer tracer = McpTracer.logging();
 * McpTransport traced = new McpTracingInterceptor(raw, tracer);
 * }</pre>
 *
 * <p>Each {@code send()} call produces a span named {@code "mcp.transport.send"} with
 * attributes for method and message size. Failures record an exception and set
 * {@code ERROR} status.
 *
 * <p>Inbound messages (delivered via the message consumer) get top-level
 * {@code "mcp.transport.receive"} spans.
 */
public class McpTracingInterceptor implements McpTransport {

    private static final Logger logger = LoggerFactory.getLogger(McpTracingInterceptor.class);
    private static final ObjectMapper objectMapper = new ObjectMapper();

    private final McpTransport delegate;
    private final McpTracer tracer;

    /**
     * Creates a tracing interceptor wrapping the given transport.
     *
     * @param delegate the real transport delegate
     * @param tracer   the tracer to use for span creation
     */
    public McpTracingInterceptor(McpTransport delegate, McpTracer tracer) {
        if (delegate == null) throw new IllegalArgumentException("delegate must not be null");
        if (tracer == null) throw new IllegalArgumentException("tracer must not be null");
        this.delegate = delegate;
        this.tracer = tracer;
    }

    @Override
    public void connect() throws IOException {
        McpSpan span = tracer.startSpan("mcp.transport.connect");
        try {
            delegate.connect();
            span.setStatus(McpSpan.SpanStatus.OK);
        } catch (IOException e) {
            span.setStatus(McpSpan.SpanStatus.ERROR);
            span.recordException(e);
            throw e;
        } finally {
            span.end();
        }
    }

    @Override
    public void send(String message) throws IOException {
        McpSpan span = tracer.startSpan("mcp.transport.send");
        try {
            span.setAttribute("mcp.message.size", message != null ? message.length() : 0L);
            span.setAttribute("mcp.method", extractMethod(message));
            delegate.send(message);
            span.setStatus(McpSpan.SpanStatus.OK);
        } catch (IOException e) {
            span.setStatus(McpSpan.SpanStatus.ERROR);
            span.recordException(e);
            throw e;
        } finally {
            span.end();
        }
    }

    @Override
    public void setOnMessage(Consumer<String> messageConsumer) {
        if (messageConsumer == null) {
            delegate.setOnMessage(null);
            return;
        }
        delegate.setOnMessage(message -> {
            McpSpan span = tracer.startSpan("mcp.transport.receive");
            try {
                span.setAttribute("mcp.response.size", message != null ? message.length() : 0L);
                messageConsumer.accept(message);
                span.setStatus(McpSpan.SpanStatus.OK);
            } catch (Exception e) {
                span.setStatus(McpSpan.SpanStatus.ERROR);
                span.recordException(e);
                throw e;
            } finally {
                span.end();
            }
        });
    }

    @Override
    public void setOnError(Consumer<Throwable> errorConsumer) {
        delegate.setOnError(errorConsumer);
    }

    @Override
    public void disconnect() throws IOException {
        McpSpan span = tracer.startSpan("mcp.transport.disconnect");
        try {
            delegate.disconnect();
            span.setStatus(McpSpan.SpanStatus.OK);
        } catch (IOException e) {
            span.setStatus(McpSpan.SpanStatus.ERROR);
            span.recordException(e);
            throw e;
        } finally {
            span.end();
        }
    }

    @Override
    public boolean isConnected() {
        return delegate.isConnected();
    }

    /** Returns the underlying delegate transport. */
    public McpTransport getDelegate() {
        return delegate;
    }

    /**
     * Extracts the JSON-RPC method name from a message for tracing attribution.
     * Returns {@code "unknown"} if parsing fails.
     */
    static String extractMethod(String message) {
        if (message == null || message.isEmpty()) return "unknown";
        try {
            JsonNode node = objectMapper.readTree(message);
            return node.has("method") ? node.get("method").asText("unknown") : "unknown";
        } catch (JsonProcessingException e) {
            logger.debug("Could not extract method from message: {}", e.getMessage());
            return "unknown";
        }
    }
}
