/*
 * Checks ZalsaVanToolProvider built from annotated objects and from a dynamic tool. Listing must
 * give the names, JSON Schemas and idempotency annotations, and execution must turn JSON arguments
 * into the method's parameters and return the result as text content. Failures come back as error
 * results, not exceptions.
 */
package com.zalsavan.mcp.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalsavan.mcp.examples.QuickStart;
import com.zalsavan.mcp.model.McpToolDefinition;
import com.zalsavan.mcp.testing.McpSchemaValidator;
import com.zalsavan.tools.method.DynamicToolMethod;
import com.zalsavan.tools.method.Tool;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ZalsaVanToolProviderTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Test
    void listsToolMethodsWithSchemasAndCallsThemWithConvertedArguments() throws Exception {
        ZalsaVanToolProvider provider = ZalsaVanToolProvider.fromPojos(new QuickStart.ExampleTools());

        List<McpToolDefinition> tools = provider.listTools();
        // The tools are listed in this order, so index 0 is add and index 1 is greet.
        assertEquals(List.of("add", "greet"), tools.stream().map(McpToolDefinition::getName).toList());
        JsonNode greet = MAPPER.valueToTree(tools.get(1));
        // Each parameter is listed under required, including the boolean excited.
        assertEquals(MAPPER.readTree("{\"type\":\"object\",\"properties\":{\"name\":{\"type\":\"string\"},"
                + "\"excited\":{\"type\":\"boolean\"}},\"required\":[\"name\",\"excited\"]}"), greet.get("inputSchema"));
        // The serialized definition must also pass the project's own schema validator with no
        // faults.
        assertTrue(McpSchemaValidator.validateToolDefinition(greet).isEmpty());
        // Only a tool marked idempotent gets an annotations map, holding idempotentHint=true.
        assertEquals(true, tools.get(0).getAnnotations().get("idempotentHint"));
        assertNull(tools.get(1).getAnnotations(), "no hint on a tool that is not idempotent");

        // 3 + 4 is returned as the text "7", so numeric results are turned into their string form.
        assertEquals("7", text(provider.executeTool("add", MAPPER.readTree("{\"a\":3,\"b\":4}"))));
        assertEquals("Hello, Bo.", text(provider.executeTool("greet", MAPPER.readTree("{\"name\":\"Bo\",\"excited\":false}"))));
    }

    @Test
    void unknownToolsAndNonObjectArgumentsGiveErrorResults() throws Exception {
        ZalsaVanToolProvider provider = ZalsaVanToolProvider.fromPojos(new QuickStart.ExampleTools());

        // These cover three kinds of failure: a name that is not registered, arguments that are
        // not an object, and an argument that cannot be converted.
        ToolProvider.ToolResult unknown = provider.executeTool("subtract", MAPPER.readTree("{}"));
        ToolProvider.ToolResult array = provider.executeTool("add", MAPPER.readTree("[1,2]"));
        ToolProvider.ToolResult wrongType = provider.executeTool("add", MAPPER.readTree("{\"a\":\"x\",\"b\":1}"));

        assertTrue(unknown.isError());
        // Unknown tools put their message in getError.
        assertEquals("Unknown tool: subtract", unknown.getError());
        assertTrue(array.isError());
        // An array-shaped argument is rejected with the message in the text content, not in
        // getError.
        assertEquals("Tool arguments must be a JSON object", text(array));
        assertTrue(wrongType.isError());
        // A conversion failure, here "x" for an int, is reported under the "Tool execution failed"
        // prefix.
        assertTrue(wrongType.getError().startsWith("Tool execution failed"));
    }

    @Test
    void dynamicToolsRunTheirHandler() throws Exception {
        // The handler returns a Map, and the assertion below expects it serialized as JSON text.
        ZalsaVanToolProvider provider = ZalsaVanToolProvider.fromDynamic(DynamicToolMethod.builder("shout")
                .description("Upper-cases a word")
                .parametersSchema(Map.of("type", "object"))
                .handler(args -> Map.of("word", String.valueOf(args.get("word")).toUpperCase()))
                .build());

        assertEquals("shout", provider.listTools().getFirst().getName());
        // The argument "hey" becomes {"word":"HEY"}.
        assertEquals("{\"word\":\"HEY\"}", text(provider.executeTool("shout", MAPPER.readTree("{\"word\":\"hey\"}"))));
    }

    /** Not public: its tools must still be callable. */
    static class Doubler {
        /**
         * With n=3 this returns 6, which comes back as the text "6".
         */
        @Tool
        public int twice(int n) {
            return 2 * n;
        }
    }

    @Test
    void toolsOfAClassThatIsNotPublicAreCalled() throws Exception {
        ZalsaVanToolProvider provider = ZalsaVanToolProvider.fromPojos(new Doubler());

        assertEquals("6", text(provider.executeTool("twice", MAPPER.readTree("{\"n\":3}"))));
    }

    /**
     * This reads the text field of the first content item, so it fails on a result with empty
     * content.
     */
    private static String text(ToolProvider.ToolResult result) {
        return result.getContent().get(0).get("text").asText();
    }
}
