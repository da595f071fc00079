/*
 * Checks JSON-RPC 2.0 message strings and tool definition nodes for structural problems, keeping
 * no state between calls. The request and response checks parse with one shared mapper. They
 * return a single error early when the input is null, blank or not JSON, and otherwise collect
 * every failed rule so a caller sees all problems at once. isValid first requires the version,
 * then routes to the request or response check by which fields are present, and reports only
 * whether that list came back empty.
 */
package com.zalsavan.mcp.testing;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Validates JSON-RPC 2.0 messages against the MCP protocol schema.
 * Stateless utility class with static validation methods.
 */
public class McpSchemaValidator {

    /**
     * Created once and used only for readTree, so every static method shares it.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final String JSON_RPC_VERSION = "2.0";

    private static final Set<String> KNOWN_MCP_METHODS = Set.of(
            "initialize",
            "ping",
            "tools/list",
            "tools/call",
            "resources/list",
            "resources/read",
            "resources/subscribe",
            "resources/unsubscribe",
            "prompts/list",
            "prompts/get",
            "notifications/initialized",
            "notifications/cancelled",
            "notifications/tools/list_changed",
            "notifications/resources/list_changed",
            "notifications/resources/updated",
            "notifications/prompts/list_changed",
            "logging/setLevel",
            "completion/complete",
            "sampling/createMessage"
    );

    private McpSchemaValidator() {
        // Utility class - prevent instantiation
    }

    /**
     * Validates a JSON-RPC 2.0 request message.
     *
     * @param jsonRpc the JSON-RPC message string
     * @return list of validation errors (empty if valid)
     */
    public static List<String> validateRequest(String jsonRpc) {
        List<String> errors = new ArrayList<>();

        // Blank input is reported as its own error before any parse is tried.
        if (jsonRpc == null || jsonRpc.isBlank()) {
            errors.add("Message is null or empty");
            return errors;
        }

        JsonNode node;
        try {
            node = MAPPER.readTree(jsonRpc);
        } catch (JsonProcessingException e) {
            errors.add("Invalid JSON: " + e.getMessage());
            return errors;
        }

        // Compared as text: a string "2.0" passes, while "1.0" adds an error quoting both the
        // expected and the received value.
        if (!node.has("jsonrpc")) {
            errors.add("Missing 'jsonrpc' field");
        } else if (!JSON_RPC_VERSION.equals(node.get("jsonrpc").asText())) {
            errors.add("Invalid 'jsonrpc' version: expected '" + JSON_RPC_VERSION + "', got '" + node.get("jsonrpc").asText() + "'");
        }

        if (!node.has("method")) {
            errors.add("Missing 'method' field");
        } else if (!node.get("method").isTextual()) {
            errors.add("'method' must be a string");
        }

        // id is optional in a request, but when present it must be a number, string or null;
        // {"id": true} adds an error.
        if (node.has("id")) {
            JsonNode id = node.get("id");
            if (!id.isNumber() && !id.isTextual() && !id.isNull()) {
                errors.add("'id' must be a number, string, or null");
            }
        }

        // A scalar such as "params": "x" fails; an empty object or array passes.
        if (node.has("params")) {
            JsonNode params = node.get("params");
            if (!params.isObject() && !params.isArray()) {
                errors.add("'params' must be an object or array");
            }
        }

        // Errors accumulate, so {"jsonrpc":"1.0"} returns two entries: the version error and the
        // missing method.
        return errors;
    }

