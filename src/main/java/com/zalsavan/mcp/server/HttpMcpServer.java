/*
 * Serves MCP over HTTP with the JDK HttpServer on one context path: POST carries JSON-RPC
 * messages, GET opens a long-lived server-sent event stream, and DELETE ends a session. The
 * constructor builds a single McpRequestHandler, loads the builder's providers into it and routes
 * its resource-update and log notifiers to the session manager's broadcast. A POST whose method is
 * initialize creates a session and returns its id in the Mcp-Session-Id header, and later POST,
 * GET and DELETE calls must send that header back. Notifications reach a client through
 * McpSession.enqueueNotification, which writes to an open GET stream or queues the message for the
 * next one.
 */
package com.zalsavan.mcp.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP-based MCP Server implementing the Streamable HTTP transport.
 *
 * <p>Uses the JDK built-in {@link HttpServer} to expose MCP functionality over HTTP.
 * The server listens on a single endpoint path and supports POST (requests),
 * GET (SSE), and DELETE (session teardown).</p>
 *
 * <p><b>Usage:</b></p>
 * <pre>{@code
 * HttpMcpServer server = HttpMcpServer.builder()
 *     .port(8080)
 *     .serverName("My Agent")
 *     .addToolProvider(() -> myTools)
 *     .build();
 * server.start();
 * // POST http://localhost:8080/mcp  →  JSON-RPC
 * // GET  http://localhost:8080/mcp  →  SSE stream
 * // DELETE http://localhost:8080/mcp →  terminate session
 * }</pre>
 */
public class HttpMcpServer {

    private static final Logger logger = LoggerFactory.getLogger(HttpMcpServer.class);
    /**
     * This header carries the session id both ways: handlePost sets it on success and 202 replies,
     * while GET, DELETE and non-initialize POST read it to find the session.
     */
    private static final String SESSION_HEADER = "Mcp-Session-Id";

    private final HttpServer httpServer;
    private final McpSessionManager sessionManager;
    private final McpRequestHandler requestHandler;
    /**
     * handlePost uses this only to peek at the method and id fields; full parsing and validation
     * stay in McpRequestHandler.processMessage.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final String path;

    private HttpMcpServer(Builder builder) throws IOException {
        this.path = builder.path;
        // There is one handler for the whole server: sessions are created with this same instance
        // and every POST is processed by it, so provider changes apply to all sessions at once.
        this.requestHandler = new McpRequestHandler(builder.serverName, builder.serverVersion);
        this.sessionManager = new McpSessionManager(builder.sessionTtl);

        for (ToolProvider provider : builder.toolProviders) {
            requestHandler.addToolProvider(provider);
        }
        for (ResourceProvider provider : builder.resourceProviders) {
            requestHandler.addResourceProvider(provider);
        }
        for (PromptProvider provider : builder.promptProviders) {
            requestHandler.addPromptProvider(provider);
        }

        // Hand resource updates and log messages on to every session's notification stream
        requestHandler.setResourceUpdateNotifier(uri -> broadcastNotification(
            "notifications/resources/updated", JsonNodeFactory.instance.objectNode().put("uri", uri)));
        // A log message is broadcast only when buildLogNotification returns a non-null string; a
        // null result is dropped here.
        requestHandler.setLogNotifier(logMessage -> {
            String notification = requestHandler.buildLogNotification(logMessage);
            if (notification != null) {
                sessionManager.broadcast(notification);
            }
        });

        // A backlog of 0 lets the system pick its default queue length, and port 0 binds an
        // ephemeral port that getPort reads back.
        this.httpServer = HttpServer.create(new InetSocketAddress(builder.port), 0);
        // A cached pool adds threads on demand, which matters because each open GET stream holds
        // its worker thread until the stream ends; daemon threads do not keep the JVM alive on
        // their own.
        this.httpServer.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "HttpMcpServer-Worker");
            t.setDaemon(true);
            return t;
        }));

        // HttpServer matches contexts by path prefix, so requests to sub-paths of this path reach
        // the same handler.
        this.httpServer.createContext(builder.path, new McpHttpHandler());
    }

    /** Starts the HTTP server. Non-blocking — returns immediately. */
    public void start() {
        // The server's own dispatcher thread accepts connections and hands each exchange to the
        // worker pool, so this call returns at once.
        httpServer.start();
        logger.info("HttpMcpServer started on port {} at path {}",
            httpServer.getAddress().getPort(), path);
    }

