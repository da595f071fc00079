package com.zalsavan.mcp.client;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zalsavan.mcp.server.McpRequestHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A small SSE MCP peer on loopback (the project has no SSE server): GET /sse opens the event
 * stream and names /messages as the endpoint; each POST there is answered through
 * McpRequestHandler, with the reply written to the stream.
 */
class SsePeer implements AutoCloseable {

    private final HttpServer server;
    private final ScheduledExecutorService heartbeat = Executors.newSingleThreadScheduledExecutor();
    private final McpRequestHandler handler;
    private volatile OutputStream stream;
    /** The request headers of the last GET /sse. */
    volatile Headers requestHeaders;
    /** How long the stream stays open before the endpoint event is sent. */
    volatile long endpointDelayMillis;

    SsePeer(McpRequestHandler handler, String... extraEndpointEvents) throws IOException {
        this.handler = handler;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/sse", exchange -> {
            if (!"GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                exchange.close();
                return;
            }
            requestHeaders = exchange.getRequestHeaders();
            exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
            exchange.sendResponseHeaders(200, 0);
            stream = exchange.getResponseBody();
            try {
                Thread.sleep(endpointDelayMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            write("event: endpoint\ndata: /messages\n\n");
            for (String endpoint : extraEndpointEvents) {
                write("event: endpoint\ndata: " + endpoint + "\n\n");
            }
        });
        server.createContext("/messages", this::handlePost);
        server.start();
        // Comment lines let the client's reader notice a disconnect without waiting for data.
        heartbeat.scheduleAtFixedRate(() -> write(":\n\n"), 100, 100, TimeUnit.MILLISECONDS);
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/sse";
    }

    private void handlePost(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        switch (handler.processMessage(body)) {
            case McpRequestHandler.HandlerResult.Response response -> write("event: message\ndata: " + response.jsonRpc() + "\n\n");
            case McpRequestHandler.HandlerResult.Error error -> write("event: message\ndata: " + error.jsonRpc() + "\n\n");
            case McpRequestHandler.HandlerResult.Notification notification -> { }
        }
        exchange.sendResponseHeaders(202, -1);
        exchange.close();
    }

    private synchronized void write(String event) {
        OutputStream out = stream;
        if (out == null) {
            return;
        }
        try {
            out.write(event.getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException closed) {
            stream = null;
        }
    }

    @Override
    public void close() {
        heartbeat.shutdownNow();
        server.stop(0);
    }
}
