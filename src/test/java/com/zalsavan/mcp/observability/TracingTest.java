/*
 * Tests the tracing layer with an in-memory tracer. RecordingTracer keeps every RecordedSpan it
 * hands out, so after a run the test can look spans up by name and check their status, attributes,
 * recorded exception and whether end was called. The three tests cover TracingMcpClient with
 * McpMetricsCollector over a MockMcpServer, McpTracingInterceptor wrapped around a transport, and
 * the line that McpTracer.logging() writes to standard error.
 */
package com.zalsavan.mcp.observability;

import com.fasterxml.jackson.databind.node.IntNode;
import com.zalsavan.mcp.client.McpClient;
import com.zalsavan.mcp.testing.MockMcpServer;
import com.zalsavan.mcp.testing.MockMcpTransport;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TracingTest {

    /** A tracer that keeps every span it starts. */
    static class RecordingTracer implements McpTracer {
        /**
         * CopyOnWriteArrayList lets spans be added from other threads while a stream over the list
         * is being read.
         */
        final List<RecordedSpan> spans = new CopyOnWriteArrayList<>();

        @Override
        public McpSpan startSpan(String operationName) {
            RecordedSpan span = new RecordedSpan(operationName);
            spans.add(span);
            return span;
        }

        @Override
        public McpSpan startSpan(String operationName, McpSpan parent) {
            // The parent is ignored, so spans are recorded flat and the tests find them by name
            // rather than by nesting.
            return startSpan(operationName);
        }

        List<RecordedSpan> named(String name) {
            // Keeps start order, so index 0 is the first span started with that name.
            return spans.stream().filter(span -> span.name.equals(name)).toList();
        }
    }

    static class RecordedSpan implements McpSpan {
        final String name;
        /**
         * The concurrent map and volatile fields let a span be written on one thread and read by
         * the test on another.
         */
        final Map<String, Object> attributes = new java.util.concurrent.ConcurrentHashMap<>();
        volatile SpanStatus status;
        volatile Throwable exception;
        volatile boolean ended;

        RecordedSpan(String name) {
            this.name = name;
        }

        @Override public void setAttribute(String key, String value) { attributes.put(key, value); }
        @Override public void setAttribute(String key, long value) { attributes.put(key, value); }
        @Override public void setAttribute(String key, double value) { attributes.put(key, value); }
        @Override public void setStatus(SpanStatus status) { this.status = status; }
        @Override public void recordException(Throwable t) { this.exception = t; }
        @Override public void end() { ended = true; }
        /**
         * Fixed ids; none of these tests reads them.
         */
        @Override public String getTraceId() { return "trace"; }
        @Override public String getSpanId() { return name; }
    }

    @Test
    void tracingClientRecordsSpansInvocationsErrorsAndSessions() throws Exception {
        // The add handler casts its arguments to Integer, so callers pass ints. The fail tool
        // answers with JSON-RPC error -32000 and the message boom.
        MockMcpServer server = new MockMcpServer()
                .whenTool("add", args -> IntNode.valueOf((Integer) args.get("a") + (Integer) args.get("b")))
                .whenToolThrows("fail", -32000, "boom");
        RecordingTracer tracer = new RecordingTracer();
        McpMetricsCollector metrics = new McpMetricsCollector();
        TracingMcpClient client = new TracingMcpClient(new McpClient(new MockMcpTransport(server)), tracer, metrics);

        client.connect();
        // connect alone already counts as an active session, before initialize.
        assertEquals(1, metrics.getActiveSessions());
        client.initialize();
        // The result is a content list whose first item holds 1 + 2 = 3 under text.
        assertEquals(3, client.executeTool("add", Map.of("a", 1, "b", 2)).get(0).get("text").asInt());
        assertThrows(McpClient.McpException.class, () -> client.executeTool("fail", Map.of()));
        client.disconnect();

        assertEquals(0, metrics.getActiveSessions());
        assertEquals(Map.of("add", 1L, "fail", 1L), metrics.getToolInvocationCounts());
        // Error keys join the exception's simple class name and the tool name with a colon.
        assertEquals(Map.of("McpException:fail", 1L), metrics.getErrorCounts());
        // Spans come back in call order: index 0 is add and index 1 is fail.
        List<RecordedSpan> calls = tracer.named("mcp.executeTool");
        assertEquals(McpSpan.SpanStatus.OK, calls.get(0).status);
        assertEquals(McpSpan.SpanStatus.ERROR, calls.get(1).status);
        assertEquals("fail", calls.get(1).attributes.get("mcp.tool.name"));
        // Every span, including the failed call's, must have been ended.
        assertTrue(tracer.spans.stream().allMatch(span -> span.ended));
    }

    @Test
    void interceptorOpensSendAndReceiveSpansAndMarksAFailedSendError() throws Exception {
        RecordingTracer tracer = new RecordingTracer();
        McpTracingInterceptor transport = new McpTracingInterceptor(new MockMcpTransport(new MockMcpServer()), tracer);
        McpClient client = new McpClient(transport);
        client.connect();
        client.initialize();
        client.disconnect();

        // The first send span belongs to the initialize request, and its JSON-RPC method is copied
        // into the mcp.method attribute.
        assertEquals("initialize", tracer.named("mcp.transport.send").getFirst().attributes.get("mcp.method"));
        assertEquals(McpSpan.SpanStatus.OK, tracer.named("mcp.transport.receive").getFirst().status);

        // Sending after disconnect must throw IOException, and the interceptor must still record
        // that send.
        assertThrows(IOException.class, () -> transport.send("{\"jsonrpc\":\"2.0\",\"method\":\"ping\",\"id\":9}"));
        // getLast picks the span for this failed send, since it was started last.
        RecordedSpan failed = tracer.named("mcp.transport.send").getLast();
        assertEquals(McpSpan.SpanStatus.ERROR, failed.status);
        assertInstanceOf(IOException.class, failed.exception);
    }

    @Test
    void loggingSpanEndLineCarriesDurationStatusAndAttributes() {
        // System.err is swapped for a capture stream and restored in finally, so a failing span
        // call cannot leave it replaced.
        PrintStream original = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush is on, so each println reaches the buffer before the buffer is read.
        System.setErr(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            McpSpan span = McpTracer.logging().startSpan("mcp.test");
            span.setAttribute("mcp.tool.name", "add");
            span.setStatus(McpSpan.SpanStatus.OK);
            span.end();
        } finally {
            System.setErr(original);
        }

        String endLine = captured.toString(StandardCharsets.UTF_8).lines()
                .filter(line -> line.contains("Ended span")).findFirst().orElseThrow();
        // The regex wants a duration with two decimals and accepts a dot or a comma as the
        // separator, so it still matches under locales that write decimals with a comma.
        // Attributes print as a map, here {mcp.tool.name=add}.
        assertTrue(endLine.matches(".*duration: \\d+[.,]\\d{2}ms, status: OK, attributes: \\{mcp.tool.name=add}\\)"),
                endLine);
    }
}