    /** Stops the HTTP server and terminates all sessions. */
    public void stop() {
        // The HTTP server waits up to one second for exchanges in progress, and only then is the
        // session manager shut down.
        httpServer.stop(1);
        sessionManager.shutdown();
        logger.info("HttpMcpServer stopped");
    }

    /** Returns the port the server is bound to. Useful when port 0 is used. */
    public int getPort() {
        // The socket is already bound by the constructor, so this is valid even before start; with
        // port 0 it returns the port the OS chose.
        return httpServer.getAddress().getPort();
    }

    // ========== Server-initiated notification API ==========

    /** Sends a notification to a specific session's notification queue. */
    public void sendNotification(String sessionId, String method, JsonNode params) {
        // An unknown or expired id yields no session, and the notification is then dropped without
        // any error.
        McpSession session = sessionManager.getSession(sessionId);
        if (session != null) {
            String notification = requestHandler.buildNotification(method, params);
            // The notification is written straight to the session's open GET stream if it has one;
            // otherwise it is queued for the next GET to drain.
            session.enqueueNotification(notification);
        }
    }

    /** Broadcasts a notification to all active sessions. */
    public void broadcastNotification(String method, JsonNode params) {
        // The JSON-RPC text is built once, and the same string is passed to the session manager's
        // broadcast.
        String notification = requestHandler.buildNotification(method, params);
        sessionManager.broadcast(notification);
        logger.debug("Broadcast notification '{}' to all sessions", method);
    }

    /** Returns the session manager for advanced usage. */
    public McpSessionManager getSessionManager() {
        return sessionManager;
    }

    // ========== HTTP Handler ==========

    private class McpHttpHandler implements HttpHandler {

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String method = exchange.getRequestMethod();

            try {
                // Dispatch uses the HTTP method only; any other verb, such as PUT, gets 405.
                switch (method) {
                    case "POST" -> handlePost(exchange);
                    case "GET" -> handleGet(exchange);
                    case "DELETE" -> handleDelete(exchange);
                    default -> sendHttpError(exchange, 405, "Method Not Allowed");
                }
            } catch (Exception e) {
                // Any exception from the three handlers ends up here and is answered with 500.
                logger.error("Error handling {} request", method, e);
                try {
                    // If headers were already sent, sendResponseHeaders throws IOException again;
                    // that exception is swallowed because the client already has a status.
                    sendHttpError(exchange, 500, "Internal Server Error");
                } catch (IOException ignored) {
                    // Response already started
                }
            }
        }

