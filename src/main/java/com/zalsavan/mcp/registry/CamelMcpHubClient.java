/*
 * Fetches MCP server listings from a remote hub over HTTP and turns the JSON into McpServerEntry
 * records. search and getServer build a request URL, and fetchJson performs a GET with a fixed
 * timeout and rejects non-2xx statuses. The parse methods then find the server data in one of
 * several response shapes, and nodeToEntry maps each object, filling defaults for absent fields.
 * Every entry is stamped with this client's source name.
 */
package com.zalsavan.mcp.registry;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client for the Camel AI MCP Server Hub.
 *
 * <p>Queries the Camel AI MCP hub REST API at
 * {@link #BASE_URL}/api/servers for available MCP servers.
 *
 * @see <a href="https://mcp.camel-ai.org">Camel AI MCP Server Hub</a>
 */
public class CamelMcpHubClient implements McpRegistrySource {

    private static final Logger logger = LoggerFactory.getLogger(CamelMcpHubClient.class);

    private static final String BASE_URL = "https://mcp.camel-ai.org";
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(15);
    /**
     * Shared by all instances; Jackson's ObjectMapper can be used from many threads for reading
     * once configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpClient httpClient;

    public CamelMcpHubClient() {
        // The same 15-second limit serves as the connect timeout here and as the per-request
        // timeout in fetchJson.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(REQUEST_TIMEOUT)
                .build();
    }

    /** Constructor allowing injection of a custom HttpClient. */
    public CamelMcpHubClient(HttpClient httpClient) {
        // With an injected client its own connect timeout applies; only the per-request timeout
        // comes from this class.
        this.httpClient = httpClient;
    }

    @Override
    public String getSourceName() {
        return "camel";
    }

    @Override
    public List<McpServerEntry> search(String query) throws IOException {
        String url = BASE_URL + "/api/servers";
        // A null or blank query omits the q parameter and so lists everything; otherwise the query
        // is form-encoded, so file system is sent as q=file+system.
        if (query != null && !query.isBlank()) {
            url += "?q=" + URLEncoder.encode(query, StandardCharsets.UTF_8);
        }
        String json = fetchJson(url);
        return parseServerList(json);
    }

    @Override
    public Optional<McpServerEntry> getServer(String name) throws IOException {
        String url = BASE_URL + "/api/servers/" + URLEncoder.encode(name,
                StandardCharsets.UTF_8).replace("+", "%20");
        try {
            // Any IOException, whether a non-2xx status, a network failure or unparseable JSON,
            // and an entry the record rejects become an empty result rather than being thrown.
            String json = fetchJson(url);
            McpServerEntry entry = parseSingleServer(json);
            return Optional.ofNullable(entry);
        } catch (IOException | IllegalArgumentException e) {
            logger.debug("Server '{}' not found in Camel MCP Hub: {}", name, e.getMessage());
            return Optional.empty();
        }
    }

    @Override
    public List<McpServerEntry> listAll() throws IOException {
        // The empty query makes search drop the q parameter.
        return search("");
    }

    /**
     * Being protected, this can be overridden in a subclass to return JSON without a network call.
     */
    protected String fetchJson(String url) throws IOException {
        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .timeout(REQUEST_TIMEOUT)
                    .header("Accept", "application/json")
                    .GET()
                    .build();

            HttpResponse<String> response = httpClient.send(request,
                    HttpResponse.BodyHandlers.ofString());

            // Any status outside 200 to 299, such as 404 or 500, becomes an IOException carrying
            // the code and URL.
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                throw new IOException("HTTP " + response.statusCode() + " from " + url);
            }
            return response.body();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting to IOException, so callers up the
            // stack can still see the interruption.
            Thread.currentThread().interrupt();
            throw new IOException("Request interrupted", e);
        }
    }

    List<McpServerEntry> parseServerList(String json) throws IOException {
        List<McpServerEntry> results = new ArrayList<>();
        JsonNode root = MAPPER.readTree(json);

        JsonNode serversNode;
        // Accepts a bare array, an object holding the array under servers, or one holding it under
        // data, checked in that order; any other shape yields an empty list.
        if (root.isArray()) {
            serversNode = root;
        } else if (root.has("servers")) {
            serversNode = root.get("servers");
        } else if (root.has("data")) {
            serversNode = root.get("data");
        } else {
            serversNode = root;
        }

        if (serversNode != null && serversNode.isArray()) {
            for (JsonNode node : serversNode) {
                try {
                    McpServerEntry entry = nodeToEntry(node);
                    results.add(entry);
                } catch (Exception e) {
                    logger.warn("Failed to parse Camel MCP Hub entry: {}", e.getMessage());
                }
            }
        }

        return results;
    }

    McpServerEntry parseSingleServer(String json) throws IOException {
        JsonNode root = MAPPER.readTree(json);
        JsonNode serverNode = root;
        // A server wrapper takes precedence over data; with neither, the root object itself is
        // mapped.
        if (root.has("server")) {
            serverNode = root.get("server");
        } else if (root.has("data")) {
            serverNode = root.get("data");
        }
        return nodeToEntry(serverNode);
    }

    private McpServerEntry nodeToEntry(JsonNode node) {
        String name = textOrDefault(node, "name", "");
        String description = textOrDefault(node, "description", "");
        String version = textOrDefault(node, "version", "");
        String transport = textOrDefault(node, "transport", "stdio");
        // Falls back from endpoint to url to command to empty text; the fallback values are
        // computed even when endpoint is present.
        String endpoint = textOrDefault(node, "endpoint",
                textOrDefault(node, "url", textOrDefault(node, "command", "")));
        // A non-numeric rating reads as 0.0, while a number outside 0 to 5 makes the record
        // constructor throw.
        double rating = node.has("rating") ? node.get("rating").asDouble(0.0) : 0.0;

        Map<String, String> metadata = new HashMap<>();
        if (node.has("metadata") && node.get("metadata").isObject()) {
            node.get("metadata").properties().iterator()
                    .forEachRemaining(field -> metadata.put(field.getKey(), field.getValue().asText()));
        }
        // author and homepage are written after the metadata object is copied, so they overwrite
        // same-named keys inside it.
        if (node.has("author")) {
            metadata.put("author", node.get("author").asText());
        }
        if (node.has("homepage")) {
            metadata.put("homepage", node.get("homepage").asText());
        }

        // The protocol version is always null because this mapping never reads one from the
        // response.
        return new McpServerEntry(
                name, description, version, null, transport, endpoint,
                getSourceName(), rating, metadata);
    }

    private String textOrDefault(JsonNode node, String field, String defaultValue) {
        // A field that is absent or JSON null yields the default, so transport stays stdio when a
        // server sends transport as null.
        if (node.has(field) && !node.get(field).isNull()) {
            return node.get(field).asText(defaultValue);
        }
        return defaultValue;
    }
}
