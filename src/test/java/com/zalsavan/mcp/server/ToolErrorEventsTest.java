/*
 * Registers a tool provider whose two tools both fail, attaches an error listener, and then calls
 * those two tools and a missing one. Each failure must produce an event with a category, the tool
 * name and a message. The same events, in the same order, must also appear in the handler's error
 * history.
 */
package com.zalsavan.mcp.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalsavan.mcp.model.McpToolDefinition;
import com.zalsavan.mcp.server.event.ToolErrorCategory;
import com.zalsavan.mcp.server.event.ToolErrorEvent;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

class ToolErrorEventsTest {

    /** One tool that times out and one that returns an error result. */
    static class FailingTools implements ToolProvider {
        @Override
        public List<McpToolDefinition> listTools() {
            // The two definitions carry only a name; nothing else about them matters here.
            return List.of(new McpToolDefinition("slow", null, null), new McpToolDefinition("broken", null, null));
        }

        @Override
        public ToolResult executeTool(String toolName, JsonNode arguments) {
            // The word "timed out" in this exception's message is what the test expects to yield
            // the TIMEOUT category.
            if (toolName.equals("slow")) {
                throw new IllegalStateException("Upstream call timed out");
            }
            // This returns an error result instead of throwing, and the event's message field must
            // carry its text.
            return ToolResult.error("disk full");
        }
    }

    @Test
    void failingAndUnknownToolsFireCategorisedEventsAndFillTheHistory() {
        McpRequestHandler handler = new McpRequestHandler("events", "1.0.0");
        handler.addToolProvider(new FailingTools());
        // A thread-safe list is used so the assertions still hold if the handler calls listeners
        // on another thread.
        List<ToolErrorEvent> heard = new CopyOnWriteArrayList<>();
        handler.addToolErrorListener(heard::add);
        // The handshake comes first; the stdio test shows that requests sent before it are
        // refused.
        handler.processMessage("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\"}");

        McpRequestHandler.HandlerResult unknown = handler.processMessage(call(2, "nope"));
        McpRequestHandler.HandlerResult slow = handler.processMessage(call(3, "slow"));
        handler.processMessage(call(4, "broken"));

        // An unknown tool maps to HTTP 400 and a thrown exception to HTTP 500.
        assertEquals(400, assertInstanceOf(McpRequestHandler.HandlerResult.Error.class, unknown).httpStatus());
        assertEquals(500, assertInstanceOf(McpRequestHandler.HandlerResult.Error.class, slow).httpStatus());
        // Events arrive in the order of the calls: not found, timeout, and an error result counted
        // as INTERNAL.
        assertEquals(List.of(ToolErrorCategory.TOOL_NOT_FOUND, ToolErrorCategory.TIMEOUT, ToolErrorCategory.INTERNAL),
                heard.stream().map(ToolErrorEvent::category).toList());
        assertEquals(List.of("nope", "slow", "broken"), heard.stream().map(ToolErrorEvent::toolName).toList());
        assertEquals("disk full", heard.get(2).message());
        // The history holds the same events the listener heard, in the same order.
        assertEquals(heard, handler.getToolErrorHistory());
    }

    /**
     * The call has no arguments member, because none of these tools reads any.
     */
    private static String call(int id, String tool) {
        return "{\"jsonrpc\":\"2.0\",\"id\":" + id + ",\"method\":\"tools/call\",\"params\":{\"name\":\"" + tool + "\"}}";
    }
}