        private void handlePost(HttpExchange exchange) throws IOException {
            String body;
            // The whole body is read into memory, decoded as UTF-8, before any check runs.
            try (InputStream is = exchange.getRequestBody()) {
                body = new String(is.readAllBytes(), StandardCharsets.UTF_8);
            }

            // Blank bodies, including ones that are all whitespace, are rejected before any
            // session is looked up.
            if (body.isBlank()) {
                sendHttpError(exchange, 400, "Empty request body");
                return;
            }

            // Determine if this is an initialize request
            boolean isInitialize = false;
            boolean isNotification = false;
            // The message is parsed only to route it. A body that fails to parse leaves
            // isInitialize false, so it still needs a valid session header and gets 404 without
            // one before McpRequestHandler can report the parse error.
            try {
                JsonNode json = objectMapper.readTree(body);
                String jsonMethod = json.has("method") ? json.get("method").asText() : null;
                isInitialize = "initialize".equals(jsonMethod);
                isNotification = !json.has("id");
            } catch (Exception ignored) {
                // Let McpRequestHandler handle parse errors
            }

            McpSession session;

            // Initialize never reads the incoming header, so a repeated initialize always yields a
            // fresh session id.
            if (isInitialize) {
                // Create a new session for initialize requests
                session = sessionManager.createSession(requestHandler);
            } else {
                // Look up existing session
                String sessionId = exchange.getRequestHeaders().getFirst(SESSION_HEADER);
                // A missing header passes null to getSession; any id that does not resolve to a
                // session ends in 404 below.
                session = sessionManager.getSession(sessionId);

                if (session == null) {
                    sendHttpError(exchange, 404, "Session not found or expired");
                    return;
                }
            }

            // This refreshes the idle time that McpSession.isExpired measures, so each POST
            // restarts the TTL count.
            session.touch();

            // Process the JSON-RPC message
            McpRequestHandler.HandlerResult result = requestHandler.processMessage(body);

            // Only a successful Response marks an initialize session as initialized, so a new
            // session whose initialize fails stays uninitialized.
            if (result instanceof McpRequestHandler.HandlerResult.Response r) {
                // Successful response
                if (isInitialize) {
                    session.setInitialized(true);
                }

                // The session id goes back on every successful reply, which is how an initialize
                // caller first learns it.
                exchange.getResponseHeaders().set(SESSION_HEADER, session.getSessionId());
                exchange.getResponseHeaders().set("Content-Type", "application/json");

                byte[] responseBytes = r.jsonRpc().getBytes(StandardCharsets.UTF_8);
                // The content length is the UTF-8 byte count rather than the string length, so
                // bodies with multi-byte characters are framed correctly.
                exchange.sendResponseHeaders(200, responseBytes.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(responseBytes);
                }

            } else if (result instanceof McpRequestHandler.HandlerResult.Notification) {
                // Notification — respond with 202
                exchange.getResponseHeaders().set(SESSION_HEADER, session.getSessionId());
                // A length of -1 tells HttpServer there is no body, and close then completes the
                // exchange.
                exchange.sendResponseHeaders(202, -1);
                exchange.close();

            } else if (result instanceof McpRequestHandler.HandlerResult.Error e) {
                exchange.getResponseHeaders().set("Content-Type", "application/json");

                byte[] responseBytes = e.jsonRpc().getBytes(StandardCharsets.UTF_8);
                // The status comes from the handler's Error result, so JSON-RPC failures can map
                // to different HTTP codes; error replies carry no session header.
                exchange.sendResponseHeaders(e.httpStatus(), responseBytes.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(responseBytes);
                }
            }
        }

        private void handleGet(HttpExchange exchange) throws IOException {
            String sessionId = exchange.getRequestHeaders().getFirst(SESSION_HEADER);
            // Unlike POST, GET never creates a session, so a client must initialize first.
            McpSession session = sessionManager.getSession(sessionId);

            if (session == null) {
                sendHttpError(exchange, 404, "Session not found or expired");
                return;
            }

            session.touch();

            // Set up SSE response
            exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
            exchange.getResponseHeaders().set("Cache-Control", "no-cache");
            exchange.getResponseHeaders().set("Connection", "keep-alive");
            // A length of 0 makes HttpServer use chunked transfer encoding, so the body can stay
            // open with no fixed size.
            exchange.sendResponseHeaders(200, 0); // 0 = chunked / streaming

            OutputStream os = exchange.getResponseBody();
            // Once the stream is registered, notifications enqueued from now on are written
            // directly instead of queued. A second GET for the same session replaces this stream,
            // which ends this loop.
            session.setActiveSseStream(os);

            try {
                // Flush any pending notifications first
                String pending;
                // Notifications queued while no stream was open are drained in arrival order, each
                // framed as an SSE data event ending with a blank line.
                while ((pending = session.getPendingNotifications().poll()) != null) {
                    String sseEvent = "data: " + pending + "\n\n";
                    os.write(sseEvent.getBytes(StandardCharsets.UTF_8));
                    os.flush();
                }

                // Keep the stream open — block until client disconnects or session ends
                // We use a simple loop with periodic heartbeat (comment) to detect disconnects
                while (session.getActiveSseStream() == os) {
                    Thread.sleep(15_000);
                    // Send heartbeat as SSE comment to keep connection alive
                    String heartbeat = ":\n\n";
                    os.write(heartbeat.getBytes(StandardCharsets.UTF_8));
                    os.flush();
                    // Each heartbeat refreshes the idle time, so while the stream lasts the
                    // session is never idle for much longer than 15 seconds.
                    session.touch();
                }

            } catch (IOException | InterruptedException e) {
                // Client disconnected or server shutting down
                logger.debug("SSE stream closed for session {}", sessionId);
            } finally {
                // The stream is cleared only if it is still this one, so an old handler finishing
                // does not wipe a newer GET's stream.
                if (session.getActiveSseStream() == os) {
                    session.setActiveSseStream(null);
                }
                try {
                    os.close();
                } catch (IOException ignored) {
                    logger.debug("Error closing SSE stream: {}", ignored.getMessage());
                }
            }
        }

