/*
 * Hands out one shared span that ignores every call, so code can keep its tracing calls while
 * nothing is recorded or logged.
 */
package com.zalsavan.mcp.observability;

/**
 * Default no-op tracer. All span operations are trivial and produce no output.
 */
public final class NoopMcpTracer implements McpTracer {

    /**
     * Shared instance returned by McpTracer.noop; the package-private constructor keeps other
     * packages from creating more.
     */
    static final NoopMcpTracer INSTANCE = new NoopMcpTracer();

    NoopMcpTracer() {
    }

    @Override
    public McpSpan startSpan(String operationName) {
        // The name and parent are ignored, and every caller gets the same span object.
        return NoopSpan.INSTANCE;
    }

    @Override
    public McpSpan startSpan(String operationName, McpSpan parent) {
        return NoopSpan.INSTANCE;
    }

    private static final class NoopSpan implements McpSpan {

        static final NoopSpan INSTANCE = new NoopSpan();

        /**
         * Both ids of the no-op span are this same 16-character string, so no-op spans cannot be
         * told apart by id.
         */
        private static final String NOOP_ID = "0000000000000000";

        @Override public void setAttribute(String key, String value) {}
        @Override public void setAttribute(String key, long value) {}
        @Override public void setAttribute(String key, double value) {}
        @Override public void setStatus(SpanStatus status) {}
        @Override public void recordException(Throwable t) {}
        @Override public void end() {}
        @Override public String getTraceId() { return NOOP_ID; }
        @Override public String getSpanId() { return NOOP_ID; }

        private NoopSpan() {}
    }
}
