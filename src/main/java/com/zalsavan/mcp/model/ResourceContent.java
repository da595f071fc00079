/*
 * Carries the text content of one resource as returned from a resource read, tagged with its URI
 * and MIME type. It is a Jackson-bound bean that skips unknown fields when read and leaves out
 * null fields when written.
 */
package com.zalsavan.mcp.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Content of a resource as returned by {@code resources/read}
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ResourceContent {

    @JsonProperty("uri")
    private String uri;

    @JsonProperty("mimeType")
    private String mimeType;

    /**
     * This is the only content field, so any other content key in incoming JSON is dropped by the
     * ignore-unknown setting.
     */
    @JsonProperty("text")
    private String text;

    public ResourceContent() {
    }

    /**
     * All three parameters are strings; the order is uri, mimeType, then text.
     */
    public ResourceContent(String uri, String mimeType, String text) {
        this.uri = uri;
        this.mimeType = mimeType;
        this.text = text;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
