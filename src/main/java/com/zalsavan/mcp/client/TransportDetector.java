/*
 * Picks a transport for an MCP endpoint by probing it over HTTP: first a JSON-RPC ping POST, then
 * an event-stream GET. It returns a StreamableHttpTransport if the POST gets 200 with an event
 * stream or with JSON containing "jsonrpc", and an SSETransport if the GET gets 200 with an event
 * stream. In every other case it falls back to StreamableHttpTransport. Probes share a throwaway
 * client with a 10-second timeout, any probe failure just counts as a miss, and the returned
 * transport is not connected.
 */
package com.zalsavan.mcp.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransportDetector {

    private static final Logger logger = LoggerFactory.getLogger(TransportDetector.class);
    private static final Duration DETECT_TIMEOUT = Duration.ofSeconds(10);
    private static final int MAX_PROBE_BODY_BYTES = 16 * 1024 * 1024;

    private TransportDetector() {}

    public static McpTransport detect(String endpoint) throws IOException {
        return detect(endpoint, Map.of());
    }

    /**
     * The caller must still call connect on the result. The probe ping has already reached the
     * server once by then.
     */
    public static McpTransport detect(String endpoint, Map<String, String> headers) throws IOException {
        logger.info("Auto-detecting transport for endpoint: {}", endpoint);

        HttpClient client = HttpClient.newBuilder()
            .connectTimeout(DETECT_TIMEOUT)
            .build();

        if (tryStreamableHttp(client, endpoint, headers)) {
            logger.info("Detected Streamable HTTP transport for: {}", endpoint);
            StreamableHttpTransport.Builder builder = StreamableHttpTransport.builder()
                .endpoint(endpoint);
            // An empty map is left out, so the builder keeps its defaults.
            if (!headers.isEmpty()) {
                builder.headers(headers);
            }
            return builder.build();
        }

        if (trySSE(client, endpoint, headers)) {
            logger.info("Detected SSE transport for: {}", endpoint);
            SSETransport.Builder builder = SSETransport.builder()
                .sseEndpoint(endpoint);
            if (!headers.isEmpty()) {
                builder.headers(headers);
            }
            return builder.build();
        }

        logger.info("Falling back to HTTP transport for: {}", endpoint);
        return StreamableHttpTransport.builder().endpoint(endpoint).headers(headers).build();
    }

    private static boolean tryStreamableHttp(HttpClient client, String endpoint, Map<String, String> headers) {
        try {
            // Uses id 0, so a reply echoing it is a valid JSON-RPC response.
            String pingRequest = "{\"jsonrpc\":\"2.0\",\"method\":\"ping\",\"id\":0}";

            HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
                .uri(URI.create(endpoint))
                .timeout(DETECT_TIMEOUT)
                .header("Content-Type", "application/json")
                .header("Accept", "application/json, text/event-stream")
                .POST(HttpRequest.BodyPublishers.ofString(pingRequest));

            headers.forEach(requestBuilder::header);

            HttpResponse<InputStream> response = client.send(requestBuilder.build(),
                HttpResponse.BodyHandlers.ofInputStream());

            // try-with-resources closes the body on every path, including streams that would never
            // end.
            try (InputStream body = response.body()) {
                if (response.statusCode() == 200) {
                    String contentType = response.headers().firstValue("Content-Type").orElse("");
                    boolean isSSE = contentType.contains("text/event-stream");
                    // The body is read only for JSON, up to the cap, and matching is a plain
                    // substring test, so any 200 JSON body containing "jsonrpc" counts.
                    boolean isJsonRpc = !isSSE && contentType.contains("application/json")
                        && new String(body.readNBytes(MAX_PROBE_BODY_BYTES), StandardCharsets.UTF_8)
                            .contains("\"jsonrpc\"");
                    if (isJsonRpc || isSSE) {
                        logger.debug("Streamable HTTP probe succeeded: content-type={}", contentType);
                        return true;
                    }
                }

                // A 405 is only logged, and detection moves on to the SSE probe.
                if (response.statusCode() == 405) {
                    logger.debug("Streamable HTTP probe got 405, not a Streamable HTTP endpoint");
                }
            }
        } catch (Exception e) {
            logger.debug("Streamable HTTP probe failed: {}", e.getMessage());
        }
        return false;
    }

    /**
     * Only the status and Content-Type are checked; no events are read before closing the body
     * ends the stream.
     */
    private static boolean trySSE(HttpClient client, String endpoint, Map<String, String> headers) {
        try {
            HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
                .uri(URI.create(endpoint))
                .timeout(DETECT_TIMEOUT)
                .header("Accept", "text/event-stream")
                .GET();

            headers.forEach(requestBuilder::header);

            HttpResponse<InputStream> response = client.send(requestBuilder.build(),
                HttpResponse.BodyHandlers.ofInputStream());

            try (InputStream body = response.body()) {
                if (response.statusCode() == 200) {
                    String contentType = response.headers().firstValue("Content-Type").orElse("");
                    if (contentType.contains("text/event-stream")) {
                        logger.debug("SSE probe succeeded");
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            logger.debug("SSE probe failed: {}", e.getMessage());
        }
        return false;
    }
}
