/*
 * Queries a remote MCP server registry over HTTP and maps its JSON replies into McpServerEntry
 * records. Requests flow from search, getServer or listAll into fetchJson, which issues a GET with
 * a 15-second timeout and throws for non-success statuses. parseServerList and parseSingleServer
 * then find the server objects in one of several envelope shapes and hand each one to nodeToEntry.
 * Missing fields get defaults, and every entry carries this client's source name.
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
 * Client for the mcpservers.org MCP server registry.
 *
 * <p>Queries the mcpservers.org API at
 * {@link #BASE_URL}/api/servers?q={query} for matching MCP servers.
 *
 * @see <a href="https://mcpservers.org">mcpservers.org</a>
 */
public class McpServersOrgClient implements McpRegistrySource {

    private static final Logger logger = LoggerFactory.getLogger(McpServersOrgClient.class);

    private static final String BASE_URL = "https://mcpservers.org";
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(15);
    /**
     * A single static mapper is reused for all parsing, which Jackson supports across threads for
     * tree reading.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpClient httpClient;

    public McpServersOrgClient() {
        // The built client's connect timeout equals REQUEST_TIMEOUT.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(REQUEST_TIMEOUT)
                .build();
    }

    /** Constructor allowing injection of a custom HttpClient. */
    public McpServersOrgClient(HttpClient httpClient) {
        // The supplied client keeps its own connect timeout, while fetchJson still sets the
        // per-request timeout.
        this.httpClient = httpClient;
    }

    @Override
    public String getSourceName() {
        // This value is also written into the source field of every entry built by nodeToEntry.
        return "mcpservers.org";
    }

    @Override
    public List<McpServerEntry> search(String query) throws IOException {
        String url = BASE_URL + "/api/servers";
        // Only a non-blank query adds q; URLEncoder form-encodes it, so a&b becomes q=a%26b.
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
        // Catching IOException and IllegalArgumentException here maps a 404, a connection failure,
        // malformed JSON and an entry the record rejects alike to Optional.empty().
        try {
            String json = fetchJson(url);
            McpServerEntry entry = parseSingleServer(json);
            return Optional.ofNullable(entry);
        } catch (IOException | IllegalArgumentException e) {
            logger.debug("Server '{}' not found in mcpservers.org: {}", name, e.getMessage());
            return Optional.empty();
        }
    }

    @Override
    public List<McpServerEntry> listAll() throws IOException {
        // Passing an empty string routes through search with no q parameter, returning the
        // unfiltered list.
        return search("");
    }

    /**
     * Overridable in a subclass, which lets the parsing run against canned JSON without HTTP.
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

            // Only 2xx codes return a body; a 301 and a 404 both surface as an IOException naming
            // the status and URL.
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                throw new IOException("HTTP " + response.statusCode() + " from " + url);
            }
            return response.body();
        } catch (InterruptedException e) {
            // Setting the interrupt flag again keeps the interruption visible to the calling
            // thread after it is wrapped.
            Thread.currentThread().interrupt();
            throw new IOException("Request interrupted", e);
        }
    }

    List<McpServerEntry> parseServerList(String json) throws IOException {
        List<McpServerEntry> results = new ArrayList<>();
        JsonNode root = MAPPER.readTree(json);

        JsonNode serversNode;
        // The shapes are checked in order: a top-level array, then servers, then data. A root
        // object with none of them is not an array, so the result is empty.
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
                    logger.warn("Failed to parse mcpservers.org entry: {}", e.getMessage());
                }
            }
        }

        return results;
    }

    McpServerEntry parseSingleServer(String json) throws IOException {
        JsonNode root = MAPPER.readTree(json);
        JsonNode serverNode = root;
        // Prefers a server wrapper, then data, and otherwise maps the root; the chosen node must
        // yield a non-blank name, or McpServerEntry throws.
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
        // Nested defaults give endpoint priority, then url, then command, so an entry with only
        // command set gets that command as its endpoint.
        String endpoint = textOrDefault(node, "endpoint",
                textOrDefault(node, "url", textOrDefault(node, "command", "")));
        // A missing rating is 0.0, which lies within the record's allowed range.
        double rating = node.has("rating") ? node.get("rating").asDouble(0.0) : 0.0;

        Map<String, String> metadata = new HashMap<>();
        // Each value in the metadata object is stored through asText, so numbers and booleans
        // become their text form.
        if (node.has("metadata") && node.get("metadata").isObject()) {
            node.get("metadata").properties().iterator()
                    .forEachRemaining(field -> metadata.put(field.getKey(), field.getValue().asText()));
        }
        // author and homepage are added last and replace any same-named keys taken from metadata.
        if (node.has("author")) {
            metadata.put("author", node.get("author").asText());
        }
        if (node.has("homepage")) {
            metadata.put("homepage", node.get("homepage").asText());
        }

        // protocolVersion is passed as null, which McpProtocolVersion.isCompatible treats as
        // compatible.
        return new McpServerEntry(
                name, description, version, null, transport, endpoint,
                getSourceName(), rating, metadata);
    }

    private String textOrDefault(JsonNode node, String field, String defaultValue) {
        // An absent field and an explicit JSON null both fall back to the default; for example, a
        // missing version becomes empty text.
        if (node.has(field) && !node.get(field).isNull()) {
            return node.get(field).asText(defaultValue);
        }
        return defaultValue;
    }
}
