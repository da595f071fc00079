/*
 * Models a prompt template for a prompt listing: a name, a description and the arguments it
 * accepts. Each argument is a nested PromptArgument with its own name, description and required
 * flag. Both classes are Jackson-bound beans whose no-arg constructors and setters let incoming
 * JSON fill them, skipping unknown fields. Null fields are left out of written JSON. The argument
 * list is stored exactly as passed in.
 */
package com.zalsavan.mcp.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Prompt template as listed by {@code prompts/list}
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Prompt {

    @JsonProperty("name")
    private String name;

    @JsonProperty("description")
    private String description;

    /**
     * A null list omits the arguments key, but an empty list is still written as [] because only
     * nulls are excluded.
     */
    @JsonProperty("arguments")
    private List<PromptArgument> arguments;

    public Prompt() {
    }

    public Prompt(String name, String description, List<PromptArgument> arguments) {
        this.name = name;
        this.description = description;
        this.arguments = arguments;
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

    public List<PromptArgument> getArguments() {
        return arguments;
    }

    public void setArguments(List<PromptArgument> arguments) {
        this.arguments = arguments;
    }

    /**
     * Argument accepted by a prompt
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class PromptArgument {

        @JsonProperty("name")
        private String name;

        @JsonProperty("description")
        private String description;

        /**
         * Boxed so that a key missing from incoming JSON reads as null rather than false.
         */
        @JsonProperty("required")
        private Boolean required;

        public PromptArgument() {
        }

        /**
         * Takes a primitive that is boxed into the field, so arguments built in code always carry
         * a required value and always write it.
         */
        public PromptArgument(String name, String description, boolean required) {
            this.name = name;
            this.description = description;
            this.required = required;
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

        public Boolean getRequired() {
            return required;
        }

        public void setRequired(Boolean required) {
            this.required = required;
        }
    }
}
