/*
 * Describes one tool for a tool listing: its name, description, input JSON Schema and an optional
 * annotations map, bound to JSON by Jackson. It can be filled three ways: by Jackson through the
 * no-arg constructor and setters, by the three-argument constructor with a ready schema node, or
 * by the Builder. The Builder turns a plain map schema into a JsonNode with a shared mapper.
 * Annotations start null and are created only when a hint is set, so a definition without hints
 * writes no annotations key.
 */
package com.zalsavan.mcp.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tool definition as listed by {@code tools/list}
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class McpToolDefinition {

    /**
     * Shared by every Builder and used only to convert map schemas into trees.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @JsonProperty("name")
    private String name;

    @JsonProperty("description")
    private String description;

    @JsonProperty("inputSchema")
    private JsonNode inputSchema;

    /**
     * Stays null until idempotentHint is called; a LinkedHashMap then keeps the hints in insertion
     * order.
     */
    @JsonProperty("annotations")
    private Map<String, Object> annotations;

    public McpToolDefinition() {
    }

    public McpToolDefinition(String name, String description, JsonNode inputSchema) {
        this.name = name;
        this.description = description;
        this.inputSchema = inputSchema;
    }

    /**
     * Create a builder
     */
    public static Builder builder() {
        return new Builder();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public JsonNode getInputSchema() {
        return inputSchema;
    }

    public void setInputSchema(JsonNode inputSchema) {
        this.inputSchema = inputSchema;
    }

    public Map<String, Object> getAnnotations() {
        return annotations;
    }

    public void setAnnotations(Map<String, Object> annotations) {
        this.annotations = annotations;
    }

    /**
     * Builder for tool definitions
     */
    public static class Builder {
        /**
         * The Builder wraps a single instance, and build hands back that same object. Calling a
         * Builder method after build, or calling build twice, changes or returns one shared
         * definition.
         */
        private final McpToolDefinition definition = new McpToolDefinition();

        public Builder name(String name) {
            definition.name = name;
            return this;
        }

        public Builder description(String description) {
            definition.description = description;
            return this;
        }

        /**
         * Set the input schema from a JSON Schema object given as a map
         */
        public Builder inputSchema(Map<String, Object> schema) {
            // Converts the nested maps and lists into a tree. For example, Map.of("type",
            // "object") becomes the node {"type":"object"}.
            definition.inputSchema = MAPPER.valueToTree(schema);
            return this;
        }

        /**
         * Mark the tool as idempotent (annotation {@code idempotentHint})
         */
        public Builder idempotentHint(boolean idempotent) {
            // Creates the map lazily so that definitions without hints keep annotations null and
            // omit the key.
            if (definition.annotations == null) {
                definition.annotations = new LinkedHashMap<>();
            }
            // Calling this again overwrites the same key, so the last value wins.
            definition.annotations.put("idempotentHint", idempotent);
            return this;
        }

        /**
         * Returns the Builder's own instance, not a copy.
         */
        public McpToolDefinition build() {
            return definition;
        }
    }
}
