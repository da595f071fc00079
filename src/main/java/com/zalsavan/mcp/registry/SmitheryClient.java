/*
 * Queries the Smithery registry's /api/servers endpoints and maps the returned JSON onto
 * McpServerEntry objects whose source is "smithery". Every call follows one path: search or
 * getServer forms the URL, fetchJson performs a GET and throws IOException on a non-2xx status or
 * interruption, and the parse methods unwrap known envelopes before nodeToEntry reads each field
 * with a default. The HttpClient is the only per-instance state, and parsing keeps no state
 * between calls. getServer reports lookup failures as an empty Optional, while search and listAll
 * propagate them.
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
 * Client for the Smithery MCP registry at smithery.ai.
 * Uses the Java standard library HttpClient.
 *
 * @see McpRegistrySource
 */
public class SmitheryClient implements McpRegistrySource {

    private static final Logger logger = LoggerFactory.getLogger(SmitheryClient.class);

    private static final String BASE_URL = "https://smithery.ai";
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(15);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpClient httpClient;

    // ── Constructors ───────────────────────────────────────────────────────

    public SmitheryClient() {
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(REQUEST_TIMEOUT)
                .build();
    }

    /** Allows injecting a custom HttpClient. */
    public SmitheryClient(HttpClient httpClient) {
        // REQUEST_TIMEOUT still applies to each request, but the connect timeout and redirect
        // handling come from the supplied client. A null argument is only noticed when fetchJson
        // calls send.
        this.httpClient = httpClient;
    }

    // ── McpRegistrySource ──────────────────────────────────────────────────

    @Override
    public String getSourceName() {
        return "smithery";
    }

    /**
     * Whitespace-only queries are treated like null and send no q parameter; anything else is
     * form-encoded into the query string.
     */
    @Override
    public List<McpServerEntry> search(String query) throws IOException {
        String url = BASE_URL + "/api/servers";
        if (query != null && !query.isBlank()) {
            url += "?q=" + URLEncoder.encode(query, StandardCharsets.UTF_8);
        }
        String json = fetchJson(url);
        return parseServerList(json);
    }

    @Override
    public Optional<McpServerEntry> getServer(String name) throws IOException {
        // Failures during fetch or parse, such as a 404 or invalid JSON, end in the catch below
        // and become Optional.empty. Only a null name throws, during encoding, before that catch
        // applies.
        String url = BASE_URL + "/api/servers/" + URLEncoder.encode(name, StandardCharsets.UTF_8)
                .replace("+", "%20");
        try {
            String json = fetchJson(url);
            McpServerEntry entry = parseSingleServer(json);
            return Optional.ofNullable(entry);
        } catch (IOException | IllegalArgumentException e) {
            logger.debug("Server '{}' not found in Smithery: {}", name, e.getMessage());
            return Optional.empty();
        }
    }

    @Override
    public List<McpServerEntry> listAll() throws IOException {
        // The empty string takes the no-parameter branch of search, so this lists whatever the
        // endpoint returns unfiltered.
        return search("");
    }

    // ── HTTP layer ──────────────────────────────────────────────────────────

    protected String fetchJson(String url) throws IOException {
        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .timeout(REQUEST_TIMEOUT)
                    .header("Accept", "application/json")
                    .GET()
                    .build();

            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                throw new IOException("HTTP " + response.statusCode() + " from " + url);
            }
            return response.body();
        } catch (InterruptedException e) {
            // The flag is set again before wrapping, so callers that catch only IOException still
            // leave the thread marked as interrupted.
            Thread.currentThread().interrupt();
            throw new IOException("Request interrupted", e);
        }
    }

    // ── Parsing ─────────────────────────────────────────────────────────────

    List<McpServerEntry> parseServerList(String json) throws IOException {
        List<McpServerEntry> results = new ArrayList<>();
        JsonNode root = MAPPER.readTree(json);

        JsonNode serversNode;
        // The order decides envelopes: a top-level array first, then "servers", then "data"; an
        // object with neither key is kept as is and yields an empty list below.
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
                // A failure in one element is logged and skipped; a document that is not valid
                // JSON fails in readTree above and is not caught here.
                try {
                    McpServerEntry entry = nodeToEntry(node);
                    results.add(entry);
                } catch (Exception e) {
                    logger.warn("Failed to parse Smithery server entry: {}", e.getMessage());
                }
            }
        }
        return results;
    }

    McpServerEntry parseSingleServer(String json) throws IOException {
        JsonNode root = MAPPER.readTree(json);
        JsonNode serverNode = root;

        // The "server" wrapper is checked before "data"; without either key the root object is
        // mapped directly.
        if (root.has("server")) {
            serverNode = root.get("server");
        } else if (root.has("data")) {
            serverNode = root.get("data");
        }

        return nodeToEntry(serverNode);
    }

    private McpServerEntry nodeToEntry(JsonNode node) {
        // The name prefers "name", falls back to "qualifiedName", then to "";
        // {"qualifiedName":"@org/tool"} gets the name "@org/tool". This name is what
        // UnifiedMcpRegistry deduplicates on.
        String name = textOrDefault(node, "name", textOrDefault(node, "qualifiedName", ""));
        String description = textOrDefault(node, "description", "");
        String version = textOrDefault(node, "version", "");
        String transport = textOrDefault(node, "transport", "stdio");
        // The endpoint chain is endpoint, then url, then command, then "", with each level used
        // only when the field is missing or JSON null.
        String endpoint = textOrDefault(node, "endpoint",
                textOrDefault(node, "url",
                        textOrDefault(node, "command", "")));
        // Numeric text such as "4.5" becomes 4.5; absent or non-numeric values become 0.0.
        double rating = node.has("rating") ? node.get("rating").asDouble(0.0) : 0.0;

        Map<String, String> metadata = new HashMap<>();
        if (node.has("metadata") && node.get("metadata").isObject()) {
            // Nested metadata values are flattened to text first, so a top-level author, homepage
            // or repository written afterwards replaces the same key.
            node.get("metadata").properties().iterator().forEachRemaining(
                    field -> metadata.put(field.getKey(), field.getValue().asText()));
        }
        if (node.has("author")) metadata.put("author", node.get("author").asText());
        if (node.has("homepage")) metadata.put("homepage", node.get("homepage").asText());
        if (node.has("repository")) metadata.put("repository", node.get("repository").asText());

        // The fourth argument is always null, and source is set to "smithery" through
        // getSourceName so the aggregator ranks this entry at priority 2.
        return new McpServerEntry(name, description, version, null, transport, endpoint,
                getSourceName(), rating, metadata);
    }

    private String textOrDefault(JsonNode node, String field, String defaultValue) {
        // A field counts only if present and not JSON null; otherwise the given default is
        // returned unchanged.
        if (node.has(field) && !node.get(field).isNull()) {
            return node.get(field).asText(defaultValue);
        }
        return defaultValue;
    }
}
