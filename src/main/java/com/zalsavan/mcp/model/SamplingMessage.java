/*
 * Holds one message of a sampling conversation as a role string and a JSON content node, read by
 * Jackson with unknown properties ignored. The user and assistant shortcuts fill in the role and
 * wrap plain text as a text node.
 */
package com.zalsavan.mcp.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.TextNode;

/**
 * Message for LLM sampling
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SamplingMessage {
    
    @JsonProperty("role")
    private String role;
    
    /**
     * Kept as a raw JsonNode, so content of any JSON shape is stored without interpretation.
     */
    @JsonProperty("content")
    private JsonNode content;
    
    public SamplingMessage() {
    }
    
    public SamplingMessage(String role, JsonNode content) {
        this.role = role;
        this.content = content;
    }
    
    /**
     * Create a user message with text content
     */
    public static SamplingMessage user(String text) {
        // Builds through the no-argument constructor and sets the fields directly, so the text
        // becomes a JSON string node.
        SamplingMessage msg = new SamplingMessage();
        msg.role = "user";
        msg.content = new TextNode(text);
        return msg;
    }
    
    /**
     * Create an assistant message with text content
     */
    public static SamplingMessage assistant(String text) {
        SamplingMessage msg = new SamplingMessage();
        msg.role = "assistant";
        msg.content = new TextNode(text);
        return msg;
    }
    
    public String getRole() {
        return role;
    }
    
    public void setRole(String role) {
        this.role = role;
    }
    
    public JsonNode getContent() {
        return content;
    }
    
    public void setContent(JsonNode content) {
        this.content = content;
    }
    
    /**
     * Prints only the role; the content is left out of the text.
     */
    @Override
    public String toString() {
        return "SamplingMessage{" +
                "role='" + role + '\'' +
                '}';
    }
}
