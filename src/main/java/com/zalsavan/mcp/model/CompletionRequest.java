/*
 * Carries the parameters of a completion request as a Jackson-bound bean. A Ref names the prompt
 * or resource being completed, and an Argument holds the argument's name and the partial text
 * typed so far. The two static factories fill in the ref type string, so callers supply only the
 * parts that vary. The no-arg constructors and setters let Jackson rebuild the same shape from
 * incoming JSON, skipping unknown fields, and null fields are left out when the bean is written.
 */
package com.zalsavan.mcp.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Parameters of a {@code completion/complete} request
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CompletionRequest {

    @JsonProperty("ref")
    private Ref ref;

    @JsonProperty("argument")
    private Argument argument;

    /**
     * Jackson needs this no-arg constructor to create the object before filling its fields from
     * JSON.
     */
    public CompletionRequest() {
    }

    public CompletionRequest(Ref ref, Argument argument) {
        this.ref = ref;
        this.argument = argument;
    }

    /**
     * Completion of a resource URI
     */
    public static CompletionRequest forResource(String partialUri) {
        return new CompletionRequest(new Ref("ref/resource", null, null), new Argument("uri", partialUri));
    }

    /**
     * Completion of a prompt argument
     */
    public static CompletionRequest forPromptArgument(String promptName, String argName, String partialValue) {
        // For example, forPromptArgument("review", "topic", "sec") writes
        // {"ref":{"type":"ref/prompt","name":"review"},"argument":{"name":"topic","value":"sec"}}.
        // The uri key is absent because it is null.
        return new CompletionRequest(new Ref("ref/prompt", promptName, null), new Argument(argName, partialValue));
    }

    public Ref getRef() {
        return ref;
    }

    public void setRef(Ref ref) {
        this.ref = ref;
    }

    public Argument getArgument() {
        return argument;
    }

    public void setArgument(Argument argument) {
        this.argument = argument;
    }

    /**
     * What is being completed: a prompt ({@code ref/prompt}) or a resource ({@code ref/resource})
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Ref {

        /**
         * Holds "ref/prompt" or "ref/resource" when built by the factories. Nothing checks it, so
         * any string read from JSON is kept as is.
         */
        @JsonProperty("type")
        private String type;

        @JsonProperty("name")
        private String name;

        /**
         * Neither factory sets this, so it only gets a value from the constructor, the setter or
         * incoming JSON.
         */
        @JsonProperty("uri")
        private String uri;

        public Ref() {
        }

        public Ref(String type, String name, String uri) {
            this.type = type;
            this.name = name;
            this.uri = uri;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getUri() {
            return uri;
        }

        public void setUri(String uri) {
            this.uri = uri;
        }
    }

    /**
     * The argument being completed and its partial value
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Argument {

        @JsonProperty("name")
        private String name;

        /**
         * A null value drops the key on writing, which differs from sending an empty string.
         */
        @JsonProperty("value")
        private String value;

        public Argument() {
        }

        public Argument(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
