/*
 * Names one root that a client exposes, by URI and an optional display name, as a Jackson-bound
 * bean. Unknown fields are skipped on reading, and a null name is left out on writing.
 */
package com.zalsavan.mcp.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Root (workspace boundary) the client exposes to the server
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Root {

    @JsonProperty("uri")
    private String uri;

    @JsonProperty("name")
    private String name;

    public Root() {
    }

    /**
     * Both parameters are strings; the order is uri, then name.
     */
    public Root(String uri, String name) {
        this.uri = uri;
        this.name = name;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
