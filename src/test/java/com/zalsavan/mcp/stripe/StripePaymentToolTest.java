package com.zalsavan.mcp.stripe;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalsavan.mcp.JavaProcess;
import com.zalsavan.mcp.client.McpClient;
import com.zalsavan.mcp.client.StdioTransport;
import com.zalsavan.mcp.stubs.StripeStandInServer;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StripePaymentToolTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Test
    void paymentOperationsRunThroughTheStandInServer() throws Exception {
        // The server runs as a separate JVM launched from the StripeStandInServer class, speaking
        // MCP on its stdin and stdout.
        McpClient mcp = new McpClient(StdioTransport.create(JavaProcess.command(StripeStandInServer.class)));
        StripeMcpClient stripe = new StripeMcpClient(mcp);
        StripePaymentTool tool = new StripePaymentTool(stripe);
        mcp.connect();
        try {
            mcp.initialize();
            assertTrue(stripe.isAvailable());

            tool.execute("create_customer", Map.of("name", "Ann", "email", "ann@example.com"));
            // The operation name is matched without regard to case.
            tool.execute("CREATE_CUSTOMER", Map.of("name", "Ben", "email", "ben@example.com"));
            JsonNode customers = body(tool.execute("list_customers", Map.of()));
            // Lists are newest first, so Ben, created second, comes before Ann.
            assertEquals("Ben", customers.at("/data/0/name").asText());
            assertEquals("Ann", customers.at("/data/1/name").asText());
            tool.execute("create_customer", Map.of("name", "Cy"));
            // Cy was created with no email, and with limit 1 she is the only customer returned;
            // her email comes back as JSON null.
            assertTrue(body(tool.execute("list_customers", Map.of("limit", 1))).at("/data/0/email").isNull());

            tool.execute("create_payment_intent", Map.of("amount", 1250, "currency", "eur"));
            // The amount is given as the string "750", so the tool must convert it to a number.
            tool.execute("create_payment_intent", Map.of("amount", "750", "currency", "eur"));
            JsonNode payments = body(tool.execute("list_payments", Map.of("limit", 1)));
            assertEquals(750, payments.at("/data/0/amount").asLong());
            // Two intents exist and the limit is 1, so has_more is true.
            assertTrue(payments.get("has_more").asBoolean());
            JsonNode balance = body(tool.execute("get_balance", Map.of()));
            // 1250 + 750 = 2000 in eur, summed across the intents.
            assertEquals(2000, balance.at("/available/0/amount").asLong());
            assertEquals("eur", balance.at("/available/0/currency").asText());

            // An operation name the tool does not know throws instead of returning an error
            // result.
            assertThrows(IllegalArgumentException.class, () -> tool.execute("refund", Map.of()));
        } finally {
            mcp.disconnect();
        }
        // After disconnect the client reports Stripe as unavailable.
        assertFalse(stripe.isAvailable());
    }

    /**
     * The server's JSON answer arrives as a string inside the first content item, so it is parsed
     * a second time here.
     */
    private static JsonNode body(JsonNode content) throws Exception {
        return MAPPER.readTree(content.get(0).get("text").asText());
    }
}
