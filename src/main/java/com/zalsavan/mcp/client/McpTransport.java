package com.zalsavan.mcp.client;

import java.io.IOException;
import java.util.function.Consumer;

/**
 * Transport layer carrying JSON-RPC messages between an {@link McpClient} and an MCP server.
 *
 * <p>Implementations deliver every incoming message, as one JSON string, to the consumer set
 * with {@link #setOnMessage(Consumer)} and report failures to the one set with
 * {@link #setOnError(Consumer)}.</p>
 */
public interface McpTransport {

    /** Opens the connection to the server. */
    void connect() throws IOException;

    /** Sends one JSON-RPC message to the server. */
    void send(String message) throws IOException;

    /** Closes the connection to the server. */
    void disconnect() throws IOException;

    /** Sets the consumer of incoming JSON-RPC messages. */
    void setOnMessage(Consumer<String> messageConsumer);

    /** Sets the consumer of transport errors. */
    void setOnError(Consumer<Throwable> errorConsumer);

    /** Returns true while the transport is connected. */
    boolean isConnected();
}