    /**
     * Validates a JSON-RPC 2.0 response message.
     *
     * @param jsonRpc the JSON-RPC message string
     * @return list of validation errors (empty if valid)
     */
    public static List<String> validateResponse(String jsonRpc) {
        List<String> errors = new ArrayList<>();

        if (jsonRpc == null || jsonRpc.isBlank()) {
            errors.add("Message is null or empty");
            return errors;
        }

        JsonNode node;
        try {
            node = MAPPER.readTree(jsonRpc);
        } catch (JsonProcessingException e) {
            errors.add("Invalid JSON: " + e.getMessage());
            return errors;
        }

        if (!node.has("jsonrpc")) {
            errors.add("Missing 'jsonrpc' field");
        } else if (!JSON_RPC_VERSION.equals(node.get("jsonrpc").asText())) {
            errors.add("Invalid 'jsonrpc' version: expected '" + JSON_RPC_VERSION + "', got '" + node.get("jsonrpc").asText() + "'");
        }

        // An id given as explicit JSON null still counts as present here.
        if (!node.has("id")) {
            errors.add("Missing 'id' field");
        }

        boolean hasResult = node.has("result");
        boolean hasError = node.has("error");

        // Exactly one of result and error is allowed; a response with neither or with both gets
        // one error.
        if (!hasResult && !hasError) {
            errors.add("Response must have either 'result' or 'error'");
        } else if (hasResult && hasError) {
            errors.add("Response must not have both 'result' and 'error'");
        }

        // The error object is still checked when result is also present, so a response with both
        // can report several errors.
        if (hasError) {
            JsonNode error = node.get("error");
            if (!error.isObject()) {
                errors.add("'error' must be an object");
            } else {
                // isInt fails for 1.5 and for whole numbers that do not fit in an int, as well as
                // for a missing code.
                if (!error.has("code") || !error.get("code").isInt()) {
                    errors.add("Error 'code' must be an integer");
                }
                if (!error.has("message") || !error.get("message").isTextual()) {
                    errors.add("Error 'message' must be a string");
                }
            }
        }

        return errors;
    }

    /**
     * Validates a tool definition JSON object.
     *
     * @param toolDef the tool definition as a JsonNode
     * @return list of validation errors (empty if valid)
     */
    public static List<String> validateToolDefinition(JsonNode toolDef) {
        List<String> errors = new ArrayList<>();

        // A null node or any non-object node, such as an array, gets this single error and no
        // further checks.
        if (toolDef == null || !toolDef.isObject()) {
            errors.add("Tool definition must be a JSON object");
            return errors;
        }

        // A non-string name such as 42 gets the first error; a string of only spaces gets the
        // blank error instead.
        if (!toolDef.has("name") || !toolDef.get("name").isTextual()) {
            errors.add("Tool must have a string 'name' field");
        } else if (toolDef.get("name").asText().isBlank()) {
            errors.add("Tool 'name' must not be blank");
        }

        if (toolDef.has("description") && !toolDef.get("description").isTextual()) {
            errors.add("Tool 'description' must be a string if present");
        }

        // inputSchema is optional, but an object without a type field still adds an error.
        if (toolDef.has("inputSchema")) {
            JsonNode schema = toolDef.get("inputSchema");
            if (!schema.isObject()) {
                errors.add("Tool 'inputSchema' must be a JSON object");
            } else if (!schema.has("type")) {
                errors.add("Tool 'inputSchema' should have a 'type' field");
            }
        }

        return errors;
    }

    /**
     * Quick validation of JSON-RPC 2.0 message validity.
     *
     * @param jsonRpc the JSON-RPC message string
     * @return true if the message passes basic structural validation
     */
    public static boolean isValid(String jsonRpc) {
        if (jsonRpc == null || jsonRpc.isBlank()) {
            return false;
        }

        try {
            JsonNode node = MAPPER.readTree(jsonRpc);

            // Must have jsonrpc field with correct version
            if (!node.has("jsonrpc") || !JSON_RPC_VERSION.equals(node.get("jsonrpc").asText())) {
                return false;
            }

            // Must be either a request (has method) or a response (has result or error)
            if (node.has("method")) {
                // A message with a method is judged as a request even if it also has result or
                // error; the string is parsed again inside validateRequest.
                return validateRequest(jsonRpc).isEmpty();
            } else if (node.has("result") || node.has("error")) {
                return validateResponse(jsonRpc).isEmpty();
            } else {
                // Neither a request nor a response
                return false;
            }
        } catch (JsonProcessingException e) {
            // Unparsable JSON gives false here, not an exception.
            return false;
        }
    }
}
