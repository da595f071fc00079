package com.zalsavan.mcp.stripe;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MCP tool wrapper that provides Stripe payment operations as an invocable tool.
 */
public class StripePaymentTool {

    private static final Logger logger = LoggerFactory.getLogger(StripePaymentTool.class);

    private static final List<String> SUPPORTED_OPERATIONS = List.of(
            "create_payment_intent",
            "list_payments",
            "get_balance",
            "list_customers",
            "create_customer"
    );

    private final StripeMcpClient client;

    public StripePaymentTool(StripeMcpClient client) {
        if (client == null) {
            throw new IllegalArgumentException("StripeMcpClient must not be null");
        }
        this.client = client;
    }

    /**
     * @return the tool name
     */
    public String getName() {
        return "stripe_payment";
    }

    /**
     * @return the tool description
     */
    public String getDescription() {
        return "Stripe payment operations via MCP protocol";
    }

    /**
     * Executes a Stripe operation by name with the given parameters.
     *
     * @param operation operation name (must be one of listOperations())
     * @param params    operation-specific parameters
     * @return the JSON response from the MCP server
     * @throws IOException              on transport failure
     * @throws IllegalArgumentException if operation is unsupported
     */
    public JsonNode execute(String operation, Map<String, Object> params) throws IOException {
        if (operation == null || operation.isBlank()) {
            throw new IllegalArgumentException("Operation must not be null or blank");
        }

        String op = operation.toLowerCase(Locale.ROOT);
        logger.debug("Executing Stripe operation: {}", op);

        return switch (op) {
            case "create_payment_intent" -> {
                long amount = toLong(params.get("amount"));
                String currency = String.valueOf(params.get("currency"));
                yield client.createPaymentIntent(amount, currency);
            }
            case "list_payments" -> {
                int limit = toInt(params.getOrDefault("limit", 10));
                yield client.listPayments(limit);
            }
            case "get_balance" -> client.getBalance();
            case "list_customers" -> {
                int limit = toInt(params.getOrDefault("limit", 10));
                yield client.listCustomers(limit);
            }
            case "create_customer" -> {
                String name = Objects.toString(params.get("name"), null);
                String email = Objects.toString(params.get("email"), null);
                yield client.createCustomer(name, email);
            }
            default -> throw new IllegalArgumentException("Unsupported operation: " + operation);
        };
    }

    /**
     * @return list of supported operation names
     */
    public List<String> listOperations() {
        return SUPPORTED_OPERATIONS;
    }

    private static long toLong(Object value) {
        if (value instanceof Number n) {
            return n.longValue();
        }
        return Long.parseLong(String.valueOf(value));
    }

    private static int toInt(Object value) {
        if (value instanceof Number n) {
            return n.intValue();
        }
        return Integer.parseInt(String.valueOf(value));
    }
}
