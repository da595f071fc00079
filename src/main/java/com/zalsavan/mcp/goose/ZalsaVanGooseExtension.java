package com.zalsavan.mcp.goose;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.zalsavan.mcp.client.McpClient;
import com.zalsavan.mcp.model.McpToolDefinition;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates a Goose extension manifest from a connected MCP server.
 * The manifest describes all tools available from the MCP server.
 */
public class ZalsaVanGooseExtension {

    private static final Logger logger = LoggerFactory.getLogger(ZalsaVanGooseExtension.class);
    private static final ObjectMapper MAPPER = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

    private ZalsaVanGooseExtension() {
    }

    /**
     * Represents a Goose extension manifest containing metadata and tool definitions.
     *
     * @param name        extension name
     * @param version     extension version
     * @param description human-readable description
     * @param tools       list of tool descriptors extracted from the MCP server
     */
    public record ExtensionManifest(
            String name,
            String version,
            String description,
            List<ExtensionTool> tools) {
    }

    /**
     * A single tool within the Goose extension manifest.
     *
     * @param name        tool name
     * @param description tool description
     * @param inputSchema JSON Schema describing the tool's input parameters
     */
    public record ExtensionTool(
            String name,
            String description,
            JsonNode inputSchema) {
    }

    /**
     * Enumerates the tools of the MCP server via the given client
     * and produces a Goose extension manifest.
     *
     * @param client a connected MCP client
     * @return the extension manifest
     * @throws IllegalArgumentException if client is null
     * @throws IOException              if tool enumeration fails
     */
    public static ExtensionManifest generateManifest(McpClient client) throws IOException {
        if (client == null) {
            throw new IllegalArgumentException("McpClient must not be null");
        }

        logger.debug("Generating Goose extension manifest from MCP server");

        List<McpToolDefinition> mcpTools = client.listTools();
        List<ExtensionTool> tools = new ArrayList<>();

        for (McpToolDefinition mcpTool : mcpTools) {
            tools.add(new ExtensionTool(
                    mcpTool.getName(),
                    mcpTool.getDescription(),
                    mcpTool.getInputSchema()));
        }

        String serverName = "zalsavan";
        String serverVersion = "1.0.0";
        if (client.getServerInfo() != null) {
            serverName = client.getServerInfo().getName();
            serverVersion = client.getServerInfo().getVersion();
        }

        ExtensionManifest manifest = new ExtensionManifest(
                serverName,
                serverVersion,
                "ZalsaVan MCP tools exposed as Goose extension",
                tools);

        logger.debug("Generated manifest with {} tools", tools.size());
        return manifest;
    }

    /**
     * Serializes the extension manifest to a pretty-printed JSON string.
     *
     * @param manifest the manifest to serialize
     * @return JSON string
     * @throws IllegalArgumentException if manifest is null
     * @throws IOException              if serialization fails
     */
    public static String toJson(ExtensionManifest manifest) throws IOException {
        if (manifest == null) {
            throw new IllegalArgumentException("Manifest must not be null");
        }
        return MAPPER.writeValueAsString(manifest);
    }
}
