/*
 * Checks the McpClientFactory found through ServiceLoader and the health probe it builds. One
 * probe targets a live HttpMcpServer, one targets a port with nothing listening, and one targets a
 * socket that accepts connections but never answers.
 */
package com.zalsavan.mcp.spi;

import com.zalsavan.mcp.server.HttpMcpServer;
import com.zalsavan.spi.Healthcheckable;
import com.zalsavan.spi.McpClientFactory;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Map;
import java.util.ServiceLoader;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DefaultMcpClientFactoryTest {

    @Test
    void serviceLoaderFindsTheFactoryWhoseProbeTellsHealthyFromUnreachable() throws Exception {
        // This only passes if DefaultMcpClientFactory is the first registered McpClientFactory
        // service on the test classpath.
        McpClientFactory factory = ServiceLoader.load(McpClientFactory.class).findFirst().orElseThrow();
        assertInstanceOf(DefaultMcpClientFactory.class, factory);

        // The port is read after start, when the running server can report it.
        HttpMcpServer server = HttpMcpServer.builder().build();
        server.start();
        try {
            Healthcheckable.HealthStatus up = factory
                    .probeFor("http://127.0.0.1:" + server.getPort() + "/mcp", Map.of())
                    .checkHealth(Duration.ofSeconds(5));
            assertTrue(up.healthy(), String.valueOf(up.reason()));
        } finally {
            // The server is stopped in finally so a failed probe does not leave it running.
            server.stop();
        }

        int closedPort;
        // Binding a socket and closing it straight away yields a port that, in practice, has
        // nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        Healthcheckable.HealthStatus down = factory
                .probeFor("http://127.0.0.1:" + closedPort + "/mcp", null)
                .checkHealth(Duration.ofSeconds(5));
        assertFalse(down.healthy());
        assertNotNull(down.reason());
    }

    @Test
    void aServerThatAcceptsButNeverAnswersIsUnreachableWithinTheTimeout() throws Exception {
        // The socket is bound but accept is never called, so connections wait in the backlog and
        // get no reply.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            Healthcheckable probe = new DefaultMcpClientFactory()
                    .probeFor("http://127.0.0.1:" + silent.getLocalPort() + "/mcp", Map.of());
            // The test gives up after 5 seconds, so the 500 ms timeout must actually end the probe
            // and not just be recorded.
            Healthcheckable.HealthStatus status = assertTimeoutPreemptively(Duration.ofSeconds(5),
                    () -> probe.checkHealth(Duration.ofMillis(500)));
            assertFalse(status.healthy());
        }
    }
}