        private void handleDelete(HttpExchange exchange) throws IOException {
            String sessionId = exchange.getRequestHeaders().getFirst(SESSION_HEADER);

            // Only a missing header gets 400; an unknown id goes to terminateSession and gets 404
            // when that returns false.
            if (sessionId == null) {
                sendHttpError(exchange, 400, "Missing Mcp-Session-Id header");
                return;
            }

            boolean terminated = sessionManager.terminateSession(sessionId);

            if (terminated) {
                // Status 204 with a length of -1 sends no body.
                exchange.sendResponseHeaders(204, -1);
            } else {
                sendHttpError(exchange, 404, "Session not found");
            }
            exchange.close();
        }

        private void sendHttpError(HttpExchange exchange, int statusCode, String message) throws IOException {
            // The message is wrapped in a one-field JSON object; for example, status 404 with
            // "Session not found" sends {"error":"Session not found"}.
            byte[] body = ("{\"error\":\"" + message + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(statusCode, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        }
    }

    // ========== Builder ==========

    public static class Builder {
        /**
         * Port 0 asks the OS for a free port, and getPort reads back the chosen one after build.
         */
        private int port = 0; // 0 = ephemeral, useful for testing
        private String path = "/mcp";
        private String serverName = "ZalsaVan-MCP-Server";
        private String serverVersion = "1.0.0";
        /**
         * This value is passed to McpSessionManager, and McpSession.isExpired compares idle time
         * against a TTL like it; POST, GET and heartbeats reset the idle time.
         */
        private Duration sessionTtl = Duration.ofMinutes(30);
        /**
         * Providers are only collected here; the server constructor registers them with the
         * handler in insertion order.
         */
        private final List<ToolProvider> toolProviders = new ArrayList<>();
        private final List<ResourceProvider> resourceProviders = new ArrayList<>();
        private final List<PromptProvider> promptProviders = new ArrayList<>();

        public Builder port(int port) {
            this.port = port;
            return this;
        }

        public Builder path(String path) {
            this.path = path;
            return this;
        }

        public Builder serverName(String serverName) {
            this.serverName = serverName;
            return this;
        }

        public Builder serverVersion(String serverVersion) {
            this.serverVersion = serverVersion;
            return this;
        }

        public Builder sessionTtl(Duration sessionTtl) {
            this.sessionTtl = sessionTtl;
            return this;
        }

        public Builder addToolProvider(ToolProvider provider) {
            this.toolProviders.add(provider);
            return this;
        }

        public Builder addResourceProvider(ResourceProvider provider) {
            this.resourceProviders.add(provider);
            return this;
        }

        public Builder addPromptProvider(PromptProvider provider) {
            this.promptProviders.add(provider);
            return this;
        }

        /**
         * The socket is bound during build, so a port that is already taken fails here with
         * IOException rather than in start.
         */
        public HttpMcpServer build() throws IOException {
            return new HttpMcpServer(this);
        }
    }

    public static Builder builder() {
        return new Builder();
    }
}
