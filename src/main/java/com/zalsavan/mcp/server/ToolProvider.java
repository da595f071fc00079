/*
 * Defines what a tool source must provide: listing tool definitions and executing a tool by name
 * with JSON arguments. ToolResult is the common return type. Its factories build content in the
 * text shape, an array of one {"type":"text","text":...} object, for plain text and for errors, or
 * store a ready-made content node for success. An error result carries its message twice, as the
 * error field and as the content text, so a caller that reads only the content still sees why the
 * call failed.
 */
package com.zalsavan.mcp.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalsavan.mcp.model.McpToolDefinition;

import java.util.List;

/**
 * Interface for providing MCP tools to clients.
 *
 * <p>Implementations should return the set of available tools and
 * execute specific tools upon request. {@link ZalsaVanToolProvider}
 * is an implementation backed by ZalsaVan tool methods.</p>
 */
public interface ToolProvider {

    /**
     * Returns the list of available tools.
     *
     * @return list of tool definitions, never {@code null}
     */
    List<McpToolDefinition> listTools();

    /**
     * Executes the tool with the given name and arguments.
     *
     * @param toolName the tool name
     * @param arguments the tool arguments as a JSON object
     * @return the tool execution result
     */
    ToolResult executeTool(String toolName, JsonNode arguments);

    /**
     * Represents the result of a tool execution.
     *
     * <p>A tool result contains a content node; on failure it also carries an
     * error message, and the content holds that message as a text item.</p>
     */
    class ToolResult {

        /**
         * Used only to create fresh nodes, never to parse or serialize.
         */
        private static final ObjectMapper MAPPER = new ObjectMapper();

        private final boolean success;
        private final JsonNode content;
        private final String error;
        /**
         * Every factory sets this to the opposite of success, so the two flags always disagree.
         */
        private final boolean isError;

        /**
         * Private, so results exist only in the three shapes the factories build.
         */
        private ToolResult(boolean success, JsonNode content, String error, boolean isError) {
            this.success = success;
            this.content = content;
            this.error = error;
            this.isError = isError;
        }

        /**
         * Creates a successful tool result with a single text content item.
         *
         * @param text the result text
         * @return the tool result
         */
        public static ToolResult text(String text) {
            // For example, text("ok") gives content [{"type":"text","text":"ok"}].
            ArrayNode contentArray = MAPPER.createArrayNode();
            ObjectNode contentNode = MAPPER.createObjectNode();
            contentNode.put("type", "text");
            contentNode.put("text", text);
            contentArray.add(contentNode);
            return new ToolResult(true, contentArray, null, false);
        }

        /**
         * Creates a successful tool result with a pre-built content node.
         *
         * @param content the content node
         * @return the tool result
         */
        public static ToolResult success(JsonNode content) {
            // The node is stored as given, with no check on its shape and no copy.
            return new ToolResult(true, content, null, false);
        }

        /**
         * Creates an error tool result.
         *
         * @param errorMessage the error message
         * @return the tool result
         */
        public static ToolResult error(String errorMessage) {
            // For example, error("boom") gives content [{"type":"text","text":"boom"}] with error
            // set to "boom".
            ArrayNode contentArray = MAPPER.createArrayNode();
            ObjectNode contentNode = MAPPER.createObjectNode();
            contentNode.put("type", "text");
            contentNode.put("text", errorMessage);
            contentArray.add(contentNode);
            return new ToolResult(false, contentArray, errorMessage, true);
        }

        /** @return {@code true} if the tool execution was successful */
        public boolean isSuccess() { return success; }

        /** @return the content node */
        public JsonNode getContent() { return content; }

        /** @return the error message, or {@code null} if successful */
        public String getError() { return error; }

        /** @return {@code true} if this result is an error */
        public boolean isError() { return isError; }
    }
}
