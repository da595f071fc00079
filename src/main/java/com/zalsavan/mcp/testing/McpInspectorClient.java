package com.zalsavan.mcp.testing;

import com.zalsavan.mcp.client.McpTransport;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Debugging {@link McpTransport} wrapper that records all messages sent and received,
 * tracks latency, and provides analysis utilities. Wraps any other transport
 * implementation for observability.
 */
public class McpInspectorClient implements McpTransport {

    private static final Logger logger = LoggerFactory.getLogger(McpInspectorClient.class);

    private final McpTransport delegate;
    private final List<MessageRecord> messages = new CopyOnWriteArrayList<>();

    /**
     * Creates an inspector wrapping the given transport.
     *
     * @param delegate the transport to wrap
     */
    public McpInspectorClient(McpTransport delegate) {
        this.delegate = delegate;
    }

    @Override
    public void connect() throws IOException {
        delegate.connect();
    }

    @Override
    public void send(String message) throws IOException {
        Instant start = Instant.now();
        String method = extractMethod(message);
        messages.add(new MessageRecord(start, "outgoing", method, message, null));

        try {
            delegate.send(message);
        } catch (IOException e) {
            Duration latency = Duration.between(start, Instant.now());
            messages.add(new MessageRecord(Instant.now(), "error", method, e.getMessage(), latency));
            throw e;
        }
    }

    @Override
    public void setOnMessage(Consumer<String> messageConsumer) {
        delegate.setOnMessage((String responseMessage) -> {
            Instant now = Instant.now();
            String method = extractMethod(responseMessage);

            // Latency is measured from the most recent outgoing message
            Duration latency = null;
            for (int i = messages.size() - 1; i >= 0; i--) {
                MessageRecord record = messages.get(i);
                if ("outgoing".equals(record.direction())) {
                    latency = Duration.between(record.timestamp(), now);
                    break;
                }
            }

            messages.add(new MessageRecord(now, "incoming", method, responseMessage, latency));

            if (messageConsumer != null) {
                messageConsumer.accept(responseMessage);
            }
        });
    }

    @Override
    public void setOnError(Consumer<Throwable> errorConsumer) {
        delegate.setOnError((Throwable error) -> {
            messages.add(new MessageRecord(Instant.now(), "error", "transport-error",
                    error.getMessage(), null));
            if (errorConsumer != null) {
                errorConsumer.accept(error);
            }
        });
    }

    @Override
    public void disconnect() throws IOException {
        delegate.disconnect();
    }

    @Override
    public boolean isConnected() {
        return delegate.isConnected();
    }

    /**
     * Returns all recorded messages.
     *
     * @return unmodifiable list of message records
     */
    public List<MessageRecord> getMessages() {
        return List.copyOf(messages);
    }

    /**
     * Returns messages filtered by method name.
     *
     * @param method the MCP method to filter by
     * @return list of matching message records
     */
    public List<MessageRecord> getMessagesByMethod(String method) {
        return messages.stream()
                .filter(m -> method.equals(m.method()))
                .toList();
    }

    /**
     * Returns the average latency across all records that carry latency data.
     *
     * @return average latency, or ZERO if no latency data exists
     */
    public Duration getAverageLatency() {
        List<Duration> latencies = messages.stream()
                .filter(m -> m.latency() != null)
                .map(MessageRecord::latency)
                .toList();

        if (latencies.isEmpty()) {
            return Duration.ZERO;
        }

        long totalNanos = latencies.stream()
                .mapToLong(Duration::toNanos)
                .sum();

        return Duration.ofNanos(totalNanos / latencies.size());
    }

    /**
     * Returns the count of recorded messages per method.
     *
     * @return map of method name to message count
     */
    public Map<String, Long> getMethodCounts() {
        return messages.stream()
                .collect(Collectors.groupingBy(
                        m -> m.method() != null ? m.method() : "unknown",
                        Collectors.counting()));
    }

    /**
     * Clears all recorded messages.
     */
    public void clear() {
        messages.clear();
    }

    private String extractMethod(String jsonMessage) {
        if (jsonMessage == null) {
            return null;
        }
        // Simple extraction without full JSON parsing
        int methodIdx = jsonMessage.indexOf("\"method\"");
        if (methodIdx < 0) {
            return null;
        }
        int colonIdx = jsonMessage.indexOf(':', methodIdx);
        if (colonIdx < 0) {
            return null;
        }
        int firstQuote = jsonMessage.indexOf('"', colonIdx);
        if (firstQuote < 0) {
            return null;
        }
        int secondQuote = jsonMessage.indexOf('"', firstQuote + 1);
        if (secondQuote < 0) {
            return null;
        }
        return jsonMessage.substring(firstQuote + 1, secondQuote);
    }

    /**
     * Immutable record of a single message exchange.
     *
     * @param timestamp when the message was observed
     * @param direction "outgoing", "incoming", or "error"
     * @param method    the MCP method (e.g., "tools/call"), or null
     * @param content   the raw message content
     * @param latency   time since the corresponding outgoing message, or null
     */
    public record MessageRecord(
            Instant timestamp,
            String direction,
            String method,
            String content,
            Duration latency
    ) {
    }
}
