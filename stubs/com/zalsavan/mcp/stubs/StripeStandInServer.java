/*
 * STAND-IN: not Stripe. A stdio MCP server built on the project's McpServer that stands in for a
 * Stripe MCP server, so that stripe/StripeMcpClient and StripePaymentTool can run here, where no
 * billing service is reachable. Its tools are exactly the ones StripeMcpClient calls. It keeps
 * customers and payment intents in memory and computes every answer from the calls it got; no
 * money moves and nothing leaves the process.
 */
package com.zalsavan.mcp.stubs;

import com.zalsavan.mcp.server.McpServer;
import com.zalsavan.mcp.server.ZalsaVanToolProvider;
import com.zalsavan.tools.method.Tool;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in Stripe MCP server on stdin/stdout: {@code java -cp ... com.zalsavan.mcp.stubs.StripeStandInServer}.
 */
public class StripeStandInServer {

    /** The stand-in's tools, named as StripeMcpClient calls them. */
    public static class StripeTools {

        private final List<Map<String, Object>> customers = new ArrayList<>();
        private final List<Map<String, Object>> paymentIntents = new ArrayList<>();

        @Tool(name = "create_customer", description = "Creates a customer")
        public synchronized Map<String, Object> createCustomer(String name, String email) {
            Map<String, Object> customer = new LinkedHashMap<>();
            customer.put("id", "cus_" + (customers.size() + 1));
            customer.put("object", "customer");
            customer.put("name", name);
            customer.put("email", email);
            customers.add(customer);
            return customer;
        }

        @Tool(name = "list_customers", description = "Lists the most recent customers", idempotent = true)
        public synchronized Map<String, Object> listCustomers(int limit) {
            return newestFirst(customers, limit);
        }

        @Tool(name = "create_payment_intent", description = "Creates a payment intent")
        public synchronized Map<String, Object> createPaymentIntent(long amount, String currency) {
            Map<String, Object> intent = new LinkedHashMap<>();
            intent.put("id", "pi_" + (paymentIntents.size() + 1));
            intent.put("object", "payment_intent");
            intent.put("amount", amount);
            intent.put("currency", currency);
            // The stand-in has no payment methods to confirm with, so every intent counts as paid.
            intent.put("status", "succeeded");
            paymentIntents.add(intent);
            return intent;
        }

        @Tool(name = "list_payment_intents", description = "Lists the most recent payment intents", idempotent = true)
        public synchronized Map<String, Object> listPaymentIntents(int limit) {
            return newestFirst(paymentIntents, limit);
        }

        @Tool(name = "get_balance", description = "Sums the payment intents by currency", idempotent = true)
        public synchronized Map<String, Object> getBalance() {
            Map<String, Long> totals = new TreeMap<>();
            for (Map<String, Object> intent : paymentIntents) {
                totals.merge((String) intent.get("currency"), (Long) intent.get("amount"), Long::sum);
            }
            List<Map<String, Object>> available = new ArrayList<>();
            totals.forEach((currency, amount) -> available.add(Map.of("amount", amount, "currency", currency)));
            return Map.of("object", "balance", "available", available);
        }

        private static Map<String, Object> newestFirst(List<Map<String, Object>> items, int limit) {
            List<Map<String, Object>> data = new ArrayList<>(items).reversed();
            Map<String, Object> page = new LinkedHashMap<>();
            page.put("object", "list");
            page.put("data", data.subList(0, Math.min(limit, data.size())));
            page.put("has_more", data.size() > limit);
            return page;
        }
    }

    public static void main(String[] args) {
        McpServer.builder()
                .serverName("stripe-stand-in")
                .addToolProvider(ZalsaVanToolProvider.fromPojos(new StripeTools()))
                .build()
                .start();
    }
}
