/*
 * Drives a fully built McpServer over in-memory streams, sending newline-separated JSON-RPC
 * messages and reading one JSON reply per output line. The input order matters: a request sent
 * before initialize, the handshake, then one call to each capability, and last an unknown method.
 * Reply i is matched to request i because the notification gets no reply and every other message
 * gets one.
 */
package com.zalsavan.mcp.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalsavan.mcp.examples.QuickStart;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class McpServerStdioTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Test
    void servesToolsResourcesPromptsAndCompletionOverStdio() throws Exception {
        McpServer server = McpServer.builder()
                .serverName("stdio-test")
                .addToolProvider(ZalsaVanToolProvider.fromPojos(new QuickStart.ExampleTools()))
                .addResourceProvider(new QuickStart.ExampleResources())
                .addPromptProvider(new QuickStart.ExamplePrompts())
                .build();
        // There are nine messages and eight replies; id 1 comes before initialize on purpose, to
        // show a request that arrives too early.
        String input = String.join("\n",
                "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"tools/list\"}",
                "{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"initialize\",\"params\":{\"protocolVersion\":\"2024-11-05\"}}",
                "{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\"}",
                "{\"jsonrpc\":\"2.0\",\"id\":3,\"method\":\"tools/list\"}",
                "{\"jsonrpc\":\"2.0\",\"id\":4,\"method\":\"tools/call\",\"params\":{\"name\":\"add\",\"arguments\":{\"a\":40,\"b\":2}}}",
                "{\"jsonrpc\":\"2.0\",\"id\":5,\"method\":\"resources/read\",\"params\":{\"uri\":\"example://readme\"}}",
                "{\"jsonrpc\":\"2.0\",\"id\":6,\"method\":\"prompts/get\",\"params\":{\"name\":\"review\",\"arguments\":{\"topic\":\"the budget\"}}}",
                "{\"jsonrpc\":\"2.0\",\"id\":7,\"method\":\"completion/complete\",\"params\":{\"ref\":{\"type\":\"ref/resource\"},\"argument\":{\"name\":\"uri\",\"value\":\"example://r\"}}}",
                "{\"jsonrpc\":\"2.0\",\"id\":8,\"method\":\"no/such\"}");
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        // The output is read as soon as start returns, so this relies on start reading the input
        // stream to its end and writing every reply before it returns.
        server.start(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)), output);

        List<JsonNode> replies = new ArrayList<>();
        // Each reply must fit on one line, since the output is split on newlines and each piece is
        // parsed as a separate JSON document.
        for (String line : output.toString(StandardCharsets.UTF_8).split("\n")) {
            replies.add(MAPPER.readTree(line));
        }
        assertEquals(8, replies.size(), "the notification gets no reply");
        // tools/list sent before initialize gets error -32602 and is not served.
        assertEquals(-32602, replies.get(0).at("/error/code").asInt());
        assertEquals("stdio-test", replies.get(1).at("/result/serverInfo/name").asText());
        assertEquals("2024-11-05", replies.get(1).at("/result/protocolVersion").asText());
        // The capabilities reflect the providers passed to the builder, so both tools and prompts
        // must appear.
        assertTrue(replies.get(1).at("/result/capabilities").has("tools"));
        assertTrue(replies.get(1).at("/result/capabilities").has("prompts"));
        assertEquals(2, replies.get(2).at("/result/tools").size());
        // The add tool is called with a=40 and b=2, and its result comes back as the text "42".
        assertEquals("42", replies.get(3).at("/result/content/0/text").asText());
        assertEquals("This server adds numbers and greets people.", replies.get(4).at("/result/contents/0/text").asText());
        assertEquals("Please review the budget.", replies.get(5).at("/result/messages/0/content/text").asText());
        assertEquals("example://readme", replies.get(6).at("/result/completion/values/0").asText());
        // An unknown method gives -32601, which is not the -32602 returned for the early request.
        assertEquals(-32601, replies.get(7).at("/error/code").asInt());
    }
}
