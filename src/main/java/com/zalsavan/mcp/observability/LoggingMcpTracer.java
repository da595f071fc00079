/*
 * Creates spans that write their lifecycle to SLF4J instead of exporting them. Each tracer hands
 * out span ids from its own counter and random trace ids for root spans, while a child reuses its
 * parent's trace id. A span gathers attributes and a status in memory, logs each change at DEBUG
 * and errors and exceptions at WARN, and on end logs its duration together with everything
 * gathered.
 */
package com.zalsavan.mcp.observability;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MCP tracer that logs spans via SLF4J.
 *
 * <p>Each span records timing, attributes, and lifecycle events at DEBUG level.
 * Errors are logged at WARN level. Useful for development, testing, and as a
 * diagnostic baseline.
 */
public class LoggingMcpTracer implements McpTracer {

    /**
     * A fixed logger name shared by the tracer and its spans, so tracing output is switched on by
     * setting that single category to DEBUG.
     */
    private static final Logger logger = LoggerFactory.getLogger("com.zalsavan.mcp.observability.McpTracing");
    /**
     * Belongs to one tracer, so span ids restart at 1 in each new tracer and can repeat across
     * tracers.
     */
    private final AtomicLong spanCounter = new AtomicLong(0);

    @Override
    public McpSpan startSpan(String operationName) {
        return createSpan(operationName, null);
    }

    @Override
    public McpSpan startSpan(String operationName, McpSpan parent) {
        return createSpan(operationName, parent);
    }

    private McpSpan createSpan(String operationName, McpSpan parent) {
        // Only the parent's trace id is taken over; no other link to the parent is kept.
        String traceId = parent != null ? parent.getTraceId() : generateTraceId();
        String spanId = generateSpanId();
        LoggingSpan span = new LoggingSpan(operationName, traceId, spanId);
        logger.debug("[{}:{}] Started span: {}", traceId, spanId, operationName);
        return span;
    }

    private String generateTraceId() {
        // Takes the first 16 hex characters of a random UUID once its dashes are removed, giving a
        // 16-character id.
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    private String generateSpanId() {
        // Zero-padded hex of the next counter value, so the third span of a tracer gets
        // "0000000000000003".
        return String.format("%016x", spanCounter.incrementAndGet());
    }

    /**
     * Implementation of {@link McpSpan} for {@link LoggingMcpTracer}.
     * Logs span lifecycle events via SLF4J.
     */
    static class LoggingSpan implements McpSpan {
        private final String operationName;
        private final String traceId;
        private final String spanId;
        private final long startTimeNanos;
        private final Map<String, Object> attributes = new LinkedHashMap<>();
        /**
         * Stays null until setStatus is called, and end then logs the status as null.
         */
        private SpanStatus status;

        LoggingSpan(String operationName, String traceId, String spanId) {
            this.operationName = operationName;
            this.traceId = traceId;
            this.spanId = spanId;
            this.startTimeNanos = System.nanoTime();
        }

        @Override
        public void setAttribute(String key, String value) {
            attributes.put(key, value);
            logger.debug("[{}:{}] Attribute: {}={}", traceId, spanId, key, value);
        }

        @Override
        public void setAttribute(String key, long value) {
            attributes.put(key, value);
            logger.debug("[{}:{}] Attribute: {}={}", traceId, spanId, key, value);
        }

        @Override
        public void setAttribute(String key, double value) {
            attributes.put(key, value);
            logger.debug("[{}:{}] Attribute: {}={}", traceId, spanId, key, value);
        }

        @Override
        public void setStatus(SpanStatus status) {
            this.status = status;
            if (status == SpanStatus.ERROR) {
                logger.warn("[{}:{}] Status: ERROR for {}", traceId, spanId, operationName);
            } else {
                logger.debug("[{}:{}] Status: {} for {}", traceId, spanId, status, operationName);
            }
        }

        @Override
        public void recordException(Throwable t) {
            // The throwable is passed after the four placeholder values, so SLF4J logs its stack
            // trace as well as its message.
            logger.warn("[{}:{}] Exception in {}: {}", traceId, spanId, operationName, t.getMessage(), t);
        }

        @Override
        public void end() {
            long durationNanos = System.nanoTime() - startTimeNanos;
            // Converts nanoseconds to milliseconds; 1,234,567 ns becomes 1.234567, logged as
            // "1.23".
            double durationMs = durationNanos / 1_000_000.0;
            logger.debug("[{}:{}] Ended span: {} (duration: {}ms, status: {}, attributes: {})",
                    traceId, spanId, operationName, String.format("%.2f", durationMs), status, attributes);
        }

        @Override
        public String getTraceId() {
            return traceId;
        }

        @Override
        public String getSpanId() {
            return spanId;
        }

        /** Returns the operation name for this span. Package-private for testing. */
        String getOperationName() {
            return operationName;
        }

        /** Returns accumulated attributes. Package-private for testing. */
        Map<String, Object> getAttributes() {
            // An unmodifiable copy, which does not keep the insertion order of the live map.
            return Map.copyOf(attributes);
        }

        /** Returns the final status. Package-private for testing. */
        SpanStatus getStatus() {
            return status;
        }
    }
}
