/*
 * Checks that TransportDetector.detect picks a working transport from a URL alone. Against a live
 * HttpMcpServer on /mcp, the returned transport must carry a full connect and initialize
 * handshake. Against an SsePeer's event-stream URL, it must be an SSETransport.
 */
package com.zalsavan.mcp.client;

import com.zalsavan.mcp.examples.QuickStart;
import com.zalsavan.mcp.server.HttpMcpServer;
import com.zalsavan.mcp.server.ZalsaVanToolProvider;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

class TransportDetectorTest {

    @Test
    void aStreamableHttpServerGetsATransportThatInitializes() throws Exception {
        HttpMcpServer server = HttpMcpServer.builder()
                .serverName("detected")
                .addToolProvider(ZalsaVanToolProvider.fromPojos(new QuickStart.ExampleTools()))
                .build();
        // The server is started before detect is called, so the URL built from getPort points at a
        // listening endpoint.
        server.start();
        try {
            McpTransport transport = TransportDetector.detect("http://127.0.0.1:" + server.getPort() + "/mcp");
            McpClient client = new McpClient(transport);
            client.connect();
            client.initialize();
            // The server name set on the builder comes back through initialize, which shows the
            // detected transport reached this server.
            assertEquals("detected", client.getServerInfo().getName());
            client.disconnect();
        } finally {
            server.stop();
        }
    }

    @Test
    void anEventStreamUrlGetsAnSseTransport() throws Exception {
        // try-with-resources closes the SsePeer even when the assertion fails.
        try (SsePeer peer = new SsePeer(SSETransportTest.exampleHandler())) {
            assertInstanceOf(SSETransport.class, TransportDetector.detect(peer.url()));
        }
    }
}
