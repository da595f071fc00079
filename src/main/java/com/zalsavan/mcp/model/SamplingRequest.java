/*
 * Holds the parameters of a sampling request: the conversation messages and a token limit. It is a
 * Jackson-bound bean that skips unknown incoming fields and omits null fields when written.
 */
package com.zalsavan.mcp.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Parameters of a {@code sampling/createMessage} request
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SamplingRequest {

    @JsonProperty("messages")
    private List<SamplingMessage> messages;

    /**
     * Boxed so that null leaves the key out. No range check is made, so zero or a negative value
     * passes through unchanged.
     */
    @JsonProperty("maxTokens")
    private Integer maxTokens;

    public SamplingRequest() {
    }

    public SamplingRequest(List<SamplingMessage> messages, Integer maxTokens) {
        this.messages = messages;
        this.maxTokens = maxTokens;
    }

    public List<SamplingMessage> getMessages() {
        return messages;
    }

    public void setMessages(List<SamplingMessage> messages) {
        this.messages = messages;
    }

    public Integer getMaxTokens() {
        return maxTokens;
    }

    public void setMaxTokens(Integer maxTokens) {
        this.maxTokens = maxTokens;
    }
}
