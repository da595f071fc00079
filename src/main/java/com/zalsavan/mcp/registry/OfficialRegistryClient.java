/*
 * Fetches MCP server listings from the official registry over HTTP GET and turns the JSON into
 * McpServerEntry objects tagged with the source name "official". search and getServer build a URL
 * under BASE_URL, fetchJson sends it and rejects non-2xx statuses, and parseServerList or
 * parseSingleServer unwrap the payload before nodeToEntry maps each object field by field. The
 * HttpClient is the only instance state and is only read after construction; the ObjectMapper is
 * static and shared. search and listAll let failures surface as IOException, while getServer turns
 * any IOException, including one from malformed JSON, and an invalid entry into an empty result.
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
 * Client for the official MCP registry at registry.modelcontextprotocol.io.
 * Uses the Java standard library {@link HttpClient}.
 *
 * @see McpRegistrySource
 */
public class OfficialRegistryClient implements McpRegistrySource {

    private static final Logger logger = LoggerFactory.getLogger(OfficialRegistryClient.class);

    private static final String BASE_URL = "https://registry.modelcontextprotocol.io";
    /**
     * Used twice: as the connect timeout of the default client and as every request's timeout in
     * fetchJson. An injected client keeps its own connect timeout but still gets this request
     * timeout.
     */
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(15);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpClient httpClient;

    // ── Constructors ───────────────────────────────────────────────────────

    public OfficialRegistryClient() {
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(REQUEST_TIMEOUT)
                .build();
    }

    /** Allows injecting a custom HttpClient. */
    public OfficialRegistryClient(HttpClient httpClient) {
        // The argument is stored as given; a null client fails only later, when fetchJson calls
        // send.
        this.httpClient = httpClient;
    }

    // ── McpRegistrySource ──────────────────────────────────────────────────

    @Override
    public String getSourceName() {
        return "official";
    }

