package com.zalsavan.mcp.testing;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalsavan.mcp.client.McpClient;
import com.zalsavan.mcp.model.McpToolDefinition;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * JUnit 5 extension that sets up a mock MCP server and client for testing.
 * A fresh server, transport and connected client are created before each test
 * and the client is disconnected after each test.
 *
 * <pre>{@code
 * @ExtendWith(McpServerTestKit.class)
 * class MyMcpTest {
 *     // Lifecycle is managed automatically
 * }
 * }</pre>
 */
public class McpServerTestKit implements BeforeEachCallback, AfterEachCallback {

    private MockMcpServer server;
    private MockMcpTransport transport;
    private McpClient client;

    @Override
    public void beforeEach(ExtensionContext context) throws Exception {
        server = new MockMcpServer("test-server", "1.0.0");
        transport = new MockMcpTransport(server);
        client = new McpClient(transport);
        client.connect();
        client.initialize();
    }

    @Override
    public void afterEach(ExtensionContext context) throws Exception {
        if (client != null && client.isConnected()) {
            client.disconnect();
        }
    }

    /**
     * Returns the mock MCP server.
     *
     * @return the server
     */
    public MockMcpServer getServer() {
        return server;
    }

    /**
     * Returns the mock transport.
     *
     * @return the transport
     */
    public MockMcpTransport getTransport() {
        return transport;
    }

    /**
     * Returns the connected MCP client.
     *
     * @return the client
     */
    public McpClient getClient() {
        return client;
    }

    /**
     * Asserts that a tool with the given name exists in the server's tool list.
     *
     * @param toolName the expected tool name
     * @throws IOException         on transport failure
     * @throws McpClient.McpException on MCP error
     * @throws AssertionError      if the tool is not found
     */
    public void assertToolExists(String toolName) throws IOException, McpClient.McpException {
        List<McpToolDefinition> tools = client.listTools();
        boolean found = tools.stream().anyMatch(t -> toolName.equals(t.getName()));
        if (!found) {
            throw new AssertionError("Expected tool '" + toolName + "' to exist, but available tools are: "
                    + tools.stream().map(McpToolDefinition::getName).toList());
        }
    }

    /**
     * Asserts that executing a tool returns a result matching the given predicate.
     *
     * @param toolName the tool name to execute
     * @param args     arguments to pass
     * @param check    predicate that the result must satisfy
     * @throws IOException            on transport failure
     * @throws McpClient.McpException on MCP error
     * @throws AssertionError         if the result does not match
     */
    public void assertToolReturns(String toolName, Map<String, Object> args, Predicate<JsonNode> check)
            throws IOException, McpClient.McpException {
        JsonNode result = client.executeTool(toolName, args);
        if (!check.test(result)) {
            throw new AssertionError("Tool '" + toolName + "' result did not match predicate. Result: " + result);
        }
    }
}
