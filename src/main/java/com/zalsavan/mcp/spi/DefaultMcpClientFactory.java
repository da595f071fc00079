/*
 * Builds health probes that check an MCP server by detecting a transport for its URL, connecting a
 * client and sending initialize, then always disconnecting. Headers are read from the config once,
 * when the probe is built, and reused by every check. Each check runs the round trip on a new
 * virtual thread and waits at most the given timeout. A connect or initialize failure, a timeout
 * or an interrupt all become an unreachable status built from safeMessage, and every status
 * carries the elapsed time.
 */
package com.zalsavan.mcp.spi;

import com.zalsavan.mcp.client.McpClient;
import com.zalsavan.mcp.client.McpTransport;
import com.zalsavan.mcp.client.TransportDetector;
import com.zalsavan.spi.Healthcheckable;
import com.zalsavan.spi.McpClientFactory;

import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default {@link McpClientFactory} implementation that builds a probe backed by the
 * low-level {@code com.zalsavan.mcp.client} stack.
 *
 * <p>On a successful round-trip (transport connect + {@code initialize}) the probe
 * returns {@link Healthcheckable.HealthStatus#healthy(Duration)}. On an
 * {@link IOException}, a runtime failure or when the timeout passes first it returns
 * {@link Healthcheckable.HealthStatus#unreachable(String, Duration)} carrying the
 * exception's simple name and message.
 */
public final class DefaultMcpClientFactory implements McpClientFactory {

    private static final Logger logger = LoggerFactory.getLogger(DefaultMcpClientFactory.class);

    @Override
    public Healthcheckable probeFor(String serverUrl, Map<String, Object> config) {
        Map<String, String> headers = extractHeaders(config);
        return timeout -> {
            long startNs = System.nanoTime();
            try {
                // The executor starts a fresh virtual thread for each check. probe catches its own
                // IO and runtime failures, so those come back as a returned unreachable status
                // rather than as an ExecutionException.
                return CompletableFuture
                        .supplyAsync(() -> probe(serverUrl, headers, timeout), Thread.ofVirtual()::start)
                        .get(timeout.toNanos(), TimeUnit.NANOSECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag cleared by the wait so the calling thread still sees
                // it.
                Thread.currentThread().interrupt();
                return Healthcheckable.HealthStatus.unreachable(safeMessage(e), elapsed(startNs));
            } catch (ExecutionException | TimeoutException e) {
                return Healthcheckable.HealthStatus.unreachable(safeMessage(e), elapsed(startNs));
            }
        };
    }

    private static Healthcheckable.HealthStatus probe(String serverUrl, Map<String, String> headers, Duration timeout) {
        long startNs = System.nanoTime();
        // Declared outside try so finally can reach the client; if detection or construction
        // throws, client stays null and quietDisconnect returns at once.
        McpTransport transport = null;
        McpClient client = null;
        try {
            transport = TransportDetector.detect(serverUrl, headers);
            client = new McpClient(transport);
            client.connect();
            client.initialize();
            return Healthcheckable.HealthStatus.healthy(elapsed(startNs));
        } catch (IOException | RuntimeException e) {
            return Healthcheckable.HealthStatus.unreachable(safeMessage(e), elapsed(startNs));
        } finally {
            quietDisconnect(client);
        }
    }

    private static Map<String, String> extractHeaders(Map<String, Object> config) {
        if (config == null || config.isEmpty()) {
            return Collections.emptyMap();
        }
        Object raw = config.get("headers");
        if (raw instanceof Map<?, ?> map) {
            Map<String, String> headers = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : map.entrySet()) {
                // Keeps only entries whose key and value are both strings: {"headers": {"A": "b",
                // "n": 3}} yields just A=b, and a headers value that is not a map yields no
                // headers.
                if (e.getKey() instanceof String k && e.getValue() instanceof String v) {
                    headers.put(k, v);
                }
            }
            return headers;
        }
        return Collections.emptyMap();
    }

    private static void quietDisconnect(McpClient client) {
        if (client == null) {
            return;
        }
        try {
            client.disconnect();
        } catch (IOException | RuntimeException ignored) {
            // Disconnect errors are logged and swallowed so they never replace the status already
            // chosen by probe.
            logger.debug("MCP probe disconnect threw {}; ignoring", ignored.getClass().getSimpleName());
        }
    }

    private static Duration elapsed(long startNs) {
        return Duration.ofNanos(System.nanoTime() - startNs);
    }

    /**
     * An IOException with message refused becomes "IOException: refused", and one with a null
     * message becomes "IOException: (no message)".
     */
    private static String safeMessage(Throwable t) {
        String m = t.getMessage();
        return t.getClass().getSimpleName() + ": " + (m != null ? m : "(no message)");
    }
}
