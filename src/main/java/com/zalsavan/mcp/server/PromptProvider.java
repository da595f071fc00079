/*
 * Defines what a prompt source must provide: a list of prompts, resolution of one prompt by name
 * with string arguments, and optional argument completions. PromptResult carries either a list of
 * messages with an optional description, or an error text. The success flag records which case
 * applies. PromptMessage pairs a role with a JSON content node, and most factories build that node
 * in the text shape {"type":"text","text":...}. Both nested types are only created through static
 * factories, so each result or message takes one of a few fixed shapes.
 */
package com.zalsavan.mcp.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalsavan.mcp.model.Prompt;

import java.util.List;
import java.util.Map;

/**
 * Interface for providing MCP prompts to clients.
 *
 * <p>Implementations should return the set of available prompts and
 * resolve them with supplied arguments. Argument autocompletion
 * is provided via the optional {@link #getCompletions(String, String, String)}
 * method.</p>
 */
public interface PromptProvider {

    /**
     * Returns the list of available prompts.
     *
     * @return list of prompts, never {@code null}
     */
    List<Prompt> listPrompts();

    /**
     * Resolves a prompt by name with the given arguments.
     *
     * @param promptName the prompt name
     * @param arguments  the prompt arguments provided by the client
     * @return the prompt result
     */
    PromptResult getPrompt(String promptName, Map<String, String> arguments);

    /**
     * Returns auto-completion suggestions for a prompt argument.
     *
     * <p>The default implementation returns an empty list.</p>
     *
     * @param promptName the prompt name
     * @param argumentName the argument name being completed
     * @param partialValue the partial value typed so far (may be empty)
     * @return list of completion values, never {@code null}
     */
    default List<String> getCompletions(String promptName, String argumentName, String partialValue) {
        // With no override, every completion request yields an empty list, never null.
        return List.of();
    }

    /**
     * Represents the result of resolving a prompt.
     *
     * <p>A prompt result contains either a list of messages (success) or
     * an error message (failure).</p>
     */
    class PromptResult {

        /**
         * The flag decides which fields are meaningful: messages and description on success, error
         * on failure.
         */
        private final boolean success;
        private final java.util.List<PromptMessage> messages;
        private final String description;
        private final String error;

        /**
         * Private, so only the factories below can build results, and each fixes the success flag
         * to match the fields it fills.
         */
        private PromptResult(boolean success, java.util.List<PromptMessage> messages,
                             String description, String error) {
            this.success = success;
            this.messages = messages;
            this.description = description;
            this.error = error;
        }

        /**
         * Creates a successful prompt result with the given messages.
         *
         * @param messages the prompt messages
         * @return the prompt result
         */
        public static PromptResult messages(List<PromptMessage> messages) {
            // The list is kept as given, not copied, so later changes the caller makes to it show
            // through getMessages.
            return new PromptResult(true, messages, null, null);
        }

        /**
         * Creates a successful prompt result with a description and messages.
         *
         * @param messages the prompt messages
         * @param description an optional description of the result
         * @return the prompt result
         */
        public static PromptResult messages(List<PromptMessage> messages, String description) {
            // Same as the one-argument form but keeps a description; the description may be null.
            return new PromptResult(true, messages, description, null);
        }

        /**
         * Creates an error prompt result.
         *
         * @param errorMessage the error message
         * @return the prompt result
         */
        public static PromptResult error(String errorMessage) {
            // Messages and description stay null, so callers must check isSuccess before using
            // getMessages.
            return new PromptResult(false, null, null, errorMessage);
        }

        /** @return {@code true} if the prompt resolution was successful */
        public boolean isSuccess() {
            return success;
        }

        /** @return the prompt messages, or {@code null} if unsuccessful */
        public java.util.List<PromptMessage> getMessages() {
            // Returns the stored list itself, not a copy.
            return messages;
        }

        /** @return the optional description, or {@code null} if not set */
        public String getDescription() {
            return description;
        }

        /** @return the error message, or {@code null} if successful */
        public String getError() {
            return error;
        }
    }

    /**
     * Represents a single message within a prompt result.
     */
    class PromptMessage {

        /**
         * Holds whatever node the factory was given; only textMessage fixes its shape.
         */
        private final String role;
        private final com.fasterxml.jackson.databind.JsonNode content;

        /**
         * Private, so messages are built only through the static factories.
         */
        private PromptMessage(String role, com.fasterxml.jackson.databind.JsonNode content) {
            this.role = role;
            this.content = content;
        }

        /**
         * Creates a user message with text content.
         *
         * @param text the message text
         * @return a user message
         */
        public static PromptMessage user(String text) {
            // Shorthand for textMessage with role "user".
            return textMessage("user", text);
        }

        /**
         * Creates an assistant message with text content.
         *
         * @param text the message text
         * @return an assistant message
         */
        public static PromptMessage assistant(String text) {
            // Shorthand for textMessage with role "assistant".
            return textMessage("assistant", text);
        }

        /**
         * Creates a message with the given role and text content.
         *
         * @param role the message role (e.g. "user", "assistant")
         * @param text the text content
         * @return the message
         */
        public static PromptMessage textMessage(String role, String text) {
            // A new mapper is made on each call and used only to create the object node.
            com.fasterxml.jackson.databind.ObjectMapper mapper =
                new com.fasterxml.jackson.databind.ObjectMapper();
            com.fasterxml.jackson.databind.node.ObjectNode contentNode =
                mapper.createObjectNode();
            // Builds the content object {"type":"text","text":text}; for example, user("hi") gives
            // role "user" with {"type":"text","text":"hi"}.
            contentNode.put("type", "text");
            contentNode.put("text", text);
            return new PromptMessage(role, contentNode);
        }

        /**
         * Creates a message with the given role and raw content node.
         *
         * @param role the message role
         * @param content the content node
         * @return the message
         */
        public static PromptMessage message(String role, com.fasterxml.jackson.databind.JsonNode content) {
            // Neither the role nor the node is checked or copied; the content is stored exactly as
            // passed.
            return new PromptMessage(role, content);
        }

        /** @return the message role */
        public String getRole() {
            // The role string as passed to the factory, unchecked.
            return role;
        }

        /** @return the content node */
        public com.fasterxml.jackson.databind.JsonNode getContent() {
            // Returns the stored node itself, so changing it also changes this message.
            return content;
        }
    }
}
