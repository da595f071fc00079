package com.zalsavan.mcp.goose;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalsavan.mcp.registry.McpServerEntry;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads Goose extension JSON files from a directory and converts MCP-type extensions
 * into {@link McpServerEntry} objects for use in the ZalsaVan MCP registry.
 *
 * <p>Only extensions with {@code "type": "mcp"} are converted to MCP server entries;
 * extensions of any other type are skipped.
 */
public class GooseExtensionLoader {

    private static final Logger logger = LoggerFactory.getLogger(GooseExtensionLoader.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * A parsed Goose extension descriptor.
     *
     * @param name        extension name (from "name" field or filename)
     * @param description human-readable description
     * @param type        extension type (e.g., "mcp", "builtin", "frontend")
     * @param config      remaining key-value configuration
     */
    public record GooseExtension(
            String name,
            String description,
            String type,
            Map<String, Object> config) {
    }

    /**
     * Loads all Goose extension JSON files from the given directory.
     * Only {@code *.json} files are read; files that fail to load are skipped with a warning.
     *
     * @param dir directory containing Goose extension JSON files
     * @return list of parsed extensions (may be empty)
     * @throws IllegalArgumentException if dir is null
     * @throws IOException              if dir does not exist or cannot be read
     */
    public List<GooseExtension> loadFromDirectory(Path dir) throws IOException {
        if (dir == null) {
            throw new IllegalArgumentException("Directory must not be null");
        }
        if (!Files.isDirectory(dir)) {
            throw new IOException("Not a directory: " + dir);
        }

        logger.debug("Loading Goose extensions from: {}", dir);
        List<GooseExtension> extensions = new ArrayList<>();

        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, "*.json")) {
            for (Path file : stream) {
                try {
                    GooseExtension ext = loadExtension(file);
                    extensions.add(ext);
                } catch (IOException e) {
                    logger.warn("Failed to load extension from {}: {}", file, e.getMessage());
                }
            }
        }

        logger.debug("Loaded {} Goose extensions from {}", extensions.size(), dir);
        return extensions;
    }

    /**
     * Loads a single Goose extension from a JSON file.
     *
     * @param file path to the JSON file
     * @return parsed extension
     * @throws IllegalArgumentException if file is null
     * @throws IOException              if file cannot be read or parsed
     */
    public GooseExtension loadExtension(Path file) throws IOException {
        if (file == null) {
            throw new IllegalArgumentException("File must not be null");
        }

        logger.debug("Loading Goose extension from: {}", file);
        String content = Files.readString(file);
        JsonNode root = MAPPER.readTree(content);

        String name = textOrDefault(root, "name", file.getFileName().toString().replace(".json", ""));
        String description = textOrDefault(root, "description", "");
        String type = textOrDefault(root, "type", "mcp");

        Map<String, Object> config = new HashMap<>();
        JsonNode configNode = root.path("config");
        if (configNode.isObject()) {
            Iterator<Map.Entry<String, JsonNode>> fields = configNode.properties().iterator();
            while (fields.hasNext()) {
                var entry = fields.next();
                config.put(entry.getKey(), nodeToObject(entry.getValue()));
            }
        }

        // Also capture well-known top-level keys
        addIfPresent(config, root, "command");
        addIfPresent(config, root, "args");
        addIfPresent(config, root, "env");
        addIfPresent(config, root, "transport");
        addIfPresent(config, root, "endpoint");

        return new GooseExtension(name, description, type, config);
    }

    /**
     * Converts a GooseExtension to an McpServerEntry if the extension type is "mcp".
     *
     * @param extension the parsed Goose extension
     * @return an McpServerEntry, or empty if the extension is null or not of type "mcp"
     */
    public Optional<McpServerEntry> toServerEntry(GooseExtension extension) {
        if (extension == null) {
            return Optional.empty();
        }

        if (!"mcp".equals(extension.type())) {
            logger.debug("Skipping non-MCP extension: {} (type={})", extension.name(), extension.type());
            return Optional.empty();
        }

        String transport = extension.config().containsKey("transport")
                ? String.valueOf(extension.config().get("transport"))
                : "stdio";

        String endpoint = extension.config().containsKey("endpoint")
                ? String.valueOf(extension.config().get("endpoint"))
                : extension.config().containsKey("command")
                        ? String.valueOf(extension.config().get("command"))
                        : "";

        Map<String, String> metadata = new HashMap<>();
        metadata.put("goose_type", extension.type());
        if (extension.config().containsKey("command")) {
            metadata.put("command", String.valueOf(extension.config().get("command")));
        }

        return Optional.of(new McpServerEntry(
                extension.name(),
                extension.description(),
                "1.0.0",
                null,
                transport,
                endpoint,
                "goose",
                0.0,
                metadata));
    }

    // --- utilities ---

    private static String textOrDefault(JsonNode node, String field, String defaultVal) {
        JsonNode value = node.path(field);
        return value.isTextual() ? value.asText() : defaultVal;
    }

    private static void addIfPresent(Map<String, Object> config, JsonNode root, String field) {
        JsonNode value = root.path(field);
        if (!value.isMissingNode()) {
            config.put(field, nodeToObject(value));
        }
    }

    private static Object nodeToObject(JsonNode node) {
        if (node.isTextual()) {
            return node.asText();
        }
        if (node.isNumber()) {
            return node.numberValue();
        }
        if (node.isBoolean()) {
            return node.asBoolean();
        }
        if (node.isArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonNode item : node) {
                list.add(nodeToObject(item));
            }
            return list;
        }
        if (node.isObject()) {
            Map<String, Object> map = new HashMap<>();
            Iterator<Map.Entry<String, JsonNode>> fields = node.properties().iterator();
            while (fields.hasNext()) {
                var entry = fields.next();
                map.put(entry.getKey(), nodeToObject(entry.getValue()));
            }
            return map;
        }
        return node.asText();
    }
}
