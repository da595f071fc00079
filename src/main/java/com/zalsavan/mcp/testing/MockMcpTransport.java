package com.zalsavan.mcp.testing;

import com.zalsavan.mcp.client.McpTransport;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mock transport for testing MCP client code.
 *
 * <p>Routes JSON-RPC messages to a {@link MockMcpServer} instance,
 * enabling local testing without network I/O.</p>
 *
 * <p>Usage:</p>
 * <pre>{@code
 * MockMcpServer mockServer = new MockMcpServer()
 *     .whenToolReturns("calculator", result);
 *
 * MockMcpTransport transport = new MockMcpTransport(mockServer);
 * transport.setOnMessage(response -> System.out.println(response));
 * transport.connect();
 * }</pre>
 */
public class MockMcpTransport implements McpTransport {

    private static final Logger logger = LoggerFactory.getLogger(MockMcpTransport.class);

    private final MockMcpServer server;
    private Consumer<String> messageConsumer;
    private Consumer<Throwable> errorConsumer;
    private final AtomicBoolean connected = new AtomicBoolean(false);

    /**
     * Create mock transport with a MockMcpServer.
     *
     * @param server the mock server
     */
    public MockMcpTransport(MockMcpServer server) {
        this.server = server;
    }

    @Override
    public void connect() throws IOException {
        connected.set(true);
        logger.debug("MockMcpTransport connected to server: {}", server.getServerName());
    }

    @Override
    public void send(String message) throws IOException {
        if (!connected.get()) {
            throw new IOException("MockMcpTransport not connected");
        }

        logger.debug("MockMcpTransport sending: {}", message);

        // Route to mock server
        try {
            String response = server.processMessage(message);

            // Deliver response back to client
            if (response != null && messageConsumer != null) {
                messageConsumer.accept(response);
            }
        } catch (Exception e) {
            logger.error("Error processing message in MockMcpServer", e);
            if (errorConsumer != null) {
                errorConsumer.accept(e);
            }
            throw new IOException("MockMcpServer error: " + e.getMessage(), e);
        }
    }

    @Override
    public void setOnMessage(Consumer<String> messageConsumer) {
        this.messageConsumer = messageConsumer;
    }

    @Override
    public void setOnError(Consumer<Throwable> errorConsumer) {
        this.errorConsumer = errorConsumer;
    }

    @Override
    public void disconnect() throws IOException {
        connected.set(false);
        logger.debug("MockMcpTransport disconnected");
    }

    @Override
    public boolean isConnected() {
        return connected.get();
    }

    /**
     * Get the mock server instance.
     *
     * @return the mock server
     */
    public MockMcpServer getServer() {
        return server;
    }
}
