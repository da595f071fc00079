/*
 * Tests McpClient over real and scripted transports: a child JVM running the QuickStart example
 * over stdio, a RecordingTransport that injects requests the server would send, a shell process
 * that exits mid-request, and a shell process whose first run floods stdout. The subprocess tests
 * check both the protocol results and the operating-system state, by listing this JVM's child
 * processes before and after disconnect or reconnect. Each client is connected before it is
 * initialized, and the subprocess tests disconnect in a finally block.
 */
package com.zalsavan.mcp.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.TextNode;
import com.zalsavan.mcp.JavaProcess;
import com.zalsavan.mcp.examples.QuickStart;
import com.zalsavan.mcp.model.LogLevel;
import com.zalsavan.mcp.model.McpToolDefinition;
import com.zalsavan.mcp.model.Root;
import com.zalsavan.mcp.model.SamplingResponse;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class McpClientStdioTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Test
    void usesTheExampleServerAsASubprocess() throws Exception {
        // JavaProcess.command builds a java command on the test class path, so the example server
        // runs in a separate JVM with the argument "stdio"; the 20-second timeout leaves room for
        // that JVM to start.
        McpClient client = McpClient.builder()
                .transport(StdioTransport.create(JavaProcess.command(QuickStart.class, "stdio")))
                .requestTimeout(Duration.ofSeconds(20))
                .build();
        client.connect();
        try {
            client.initialize();
            assertEquals(QuickStart.SERVER_NAME, client.getServerInfo().getName());

            // The list comparison fixes both the names and their order, so add must be listed
            // before greet.
            assertEquals(List.of("add", "greet"), client.listTools().stream().map(McpToolDefinition::getName).toList());
            // Each tool result is a list of content nodes; the first node's text holds the sum, 2
            // + 3 giving "5".
            assertEquals("5", client.executeTool("add", Map.of("a", 2, "b", 3)).get(0).get("text").asText());
            assertEquals("Hello, Ada!", client.executeTool("greet", Map.of("name", "Ada", "excited", true))
                    .get(0).get("text").asText());

            assertEquals("example://readme", client.listResources().getFirst().getUri());
            assertTrue(client.listResourceTemplates().isEmpty());
            assertTrue(client.readResource("example://readme").getFirst().getText().contains("adds numbers"));
            assertEquals("review", client.listPrompts().getFirst().getName());
            // The JSON pointer reads the text content of the first prompt message, which carries
            // the topic argument "tests".
            assertEquals("Please review tests.",
                    client.getPrompt("review", Map.of("topic", "tests")).get(0).at("/content/text").asText());
            assertEquals(List.of("example://readme"),
                    client.completeResourceUri("example://").getCompletion().getValues());
            client.setLogLevel(LogLevel.DEBUG);
            // Checking for the child JVM while still connected is what gives the later assertFalse
            // its meaning: the process existed and disconnect ended it.
            assertTrue(childJvmRunning());
        } finally {
            client.disconnect();
        }
        assertFalse(client.isConnected());
        assertFalse(childJvmRunning(), "disconnect ends the server process");
    }

    @Test
    void answersTheServersRootsAndSamplingRequests() throws Exception {
        // The responder answers nothing, so the only messages in sent are the client's replies to
        // the requests delivered below.
        RecordingTransport transport = new RecordingTransport(request -> null);
        McpClient client = McpClient.builder()
                .transport(transport)
                .roots(List.of(new Root("file:///work", "work")))
                .samplingRequestHandler(request -> new SamplingResponse("assistant",
                        new TextNode("echo " + request.getMessages().getFirst().getContent().asText()),
                        "test-model", "endTurn"))
                .build();
        client.connect();

        // The test reads transport.sent straight after the deliver calls, so it relies on the
        // client writing each reply before deliver returns; sent.get(0), get(1) and get(2) then
        // match the order of these three requests.
        transport.deliver("{\"jsonrpc\":\"2.0\",\"id\":\"r1\",\"method\":\"roots/list\"}");
        transport.deliver("{\"jsonrpc\":\"2.0\",\"id\":\"s1\",\"method\":\"sampling/createMessage\",\"params\":"
                + "{\"messages\":[{\"role\":\"user\",\"content\":\"hi\"}],\"maxTokens\":10}}");
        // No handler exists for elicitation/create, so the reply is expected to be the JSON-RPC
        // "method not found" error, code -32601.
        transport.deliver("{\"jsonrpc\":\"2.0\",\"id\":\"u1\",\"method\":\"elicitation/create\"}");

        JsonNode roots = MAPPER.readTree(transport.sent.get(0));
        assertEquals("r1", roots.get("id").asText());
        assertEquals("file:///work", roots.at("/result/roots/0/uri").asText());
        JsonNode sampling = MAPPER.readTree(transport.sent.get(1));
        // The sampling handler prefixes the first message's content with "echo ", so "hi" comes
        // back as "echo hi".
        assertEquals("echo hi", sampling.at("/result/content").asText());
        assertEquals("test-model", sampling.at("/result/model").asText());
        assertEquals(-32601, MAPPER.readTree(transport.sent.get(2)).at("/error/code").asInt());
    }

    @Test
    void aCrashedServerFailsTheWaitingRequest() throws Exception {
        // The shell reads one line, the initialize request, then exits with code 3 without
        // answering; with autoReconnect off the exit must fail the waiting request instead of
        // starting a new process.
        McpClient client = McpClient.builder()
                .transport(StdioTransport.builder().command("sh", "-c", "read line; exit 3").autoReconnect(false).build())
                .requestTimeout(Duration.ofSeconds(20))
                .build();
        client.connect();

        IOException error = assertThrows(IOException.class, client::initialize);

        assertTrue(error.getMessage().contains("exited with code: 3"), error.getMessage());
        client.disconnect();
    }

    @Test
    void aReconnectAfterAnOversizedLineStopsTheOldServerProcess(@TempDir Path dir) throws Exception {
        // Child processes that already existed are recorded so that only processes started by this
        // transport are counted below.
        Set<Long> earlier = ProcessHandle.current().children().map(ProcessHandle::pid).collect(Collectors.toSet());
        // The marker file path is passed as $0: the first run creates it and writes 16777300 x
        // characters with no newline before sleeping, and any later run finds the marker and only
        // sleeps, so exactly one reconnect is expected.
        StdioTransport transport = StdioTransport.builder()
                .command("sh", "-c", "if [ -e \"$0\" ]; then exec sleep 30; fi; touch \"$0\"; "
                        + "head -c 16777300 /dev/zero | tr '\\000' x; exec sleep 30", dir.resolve("started").toString())
                .initialRetryDelay(Duration.ofMillis(10))
                .build();
        CountDownLatch reconnected = new CountDownLatch(1);
        transport.setOnReconnect(reconnected::countDown);
        transport.connect();
        try {
            assertTrue(reconnected.await(20, TimeUnit.SECONDS));
            long running = 0;
            // Polls up to 40 times at 50 ms, about two seconds, while more than one new child is
            // alive; running keeps the last count seen.
            for (int i = 0; i < 40 && (running = ProcessHandle.current().children()
                    .filter(child -> child.isAlive() && !earlier.contains(child.pid())).count()) > 1; i++) {
                Thread.sleep(50);
            }
            // Only the replacement process may remain, so the process from the first run must have
            // been stopped when the transport reconnected.
            assertEquals(1, running);
        } finally {
            transport.disconnect();
        }
    }

    /**
     * Matches children by command line; when the platform reports none, orElse("") makes that
     * child count as not running.
     */
    private static boolean childJvmRunning() {
        return ProcessHandle.current().children().anyMatch(child -> child.isAlive()
                && child.info().commandLine().orElse("").contains(QuickStart.class.getName()));
    }
}
