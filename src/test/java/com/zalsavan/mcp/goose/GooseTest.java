/*
 * Exercises GooseExtensionLoader and ZalsaVanGooseExtension. The loader reads one JSON file per
 * extension from a directory and turns only those of type mcp into McpServerEntry records.
 * ZalsaVanGooseExtension builds a manifest of a connected client's tools. The manifest test runs a
 * real HttpMcpServer with the QuickStart example tools and reads the manifest back as JSON to
 * check names and parameter types.
 */
package com.zalsavan.mcp.goose;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalsavan.mcp.client.McpClient;
import com.zalsavan.mcp.client.StreamableHttpTransport;
import com.zalsavan.mcp.examples.QuickStart;
import com.zalsavan.mcp.registry.McpServerEntry;
import com.zalsavan.mcp.server.HttpMcpServer;
import com.zalsavan.mcp.server.ZalsaVanToolProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GooseTest {

    @Test
    void loadsExtensionFilesAndMapsMcpOnesToServerEntries(@TempDir Path dir) throws Exception {
        // Three files cover the cases: an mcp extension with a command and args, a builtin one,
        // and one that is not valid JSON. The broken file must be skipped rather than fail the
        // whole load.
        Files.writeString(dir.resolve("files.json"),
                "{\"name\":\"files\",\"description\":\"File tools\",\"type\":\"mcp\",\"command\":\"npx\",\"args\":[\"-y\",\"files\"]}");
        Files.writeString(dir.resolve("dev.json"), "{\"name\":\"developer\",\"type\":\"builtin\"}");
        Files.writeString(dir.resolve("broken.json"), "this is not JSON {");
        GooseExtensionLoader loader = new GooseExtensionLoader();

        // Sorting by name removes any dependence on directory listing order, so index 0 is
        // developer and index 1 is files.
        List<GooseExtensionLoader.GooseExtension> extensions = loader.loadFromDirectory(dir).stream()
                .sorted(Comparator.comparing(GooseExtensionLoader.GooseExtension::name)).toList();

        assertEquals(List.of("developer", "files"), extensions.stream().map(GooseExtensionLoader.GooseExtension::name).toList());
        // A builtin extension yields no server entry.
        assertTrue(loader.toServerEntry(extensions.get(0)).isEmpty());
        McpServerEntry files = loader.toServerEntry(extensions.get(1)).orElseThrow();
        // A command-based extension maps to the stdio transport, with the command as its endpoint
        // and goose as its source. The args stay in the extension's raw config.
        assertEquals("stdio", files.transport());
        assertEquals("npx", files.endpoint());
        assertEquals("goose", files.source());
        assertEquals(List.of("-y", "files"), extensions.get(1).config().get("args"));
    }

    @Test
    void manifestListsTheConnectedServersToolsWithSchemas() throws Exception {
        HttpMcpServer server = HttpMcpServer.builder()
                .serverName(QuickStart.SERVER_NAME)
                .addToolProvider(ZalsaVanToolProvider.fromPojos(new QuickStart.ExampleTools()))
                .build();
        server.start();
        McpClient client = new McpClient(StreamableHttpTransport.builder()
                .endpoint("http://127.0.0.1:" + server.getPort() + "/mcp").build());
        try {
            client.connect();
            client.initialize();

            ZalsaVanGooseExtension.ExtensionManifest manifest = ZalsaVanGooseExtension.generateManifest(client);
            JsonNode json = new ObjectMapper().readTree(ZalsaVanGooseExtension.toJson(manifest));

            assertEquals(QuickStart.SERVER_NAME, json.get("name").asText());
            // The JSON Pointer paths expect add at index 0 with an integer parameter a, and the
            // second tool with a boolean parameter excited.
            assertEquals("add", json.at("/tools/0/name").asText());
            assertEquals("integer", json.at("/tools/0/inputSchema/properties/a/type").asText());
            assertEquals("boolean", json.at("/tools/1/inputSchema/properties/excited/type").asText());
        } finally {
            client.disconnect();
            server.stop();
        }
    }
}
