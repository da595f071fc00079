package com.zalsavan.mcp.stripe;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalsavan.mcp.client.McpClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * High-level client that wraps {@link McpClient} to provide Stripe payment operations.
 * Delegates tool calls to the MCP server which proxies to Stripe's API.
 */
public class StripeMcpClient {

    private static final Logger logger = LoggerFactory.getLogger(StripeMcpClient.class);

    private final McpClient mcpClient;

    public StripeMcpClient(McpClient mcpClient) {
        if (mcpClient == null) {
            throw new IllegalArgumentException("McpClient must not be null");
        }
        this.mcpClient = mcpClient;
    }

    /**
     * Creates a payment intent via the MCP server.
     *
     * @param amount   amount
     * @param currency currency code
     * @return tool result
     */
    public JsonNode createPaymentIntent(long amount, String currency) throws IOException {
        logger.debug("Creating payment intent: {} {}", amount, currency);
        Map<String, Object> params = Map.of("amount", amount, "currency", currency);
        return mcpClient.executeTool("create_payment_intent", params);
    }

    /**
     * Lists payments via the MCP server.
     *
     * @param limit maximum number of payments to return
     * @return tool result
     */
    public JsonNode listPayments(int limit) throws IOException {
        logger.debug("Listing payments with limit: {}", limit);
        Map<String, Object> params = Map.of("limit", limit);
        return mcpClient.executeTool("list_payment_intents", params);
    }

    /**
     * Gets the Stripe account balance via the MCP server.
     */
    public JsonNode getBalance() throws IOException {
        logger.debug("Getting Stripe balance");
        return mcpClient.executeTool("get_balance", Map.of());
    }

    /**
     * Lists customers via the MCP server.
     *
     * @param limit maximum number of customers to return
     * @return tool result
     */
    public JsonNode listCustomers(int limit) throws IOException {
        logger.debug("Listing customers with limit: {}", limit);
        Map<String, Object> params = Map.of("limit", limit);
        return mcpClient.executeTool("list_customers", params);
    }

    /**
     * Creates a customer via the MCP server.
     *
     * @param name  customer name, or null to send none
     * @param email customer email, or null to send none
     * @return tool result
     */
    public JsonNode createCustomer(String name, String email) throws IOException {
        logger.debug("Creating customer: {} ({})", name, email);
        Map<String, Object> params = new HashMap<>();
        if (name != null) {
            params.put("name", name);
        }
        if (email != null) {
            params.put("email", email);
        }
        return mcpClient.executeTool("create_customer", params);
    }

    /**
     * Returns the underlying MCP client for advanced usage.
     */
    public McpClient getMcpClient() {
        return mcpClient;
    }

    /**
     * Tests whether a Stripe MCP server is available.
     *
     * @return true if the client is connected and initialized
     */
    public boolean isAvailable() {
        return mcpClient.isConnected() && mcpClient.isInitialized();
    }
}
