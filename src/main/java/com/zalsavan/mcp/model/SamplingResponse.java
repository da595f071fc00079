/*
 * Holds the result of a sampling request: the reply's role, its content, the model name and the
 * stop reason, as a Jackson-bound bean. Content is kept as a raw JsonNode, so whatever shape the
 * peer sends is preserved and callers must inspect it themselves. Unknown fields are skipped on
 * reading, and null fields are omitted on writing.
 */
package com.zalsavan.mcp.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * Result of a {@code sampling/createMessage} request
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SamplingResponse {

    @JsonProperty("role")
    private String role;

    /**
     * Untyped, so a text object, another content shape or an array all bind without error.
     */
    @JsonProperty("content")
    private JsonNode content;

    @JsonProperty("model")
    private String model;

    @JsonProperty("stopReason")
    private String stopReason;

    public SamplingResponse() {
    }

    /**
     * Three of the four parameters are strings; the order is role, content, model, then
     * stopReason.
     */
    public SamplingResponse(String role, JsonNode content, String model, String stopReason) {
        this.role = role;
        this.content = content;
        this.model = model;
        this.stopReason = stopReason;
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

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getStopReason() {
        return stopReason;
    }

    public void setStopReason(String stopReason) {
        this.stopReason = stopReason;
    }
}