    /**
     * A null or blank query omits the q parameter entirely, so "" and "  " both request the
     * unfiltered list; otherwise the query is form-encoded, e.g. "file system" becomes
     * "?q=file+system".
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
        // URLEncoder keeps the name inside one path segment, e.g. "org/tool" is sent as
        // "org%2Ftool". A null name throws NullPointerException during encoding, before any
        // request and outside the catch below.
        String url = BASE_URL + "/api/servers/" + URLEncoder.encode(name, StandardCharsets.UTF_8)
                .replace("+", "%20");
        try {
            String json = fetchJson(url);
            McpServerEntry entry = parseSingleServer(json);
            // nodeToEntry never returns null, so a successful fetch and parse yields a present
            // Optional unless the record rejects the entry (no name, or a rating outside 0 to 5).
            return Optional.ofNullable(entry);
        } catch (IOException | IllegalArgumentException e) {
            // Specific endpoint returned non-2xx or failed — treat as "not found"
            logger.debug("Server '{}' not found in official registry: {}", name, e.getMessage());
            return Optional.empty();
        }
    }

    @Override
    public List<McpServerEntry> listAll() throws IOException {
        // Passing "" reaches the blank-query branch of search, so the request goes to /api/servers
        // with no parameters.
        return search(""); // empty query returns all
    }

    // ── HTTP layer ──────────────────────────────────────────────────────────

    /**
     * Sends a GET request to the given URL and returns the response body as a string.
     *
     * @throws IOException on network error or non-2xx response
     */
    protected String fetchJson(String url) throws IOException {
        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .timeout(REQUEST_TIMEOUT)
                    .header("Accept", "application/json")
                    .GET()
                    .build();

            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            // Any status outside 200–299 becomes an IOException naming the code and URL, e.g.
            // "HTTP 404 from …/api/servers/x". The default client built above does not follow
            // redirects, so a 3xx lands here too.
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                throw new IOException("HTTP " + response.statusCode() + " from " + url);
            }
            return response.body();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting to IOException, so callers that only
            // catch IOException still leave the thread marked as interrupted.
            Thread.currentThread().interrupt();
            throw new IOException("Request interrupted", e);
        }
    }

    // ── Parsing ─────────────────────────────────────────────────────────────

    /**
     * Parses the response from GET /api/servers.
     * Accepts a top-level JSON array, `{"servers": [...]}` or `{"data": [...]}`.
     */
    List<McpServerEntry> parseServerList(String json) throws IOException {
        List<McpServerEntry> results = new ArrayList<>();
        JsonNode root = MAPPER.readTree(json);

        JsonNode serversNode;
        // The checks run in this order, so a top-level array wins, and an object holding both
        // "servers" and "data" is read from "servers".
        if (root.isArray()) {
            serversNode = root;
        } else if (root.has("servers")) {
            serversNode = root.get("servers");
        } else if (root.has("data")) {
            serversNode = root.get("data");
        } else {
            // An object without either key is not an array, so the check below skips the loop and
            // an empty list is returned instead of an error; {"items":[...]} gives no entries.
            serversNode = root; // try to interpret root itself
        }

        if (serversNode != null && serversNode.isArray()) {
            for (JsonNode node : serversNode) {
                // Each element is mapped on its own; one that throws is logged and dropped, so one
                // bad record does not lose the rest. A document that is not valid JSON still fails
                // in readTree and propagates to search.
                try {
                    McpServerEntry entry = nodeToEntry(node);
                    results.add(entry);
                } catch (Exception e) {
                    logger.warn("Failed to parse server entry: {}", e.getMessage());
                }
            }
        }
        return results;
    }

    /**
     * Parses a single server object from GET /api/servers/{name}.
     */
    McpServerEntry parseSingleServer(String json) throws IOException {
        JsonNode root = MAPPER.readTree(json);
        // A wrapper is picked by key presence alone, "server" before "data"; anything else is
        // mapped as the entry itself.
        JsonNode serverNode = root;

        // Some registries wrap the entry
        if (root.has("server")) {
            serverNode = root.get("server");
        } else if (root.has("data")) {
            serverNode = root.get("data");
        }

        return nodeToEntry(serverNode);
    }

    private McpServerEntry nodeToEntry(JsonNode node) {
        // Missing or JSON-null fields fall back to defaults, so an entry can have the name "".
        // That value still becomes the dedup key in UnifiedMcpRegistry.
        String name = textOrDefault(node, "name", "");
        String description = textOrDefault(node, "description", "");
        String version = textOrDefault(node, "version", "");
        // A missing transport is reported as "stdio".
        String transport = textOrDefault(node, "transport", "stdio");
        String endpoint = textOrDefault(node, "endpoint",
                textOrDefault(node, "url",
                        textOrDefault(node, "command", "")));
        // asDouble(0.0) converts numbers and numeric text, e.g. "4.5" to 4.5, and gives 0.0
        // otherwise, so a missing rating sorts after any positive one in UnifiedMcpRegistry's
        // ordering.
        double rating = node.has("rating") ? node.get("rating").asDouble(0.0) : 0.0;

        // Fields of the nested metadata object are copied first as text, then top-level author,
        // homepage and repository are written over them, so
        // {"metadata":{"author":"a"},"author":"b"} ends with author "b".
        Map<String, String> metadata = new HashMap<>();
        if (node.has("metadata") && node.get("metadata").isObject()) {
            node.get("metadata").properties().iterator().forEachRemaining(
                    field -> metadata.put(field.getKey(), field.getValue().asText()));
        }
        if (node.has("author")) metadata.put("author", node.get("author").asText());
        if (node.has("homepage")) metadata.put("homepage", node.get("homepage").asText());
        if (node.has("repository")) metadata.put("repository", node.get("repository").asText());

        // The fourth argument is always null here. The source comes from getSourceName, which is
        // the key UnifiedMcpRegistry uses to look up this client's priority.
        return new McpServerEntry(name, description, version, null, transport, endpoint,
                getSourceName(), rating, metadata);
    }

    /**
     * Presence alone is not enough: an explicit JSON null also yields the default. Non-text
     * scalars come back as their text, e.g. "version": 2 becomes "2".
     */
    private String textOrDefault(JsonNode node, String field, String defaultValue) {
        if (node.has(field) && !node.get(field).isNull()) {
            return node.get(field).asText(defaultValue);
        }
        return defaultValue;
    }
}
