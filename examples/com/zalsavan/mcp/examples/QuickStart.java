package com.zalsavan.mcp.examples;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalsavan.mcp.client.McpClient;
import com.zalsavan.mcp.client.StreamableHttpTransport;
import com.zalsavan.mcp.model.McpToolDefinition;
import com.zalsavan.mcp.model.Prompt;
import com.zalsavan.mcp.model.Resource;
import com.zalsavan.mcp.model.ResourceContent;
import com.zalsavan.mcp.server.HttpMcpServer;
import com.zalsavan.mcp.server.McpServer;
import com.zalsavan.mcp.server.PromptProvider;
import com.zalsavan.mcp.server.ResourceProvider;
import com.zalsavan.mcp.server.ZalsaVanToolProvider;
import com.zalsavan.tools.method.Tool;

import java.util.List;
import java.util.Map;

/**
 * The library's start: a POJO with two {@link Tool} methods, one resource and one prompt, served
 * over MCP.
 *
 * <ul>
 *   <li>{@code QuickStart stdio}: serves them with {@link McpServer} on stdin/stdout, for any MCP
 *       host (or {@link com.zalsavan.mcp.client.StdioTransport}) to launch.</li>
 *   <li>{@code QuickStart [a b]}: starts {@link HttpMcpServer} on a free port, connects an
 *       {@link McpClient} over {@link StreamableHttpTransport}, lists the tools, calls {@code add}
 *       with {@code a} and {@code b} (default 2 and 3), prints the results and stops.</li>
 * </ul>
 */
public class QuickStart {

    public static final String SERVER_NAME = "zalsavan-quickstart";

    /** The tools: each public {@code @Tool} method becomes an MCP tool. */
    public static class ExampleTools {

        @Tool(description = "Adds two whole numbers", idempotent = true)
        public int add(int a, int b) {
            return a + b;
        }

        @Tool(description = "Greets someone by name")
        public String greet(String name, boolean excited) {
            return "Hello, " + name + (excited ? "!" : ".");
        }
    }

    /** One readable text resource. */
    public static class ExampleResources implements ResourceProvider {

        static final String README_URI = "example://readme";

        @Override
        public List<Resource> listResources() {
            return List.of(new Resource(README_URI, "readme", "About this example", "text/plain"));
        }

        @Override
        public List<ResourceContent> readResource(String uri) throws ResourceNotFoundException {
            if (!README_URI.equals(uri)) {
                throw new ResourceNotFoundException(uri);
            }
            return List.of(new ResourceContent(uri, "text/plain", "This server adds numbers and greets people."));
        }
    }

    /** One prompt with a required argument. */
    public static class ExamplePrompts implements PromptProvider {

        @Override
        public List<Prompt> listPrompts() {
            return List.of(new Prompt("review", "Asks for a review of a topic",
                    List.of(new Prompt.PromptArgument("topic", "What to review", true))));
        }

        @Override
        public PromptResult getPrompt(String promptName, Map<String, String> arguments) {
            String topic = arguments.get("topic");
            if (topic == null) {
                return PromptResult.error("Missing argument: topic");
            }
            return PromptResult.messages(List.of(PromptMessage.user("Please review " + topic + ".")));
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 0 && "stdio".equals(args[0])) {
            McpServer.builder()
                    .serverName(SERVER_NAME)
                    .addToolProvider(ZalsaVanToolProvider.fromPojos(new ExampleTools()))
                    .addResourceProvider(new ExampleResources())
                    .addPromptProvider(new ExamplePrompts())
                    .build()
                    .start();
            return;
        }

        int a = args.length > 0 ? Integer.parseInt(args[0]) : 2;
        int b = args.length > 1 ? Integer.parseInt(args[1]) : 3;

        HttpMcpServer server = HttpMcpServer.builder()
                .serverName(SERVER_NAME)
                .addToolProvider(ZalsaVanToolProvider.fromPojos(new ExampleTools()))
                .addResourceProvider(new ExampleResources())
                .addPromptProvider(new ExamplePrompts())
                .build();
        server.start();
        McpClient client = new McpClient(StreamableHttpTransport.builder()
                .endpoint("http://localhost:" + server.getPort() + "/mcp")
                .build());
        try {
            client.connect();
            client.initialize();
            for (McpToolDefinition tool : client.listTools()) {
                System.out.println("Tool: " + tool.getName() + " - " + tool.getDescription());
            }
            JsonNode result = client.executeTool("add", Map.of("a", a, "b", b));
            System.out.println("add(" + a + ", " + b + ") = " + result.get(0).get("text").asText());
        } finally {
            client.disconnect();
            server.stop();
        }
    }
}
