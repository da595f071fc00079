/*
 * Tests McpRequestManager through a RecordingTransport whose responder builds replies on the
 * sending thread: a JSON-RPC error, no reply at all, a pending request failed from outside, and an
 * initialize result with extra server fields. replyTo copies each request's id into its reply, so
 * the manager can match the reply to the request that is waiting.
 */
package com.zalsavan.mcp.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class McpRequestManagerTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Test
    void jsonRpcErrorBecomesMcpExceptionWithItsCode() throws Exception {
        // The responder answers every request with a JSON-RPC error carrying the same id, so the
        // reply arrives before send returns.
        RecordingTransport transport = new RecordingTransport(request -> replyTo(request,
                "\"error\":{\"code\":-32602,\"message\":\"Unknown tool: x\"}"));
        // managerOver routes each delivered message into handleResponse; without that wiring the
        // error reply would never reach the waiting request.
        McpRequestManager manager = managerOver(transport, Duration.ofSeconds(5));

        McpClient.McpException error = assertThrows(McpClient.McpException.class,
                () -> manager.sendRequest("tools/call", null));

        assertEquals(-32602, error.getCode());
        assertEquals("Unknown tool: x", error.getMessage());
        // The request is sent with null params, and the serialized message must then contain no
        // params key at all.
        assertFalse(transport.sent.getFirst().contains("params"), "null params are left out");
    }

    @Test
    void noReplyWithinTheTimeoutBecomesMcpException() {
        // With a null responder and no onMessage wiring nothing ever answers, so the 200 ms
        // timeout must elapse.
        RecordingTransport transport = new RecordingTransport(request -> null);
        McpRequestManager manager = new McpRequestManager(transport, Duration.ofMillis(200), MAPPER);

        McpClient.McpException error = assertThrows(McpClient.McpException.class,
                () -> manager.sendRequest("ping", null));

        assertTrue(error.getMessage().contains("timed out"));
    }

    @Test
    void failAllPendingFailsAWaitingRequestWithThatError() throws Exception {
        RecordingTransport transport = new RecordingTransport(request -> null);
        McpRequestManager manager = new McpRequestManager(transport, Duration.ofSeconds(10), MAPPER);
        IOException crash = new IOException("server process exited");

        // sendRequest blocks, so it runs on another thread and hands back the IOException as a
        // value for the assertion below.
        CompletableFuture<Throwable> outcome = CompletableFuture.supplyAsync(() -> {
            try {
                manager.sendRequest("ping", null);
                return null;
            } catch (IOException e) {
                return e;
            }
        });
        // Waits until the request has reached the transport, so it is already waiting when
        // failAllPending runs rather than starting afterwards and waiting for the 10-second
        // timeout.
        while (transport.sent.isEmpty()) {
            Thread.sleep(10);
        }
        manager.failAllPending(crash);

        // assertSame requires the very exception passed to failAllPending, not a wrapper around
        // it.
        assertSame(crash, outcome.get());
    }

    @Test
    void initializeReadsServerInfoThatCarriesMoreFields() throws Exception {
        // Only the initialize request is answered; the serverInfo carries an extra title field
        // beside name and version.
        RecordingTransport transport = new RecordingTransport(request -> request.contains("\"initialize\"")
                ? replyTo(request, "\"result\":{\"protocolVersion\":\"2025-06-18\",\"capabilities\":{},"
                        + "\"serverInfo\":{\"name\":\"titled\",\"title\":\"Titled\",\"version\":\"2\"}}")
                : null);
        McpClient client = new McpClient(transport);
        client.connect();

        client.initialize();

        // Reading the name shows that the extra title field did not stop the server info from
        // being parsed.
        assertEquals("titled", client.getServerInfo().getName());
    }

    private static McpRequestManager managerOver(RecordingTransport transport, Duration timeout) {
        McpRequestManager manager = new McpRequestManager(transport, timeout, MAPPER);
        transport.setOnMessage(message -> {
            try {
                manager.handleResponse(MAPPER.readTree(message));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        return manager;
    }

    /**
     * The id node is copied as JSON text, so a string id keeps its quotes and a numeric id stays a
     * number.
     */
    private static String replyTo(String request, String body) {
        try {
            return "{\"jsonrpc\":\"2.0\",\"id\":" + MAPPER.readTree(request).get("id") + "," + body + "}";
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
