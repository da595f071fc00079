/*
 * Tests SSETransport against SsePeer, a loopback HTTP server whose /sse stream announces the
 * /messages endpoint and whose POST replies come back as stream events produced by a
 * McpRequestHandler holding the QuickStart example tools. The cases cover custom headers and the
 * API key on the stream request, an endpoint event that arrives late, an endpoint on another
 * origin, and giving up after the allowed reconnects. awaitEndpoint polls because the endpoint
 * event is read on another thread after connect returns.
 */
package com.zalsavan.mcp.client;

import com.zalsavan.mcp.examples.QuickStart;
import com.zalsavan.mcp.server.McpRequestHandler;
import com.zalsavan.mcp.server.ZalsaVanToolProvider;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SSETransportTest {

    /**
     * The handler's name "sse-peer" lets the tests tell that an answer came through this peer.
     */
    static McpRequestHandler exampleHandler() {
        McpRequestHandler handler = new McpRequestHandler("sse-peer", "1.0.0");
        handler.addToolProvider(ZalsaVanToolProvider.fromPojos(new QuickStart.ExampleTools()));
        return handler;
    }

    @Test
    void clientPostsToTheAdvertisedEndpointAndReadsRepliesFromTheStream() throws Exception {
        try (SsePeer peer = new SsePeer(exampleHandler())) {
            // The custom header and the API key are expected on the GET /sse request as X-Team:
            // blue and Authorization: Bearer k1.
            SSETransport transport = SSETransport.builder().sseEndpoint(peer.url())
                    .headers(Map.of("X-Team", "blue")).apiKey("k1").build();
            McpClient client = new McpClient(transport);
            client.connect();
            try {
                awaitEndpoint(transport);
                assertEquals("blue", peer.requestHeaders.getFirst("X-Team"));
                assertEquals("Bearer k1", peer.requestHeaders.getFirst("Authorization"));
                assertEquals(peer.url().replace("/sse", "/messages"), transport.getMessageEndpoint());

                client.initialize();
                assertEquals("sse-peer", client.getServerInfo().getName());
                // The POST is answered with 202, and the result, 4 + 5 giving "9", arrives as a
                // message event on the stream.
                assertEquals("9", client.executeTool("add", Map.of("a", 4, "b", 5)).get(0).get("text").asText());
            } finally {
                client.disconnect();
            }
        }
    }

    @Test
    void connectWaitsForAnEndpointEventThatComesLate() throws Exception {
        try (SsePeer peer = new SsePeer(exampleHandler())) {
            // The peer keeps the stream open for 400 ms before naming the endpoint, and initialize
            // is still expected to succeed.
            peer.endpointDelayMillis = 400;
            McpClient client = new McpClient(SSETransport.builder().sseEndpoint(peer.url()).build());
            client.connect();
            try {
                client.initialize();
                assertEquals("sse-peer", client.getServerInfo().getName());
            } finally {
                client.disconnect();
            }
        }
    }

    @Test
    void anEndpointOnAnotherOriginIsRefused() throws Exception {
        // After the same-origin /messages event the peer sends a second endpoint event naming
        // another origin.
        try (SsePeer peer = new SsePeer(exampleHandler(), "http://other-origin.invalid/messages")) {
            SSETransport transport = SSETransport.builder().sseEndpoint(peer.url()).build();
            List<Throwable> errors = new CopyOnWriteArrayList<>();
            transport.setOnError(errors::add);
            transport.connect();
            try {
                // Polls up to 200 times at 25 ms, about five seconds, until an error is reported.
                for (int i = 0; i < 200 && errors.isEmpty(); i++) {
                    Thread.sleep(25);
                }
                // The foreign endpoint must be refused with a SecurityException, and the endpoint
                // from the first event stays in place.
                assertInstanceOf(SecurityException.class, errors.getFirst());
                assertEquals(peer.url().replace("/sse", "/messages"), transport.getMessageEndpoint());
            } finally {
                transport.disconnect();
            }
        }
    }

    @Test
    void theTransportIsNoLongerConnectedOnceReconnectsAreUsedUp() throws Exception {
        // Not opened in try-with-resources because the test closes the peer itself while the
        // transport is still connected.
        SsePeer peer = new SsePeer(exampleHandler());
        // One retry with a 10 ms delay lets the transport run out of reconnects quickly once the
        // peer is gone.
        SSETransport transport = SSETransport.builder().sseEndpoint(peer.url())
                .maxRetries(1).initialRetryDelay(Duration.ofMillis(10)).build();
        CountDownLatch gaveUp = new CountDownLatch(1);
        transport.setOnError(error -> gaveUp.countDown());
        transport.connect();
        try {
            peer.close();
            // The onError callback is expected once reconnecting has failed, after which the
            // transport must report itself disconnected.
            assertTrue(gaveUp.await(10, TimeUnit.SECONDS));
            assertFalse(transport.isConnected());
        } finally {
            transport.disconnect();
        }
    }

    /**
     * Polls up to 200 times at 25 ms and returns quietly if no endpoint arrived, leaving the
     * caller's assertions to fail.
     */
    static void awaitEndpoint(SSETransport transport) throws InterruptedException {
        for (int i = 0; i < 200 && transport.getMessageEndpoint() == null; i++) {
            Thread.sleep(25);
        }
    }
}
