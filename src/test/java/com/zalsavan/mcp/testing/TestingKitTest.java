/*
 * Checks the testing kit: MockMcpServer behind MockMcpTransport, the JUnit extension that hands
 * over a ready client, McpInspectorClient's record of traffic, and McpSchemaValidator's fault
 * lists. The mock and inspector tests wire the client and transport by hand, while one test relies
 * on the registered extension.
 */
package com.zalsavan.mcp.testing;

import com.fasterxml.jackson.databind.node.IntNode;
import com.zalsavan.mcp.client.McpClient;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TestingKitTest {

    /**
     * An instance field with RegisterExtension is created again for each test, so any tool stubbed
     * on the kit's server does not leak into other tests.
     */
    @RegisterExtension
    final McpServerTestKit kit = new McpServerTestKit();

    @Test
    void mockServerComputesToolResultsAndThrowsConfiguredErrors() throws Exception {
        // The arguments arrive as Integer for small JSON numbers, which these casts rely on.
        MockMcpServer server = new MockMcpServer()
                .whenTool("multiply", args -> IntNode.valueOf((Integer) args.get("a") * (Integer) args.get("b")))
                .whenToolThrows("explode", -32042, "kaboom");
        McpClient client = new McpClient(new MockMcpTransport(server));
        client.connect();
        client.initialize();

        // 6 × 7 gives IntNode 42, which the client sees as the text "42".
        assertEquals("42", client.executeTool("multiply", Map.of("a", 6, "b", 7)).get(0).get("text").textValue());
        McpClient.McpException error = assertThrows(McpClient.McpException.class,
                () -> client.executeTool("explode", Map.of()));
        // The configured code and message come back unchanged on the client exception.
        assertEquals(-32042, error.getCode());
        assertEquals("kaboom", error.getMessage());
    }

    @Test
    void registeredTestKitHandsOverAConnectedClient() throws Exception {
        // The extension has already connected and initialized the client before the test body
        // runs.
        assertTrue(kit.getClient().isInitialized());
        kit.getServer().whenTool("echo", args -> IntNode.valueOf((Integer) args.get("n")));

        kit.assertToolExists("echo");
        kit.assertToolReturns("echo", Map.of("n", 8), result -> result.get(0).get("text").asInt() == 8);
        // A tool that does not exist makes the kit fail with an AssertionError, as a JUnit
        // assertion would.
        assertThrows(AssertionError.class, () -> kit.assertToolExists("missing"));
    }

    @Test
    void inspectorRecordsOutgoingAndIncomingMessages() throws Exception {
        // The inspector wraps the mock transport and serves as the client's transport, so it sees
        // every message in both directions.
        McpInspectorClient inspector = new McpInspectorClient(new MockMcpTransport(new MockMcpServer()));
        McpClient client = new McpClient(inspector);
        client.connect();
        client.initialize();
        client.listTools();

        List<McpInspectorClient.MessageRecord> initialize = inspector.getMessagesByMethod("initialize");
        // Only the request is filed under initialize; its reply has no method of its own.
        assertEquals(List.of("outgoing"), initialize.stream().map(McpInspectorClient.MessageRecord::direction).toList());
        // The order is initialize out, its reply in, the initialized notification out, tools/list
        // out, and its reply in.
        assertEquals(List.of("outgoing", "incoming", "outgoing", "outgoing", "incoming"),
                inspector.getMessages().stream().map(McpInspectorClient.MessageRecord::direction).toList());
        // Both replies carry no method, so they are counted under "unknown", giving 2.
        assertEquals(Map.of("initialize", 1L, "notifications/initialized", 1L, "tools/list", 1L, "unknown", 2L),
                inspector.getMethodCounts());
        // Record 1 is the reply to initialize, and it carries a latency.
        assertTrue(inspector.getMessages().get(1).latency() != null);
    }

    @Test
    void schemaValidatorAcceptsValidMessagesAndReportsEachFault() {
        assertTrue(McpSchemaValidator.validateRequest("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"ping\"}").isEmpty());
        assertTrue(McpSchemaValidator.validateResponse("{\"jsonrpc\":\"2.0\",\"id\":1,\"result\":{}}").isEmpty());
        assertTrue(McpSchemaValidator.isValid("{\"jsonrpc\":\"2.0\",\"id\":1,\"error\":{\"code\":-1,\"message\":\"x\"}}"));

        // Four faults are expected: version 1.0, an object id, no method, and a numeric params.
        assertEquals(4, McpSchemaValidator.validateRequest("{\"jsonrpc\":\"1.0\",\"id\":{},\"params\":5}").size());
        // Four faults are expected: no id, both result and error present, a string code, and no
        // error message.
        assertEquals(4, McpSchemaValidator.validateResponse(
                "{\"jsonrpc\":\"2.0\",\"result\":{},\"error\":{\"code\":\"x\"}}").size());
        // Unparseable input gives a list whose first entry starts with "Invalid JSON" instead of
        // throwing.
        assertTrue(McpSchemaValidator.validateRequest("{not json").getFirst().startsWith("Invalid JSON"));
    }
}
