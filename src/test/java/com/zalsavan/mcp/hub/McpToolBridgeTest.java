/*
 * Covers McpToolBridge and McpTool, which wrap an MCP server so its tools can be called from Java.
 * The first test starts QuickStart over stdio and calls its tools directly. It then converts them
 * to DynamicToolMethods and serves them again from a McpServer fed by in-memory streams. The other
 * tests check how tool annotations map to safety flags, that a McpTool subclass can call tools
 * from its own methods, and that a failed initialize does not leave the wrapper unusable.
 */
package com.zalsavan.mcp.hub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.TextNode;
import com.zalsavan.mcp.JavaProcess;
import com.zalsavan.mcp.examples.QuickStart;
import com.zalsavan.mcp.model.McpToolDefinition;
import com.zalsavan.mcp.server.McpServer;
import com.zalsavan.mcp.server.ZalsaVanToolProvider;
import com.zalsavan.mcp.testing.MockMcpServer;
import com.zalsavan.mcp.testing.MockMcpTransport;
import com.zalsavan.tools.method.DynamicToolMethod;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class McpToolBridgeTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** A wrapper with a method of its own, as users write them. */
    static class Calculator extends McpTool {
        Calculator() {
            // Hands McpTool the command from JavaProcess.command for QuickStart with the stdio
            // argument.
            super(JavaProcess.command(QuickStart.class, "stdio"));
        }

        String add(int a, int b) {
            // callTool returns the tool's text result, so add(4, 6) yields the string 10.
            return callTool("add", Map.of("a", a, "b", b));
        }
    }

    @Test
    void wrapsAStdioServerAndReexposesItsToolsThroughAnotherServer() throws Exception {
        try (McpToolBridge bridge = McpToolBridge.stdio(JavaProcess.command(QuickStart.class, "stdio"))) {
            // QuickStart exposes exactly the tools add and greet, and add with a=2 and b=3 answers
            // the text 5.
            assertEquals(Set.of("add", "greet"), bridge.getToolNames());
            assertEquals("5", bridge.call("add", Map.of("a", 2, "b", 3)));
            assertTrue(bridge.getToolsDescription().contains("add: Adds two whole numbers"));

            List<DynamicToolMethod> tools = bridge.toZalsaVanTools();
            // add must keep its idempotent flag through the conversion; orElseThrow fails the test
            // if the tool is missing.
            assertTrue(tools.stream().filter(t -> t.name().equals("add")).findFirst().orElseThrow().idempotent());
            McpServer server = McpServer.builder().addToolProvider(ZalsaVanToolProvider.fromDynamic(tools)).build();
            // Two newline-delimited JSON-RPC requests go in: initialize first, then a tools/call
            // of greet, whose answer has to come from the wrapped QuickStart tool.
            String input = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\"}\n"
                    + "{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"tools/call\",\"params\":{\"name\":\"greet\","
                    + "\"arguments\":{\"name\":\"Cy\",\"excited\":true}}}\n";
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // start returns once the input is exhausted, so the output then holds both replies.
            server.start(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)), output);

            String reply = output.toString(StandardCharsets.UTF_8).split("\n")[1];
            assertEquals("Hello, Cy!", MAPPER.readTree(reply).at("/result/content/0/text").asText());
        }
    }

    @Test
    void safetyHintsMapToIdempotentAndRequiresConfirmation() {
        McpToolDefinition drop = new McpToolDefinition("drop_table", null, null);
        // idempotentHint is the string false rather than a boolean and must still read as false.
        // destructiveHint true becomes requiresConfirmation.
        drop.setAnnotations(Map.of("destructiveHint", true, "idempotentHint", "false"));

        // The bridge from custom is used only for conversion here, and no tool is called through
        // it.
        DynamicToolMethod method = McpToolBridge.custom(null, "none", "unused").toDynamicToolMethod(drop);

        assertTrue(method.requiresConfirmation());
        assertFalse(method.idempotent());
        // A missing description becomes MCP tool: followed by the name, and a missing schema
        // becomes an object schema.
        assertEquals("MCP tool: drop_table", method.description());
        assertEquals("object", method.parametersSchema().get("type"));
    }

    @Test
    void aSubclassCallsToolsThroughItsOwnMethods() {
        try (Calculator calculator = new Calculator()) {
            assertEquals("10", calculator.add(4, 6));
        }
    }

    @Test
    void aCallAfterAFailedInitializeInitializesAgain() {
        // Set by the first initialize send, so only that send throws and later attempts pass
        // through to the mock.
        AtomicBoolean refused = new AtomicBoolean();
        MockMcpServer server = new MockMcpServer().whenTool("echo", args -> TextNode.valueOf("hi"));
        MockMcpTransport transport = new MockMcpTransport(server) {
            @Override
            public void send(String message) throws IOException {
                if (message.contains("\"initialize\"") && refused.compareAndSet(false, true)) {
                    throw new IOException("initialize refused once");
                }
                super.send(message);
            }
        };
        try (McpTool echo = new McpTool(transport) { }) {
            assertThrows(IOException.class, echo::connect);
            // callTool after the failed connect must initialize again on its own and then reach
            // the echo handler.
            assertEquals("hi", echo.callTool("echo"));
        }
    }
}
