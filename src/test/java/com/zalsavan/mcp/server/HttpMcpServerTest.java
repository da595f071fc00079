/*
 * Runs a real HttpMcpServer on a local port for each test and talks to its /mcp endpoint, either
 * through McpClient with StreamableHttpTransport or with raw java.net.http requests. It checks
 * session handling via the Mcp-Session-Id header, tool calls and errors, resource reads and
 * subscriptions, and delivery of server notifications over the GET event stream. WatchedResource
 * keeps the listener passed to subscribe, so a test can fire a resource change by hand. The
 * helpers at the end build requests and read the next data line from a stream.
 */
package com.zalsavan.mcp.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalsavan.mcp.client.McpClient;
import com.zalsavan.mcp.client.StreamableHttpTransport;
import com.zalsavan.mcp.examples.QuickStart;
import com.zalsavan.mcp.model.Resource;
import com.zalsavan.mcp.model.ResourceContent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HttpMcpServerTest {

    /** A resource whose changes the test triggers. */
    static class WatchedResource implements ResourceProvider {
        /**
         * Written when subscribe is called and read by the test thread, hence volatile.
         */
        volatile ResourceChangeListener listener;

        @Override
        public List<Resource> listResources() {
            return List.of(new Resource("watch://value", "value", null, "text/plain"));
        }

        @Override
        public List<ResourceContent> readResource(String uri) {
            return List.of(new ResourceContent(uri, "text/plain", "current"));
        }

        @Override
        public boolean supportsSubscription() {
            return true;
        }

        @Override
        public void subscribe(String uri, ResourceChangeListener listener) {
            // The test later calls this stored listener to fire a change, so subscribeResource
            // must have led here first.
            this.listener = listener;
        }
    }

    private final WatchedResource watched = new WatchedResource();
    private HttpMcpServer server;
    private String url;

    @BeforeEach
    void startServer() throws Exception {
        server = HttpMcpServer.builder()
                .serverName("http-test")
                .addToolProvider(ZalsaVanToolProvider.fromPojos(new QuickStart.ExampleTools()))
                .addResourceProvider(watched)
                .addPromptProvider(new QuickStart.ExamplePrompts())
                .build();
        server.start();
        url = "http://127.0.0.1:" + server.getPort() + "/mcp";
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    @Test
    void clientKeepsItsSessionAndReceivesNotificationsOverTheStream() throws Exception {
        StreamableHttpTransport transport = StreamableHttpTransport.builder().endpoint(url).build();
        McpClient client = new McpClient(transport);
        // Futures hand the callback values to the test thread, where get waits for them with a
        // timeout.
        CompletableFuture<String> toolsChanged = new CompletableFuture<>();
        CompletableFuture<JsonNode> resourceUpdated = new CompletableFuture<>();
        client.setOnToolsListChanged(toolsChanged::complete);
        // Only resources/updated notifications complete this future; other notifications are
        // ignored here.
        client.setOnNotification(notification -> {
            if ("notifications/resources/updated".equals(notification.get("method").asText())) {
                resourceUpdated.complete(notification);
            }
        });
        client.connect();
        try {
            client.initialize();
            assertNotNull(transport.getSessionId());
            // Two tools come from QuickStart.ExampleTools, and 5 + 7 gives the text 12.
            assertEquals(2, client.listTools().size());
            assertEquals("12", client.executeTool("add", Map.of("a", 5, "b", 7)).get(0).get("text").asText());
            McpClient.McpException unknown = assertThrows(McpClient.McpException.class,
                    () -> client.executeTool("subtract", Map.of()));
            // An unknown tool answers JSON-RPC -32602 with the message Unknown tool: followed by
            // the name.
            assertEquals(-32602, unknown.getCode());
            assertEquals("Unknown tool: subtract", unknown.getMessage());
            assertEquals("current", client.readResource("watch://value").getFirst().getText());
            client.subscribeResource("watch://value");

            // The stream is opened after subscribing and before any change is fired, because a
            // stream receives only notifications sent after it opened.
            transport.openNotificationStream();
            server.broadcastNotification("notifications/tools/list_changed", null);
            // The server must turn this change into a resources/updated notification carrying the
            // subscribed URI.
            watched.listener.onResourceChanged("watch://value");

            // The 10-second bound makes a lost notification fail the test instead of blocking it.
            assertEquals("notifications/tools/list_changed", toolsChanged.get(10, TimeUnit.SECONDS));
            assertEquals("watch://value", resourceUpdated.get(10, TimeUnit.SECONDS).at("/params/uri").asText());
        } finally {
            client.disconnect();
        }
    }

    @Test
    void sessionsAreRequiredAndEndWithDelete() throws Exception {
        HttpClient http = HttpClient.newHttpClient();
        String ping = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"ping\"}";
        String initialize = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\",\"params\":{}}";

        // A non-initialize request gets 404 both without a session header and with an unknown
        // session id.
        assertEquals(404, send(http, post(ping).build()).statusCode());
        assertEquals(404, send(http, post(ping).header("Mcp-Session-Id", "no-such-session").build()).statusCode());

        // initialize needs no session and returns the new id in the Mcp-Session-Id response
        // header.
        HttpResponse<String> created = send(http, post(initialize).build());
        String sessionId = created.headers().firstValue("Mcp-Session-Id").orElseThrow();
        assertEquals(200, send(http, post(ping).header("Mcp-Session-Id", sessionId).build()).statusCode());
        // DELETE ends the session with 204, and the same id then gets 404 again.
        assertEquals(204, send(http, request().header("Mcp-Session-Id", sessionId).DELETE().build()).statusCode());
        assertEquals(404, send(http, post(ping).header("Mcp-Session-Id", sessionId).build()).statusCode());

        // PUT is not accepted and answers 405.
        assertEquals(405, send(http, request().PUT(HttpRequest.BodyPublishers.ofString(ping)).build()).statusCode());
    }

    @Test
    void aReopenedStreamGetsOnlyNotificationsSentAfterItOpened() throws Exception {
        HttpClient http = HttpClient.newHttpClient();
        String initialize = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\",\"params\":{}}";
        String sessionId = send(http, post(initialize).build()).headers().firstValue("Mcp-Session-Id").orElseThrow();
        // The session is read directly so the test can see which output stream is currently
        // active.
        McpSession session = server.getSessionManager().getSession(sessionId);

        // openStream returns only once the session holds this stream, so the broadcast cannot go
        // out before the stream is attached.
        CompletableFuture<HttpResponse<InputStream>> first = openStream(http, sessionId, session, null);
        server.broadcastNotification("notifications/tools/list_changed", null);
        assertTrue(nextData(first).contains("notifications/tools/list_changed"));

        // Passing the first stream makes openStream wait until the second one replaces it. The
        // first data line on the new stream must then be the prompts notification, not the earlier
        // tools one.
        CompletableFuture<HttpResponse<InputStream>> second =
                openStream(http, sessionId, session, session.getActiveSseStream());
        server.broadcastNotification("notifications/prompts/list_changed", null);
        assertTrue(nextData(second).contains("notifications/prompts/list_changed"));
    }

    /** Opens a GET stream and waits until the session writes to it instead of {@code previous}. */
    private CompletableFuture<HttpResponse<InputStream>> openStream(HttpClient http, String sessionId,
            McpSession session, OutputStream previous) throws InterruptedException {
        CompletableFuture<HttpResponse<InputStream>> response = http.sendAsync(
                request().header("Mcp-Session-Id", sessionId).GET().build(), HttpResponse.BodyHandlers.ofInputStream());
        // Polls every 10 ms until an active stream is set and differs from previous; with previous
        // null, any stream counts.
        while (session.getActiveSseStream() == null || session.getActiveSseStream() == previous) {
            Thread.sleep(10);
        }
        return response;
    }

    private static String nextData(CompletableFuture<HttpResponse<InputStream>> response) throws Exception {
        // Waits up to 10 seconds for the response headers, then reads the body as UTF-8 text line
        // by line.
        BufferedReader stream = new BufferedReader(
                new InputStreamReader(response.get(10, TimeUnit.SECONDS).body(), StandardCharsets.UTF_8));
        String line;
        while ((line = stream.readLine()) != null && !line.startsWith("data: ")) {
            // skip blank lines and heartbeats
        }
        // Returns the first line starting with data:, prefix included, or null if the stream ends
        // before one arrives.
        return line;
    }

    private HttpRequest.Builder request() {
        return HttpRequest.newBuilder(URI.create(url));
    }

    private HttpRequest.Builder post(String body) {
        // Every POST carries a JSON body with Content-Type application/json.
        return request().header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body));
    }

    private static HttpResponse<String> send(HttpClient http, HttpRequest request) throws Exception {
        return http.send(request, HttpResponse.BodyHandlers.ofString());
    }
}
