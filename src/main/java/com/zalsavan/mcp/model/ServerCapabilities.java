/*
 * Records which capabilities a server announced, as read by Jackson from an initialize result.
 * Every capability except resources is kept as an untyped JsonNode, so only its presence is known.
 * Resources binds to ResourcesCapability so that its listChanged and subscribe flags can be read.
 * A capability counts as present when its field is non-null, which is the test both supports
 * methods and toString use.
 */
package com.zalsavan.mcp.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * Capabilities a server announces in its {@code initialize} result
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ServerCapabilities {

    @JsonProperty("tools")
    private JsonNode tools;

    @JsonProperty("resources")
    private ResourcesCapability resources;

    /**
     * The contents of this node are never interpreted here, only whether it is set.
     */
    @JsonProperty("prompts")
    private JsonNode prompts;

    @JsonProperty("logging")
    private JsonNode logging;

    @JsonProperty("sampling")
    private JsonNode sampling;

    public ServerCapabilities() {
    }

    /**
     * An empty {} under resources still makes a non-null object, so this returns true. Only a
     * missing key gives false.
     */
    public boolean supportsResources() {
        return resources != null;
    }

    /**
     * True as soon as the prompts key was present, whatever its contents. A missing key gives
     * false.
     */
    public boolean supportsPrompts() {
        return prompts != null;
    }

    public JsonNode getTools() {
        return tools;
    }

    public void setTools(JsonNode tools) {
        this.tools = tools;
    }

    public ResourcesCapability getResources() {
        return resources;
    }

    public void setResources(ResourcesCapability resources) {
        this.resources = resources;
    }

    public JsonNode getPrompts() {
        return prompts;
    }

    public void setPrompts(JsonNode prompts) {
        this.prompts = prompts;
    }

    public JsonNode getLogging() {
        return logging;
    }

    public void setLogging(JsonNode logging) {
        this.logging = logging;
    }

    public JsonNode getSampling() {
        return sampling;
    }

    public void setSampling(JsonNode sampling) {
        this.sampling = sampling;
    }

    @Override
    public String toString() {
        // Prints presence for each capability, but for resources it prints the subscribe flag,
        // which shows null when absent. For example, tools present and resources
        // {"subscribe":true} give "ServerCapabilities{tools=true, resources={subscribe=true},
        // prompts=false, logging=false, sampling=false}".
        return "ServerCapabilities{" +
                "tools=" + (tools != null) +
                ", resources=" + (resources != null ? "{subscribe=" + resources.subscribe + "}" : "false") +
                ", prompts=" + (prompts != null) +
                ", logging=" + (logging != null) +
                ", sampling=" + (sampling != null) +
                '}';
    }

    /**
     * The {@code resources} capability
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class ResourcesCapability {

        /**
         * Boxed so that an absent flag stays null and is distinguishable from false.
         */
        @JsonProperty("listChanged")
        private Boolean listChanged;

        /**
         * Null when the server did not send it. toString prints this value as is, so an absent
         * flag appears as "null".
         */
        @JsonProperty("subscribe")
        private Boolean subscribe;

        public Boolean getListChanged() {
            return listChanged;
        }

        public void setListChanged(Boolean listChanged) {
            this.listChanged = listChanged;
        }

        public Boolean getSubscribe() {
            return subscribe;
        }

        public void setSubscribe(Boolean subscribe) {
            this.subscribe = subscribe;
        }
    }
}
