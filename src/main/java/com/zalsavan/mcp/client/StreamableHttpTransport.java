/*
 * Sends JSON-RPC messages to an MCP server as HTTP POSTs and passes each reply to the message
 * callback, whether the reply is a plain JSON body or a server-sent event stream. connect must run
 * before send or openNotificationStream: it builds the HTTP/2 client and a one-thread daemon
 * executor that runs the long-lived GET stream. A session ID from any response header is echoed on
 * every later request, and the ID of the last delivered SSE event is sent back when the GET stream
 * opens. A 404 clears both IDs and surfaces as an IOException. disconnect sends a DELETE for the
 * session, stops the background thread and resets all state.
 */
package com.zalsavan.mcp.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamableHttpTransport implements McpTransport {
    
    private static final Logger logger = LoggerFactory.getLogger(StreamableHttpTransport.class);
    
    /**
     * Used as both the connect timeout and the per-request timeout when the builder sets none.
     */
    private static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(30);
    private static final String SESSION_HEADER = "Mcp-Session-Id";
    private static final String LAST_EVENT_ID_HEADER = "Last-Event-ID";
    /**
     * Caps a POST body read into memory and also the joined data of one SSE event.
     */
    private static final int MAX_MESSAGE_BYTES = 16 * 1024 * 1024;
    /**
     * Limit per SSE line, enforced in readBoundedLine before each character is appended.
     */
    private static final int MAX_SSE_LINE_CHARS = 1024 * 1024;
    /**
     * Longest event ID that isHeaderSafeEventId will accept for sending back in Last-Event-ID.
     */
    private static final int MAX_EVENT_ID_CHARS = 4096;
    private static final ObjectMapper MAPPER = new ObjectMapper();
    
    private final String endpoint;
    private final Map<String, String> headers;
    private final Duration timeout;
    
    /**
     * Null until connect and again after disconnect; send and isConnected treat null as not
     * connected.
     */
    private HttpClient httpClient;
    /**
     * Either callback may be null, and every call site checks before invoking it.
     */
    private Consumer<String> messageConsumer;
    private Consumer<Throwable> errorConsumer;
    
    private final AtomicBoolean connected = new AtomicBoolean(false);
    /**
     * Volatile because send on the caller's thread and the stream on the notification thread both
     * read and write these IDs.
     */
    private volatile String sessionId;
    private volatile String lastEventId;
    private ExecutorService notificationExecutor;
    /**
     * Set true before the stream task is submitted, and reset by the task's finally block and by
     * disconnect.
     */
    private volatile boolean notificationStreamActive = false;
    
    private StreamableHttpTransport(Builder builder) {
        this.endpoint = builder.endpoint;
        // Map.copyOf gives an immutable copy, so later changes to the builder's map do not reach
        // this transport.
        this.headers = builder.headers != null ? 
            Map.copyOf(builder.headers) : Map.of();
        this.timeout = builder.timeout != null ? 
            builder.timeout : DEFAULT_TIMEOUT;
    }
    
    public static Builder builder() {
        return new Builder();
    }
    
    /**
     * A null or empty key adds no Authorization header.
     */
    public static StreamableHttpTransport withApiKey(String endpoint, String apiKey) {
        return builder()
            .endpoint(endpoint)
            .apiKey(apiKey)
            .build();
    }
    
    @Override
    public void connect() throws IOException {
        if (connected.get()) {
            logger.warn("StreamableHttpTransport already connected");
            return;
        }
        
        logger.info("Connecting to MCP server via Streamable HTTP at: {}", endpoint);
        
        this.httpClient = HttpClient.newBuilder()
            .connectTimeout(timeout)
            .version(HttpClient.Version.HTTP_2)
            .build();
            
        // Daemon threads do not keep the JVM alive if disconnect is never called.
        this.notificationExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "StreamableHttp-Notify-" + endpoint.hashCode());
            t.setDaemon(true);
            return t;
        });
        
        connected.set(true);
        logger.info("Streamable HTTP transport ready for endpoint: {}", endpoint);
    }
    
    @Override
    public void send(String message) throws IOException {
        if (!connected.get() || httpClient == null) {
            throw new IOException("Streamable HTTP transport not connected");
        }
        
        logger.debug("Sending MCP request to {} ({} characters)", endpoint, message.length());
        
        try {
            HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
                .uri(URI.create(endpoint))
                .timeout(timeout)
                .header("Content-Type", "application/json")
                .header("Accept", "application/json, text/event-stream")
                .POST(HttpRequest.BodyPublishers.ofString(message));
            
            if (sessionId != null) {
                requestBuilder.header(SESSION_HEADER, sessionId);
            }
            
            // Caller headers are added after the protocol headers, and HttpRequest.Builder.header
            // adds a value rather than replacing one.
            headers.forEach(requestBuilder::header);
            
            HttpRequest request = requestBuilder.build();
            
            HttpResponse<InputStream> response = httpClient.send(request,
                HttpResponse.BodyHandlers.ofInputStream());
                
            logger.debug("Response status: {}", response.statusCode());
            
            // Any response, including an error status, can set or change the session ID.
            response.headers().firstValue(SESSION_HEADER).ifPresent(id -> {
                this.sessionId = id;
                logger.debug("Updated MCP session ID");
            });
            
            // A 202 carries no reply, so the body is only drained and closed and no callback runs.
            if (response.statusCode() == 202) {
                logger.debug("Notification accepted (202)");
                try (InputStream is = response.body()) {
                    readBounded(is);
                }
                return;
            }
            
            // The server no longer knows this session, so both IDs are cleared and the caller's
            // next initialize starts without the stale header.
            if (response.statusCode() == 404 && sessionId != null) {
                try (InputStream is = response.body()) {
                    readBounded(is);
                }
                sessionId = null;
                lastEventId = null;
                throw new SessionExpiredException("Session expired, re-initialization required");
            }
            
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                String body;
                try (InputStream is = response.body()) {
                    body = new String(readBounded(is), StandardCharsets.UTF_8);
                }
                // A JSON-RPC error reply (HTTP 400/500) goes to the caller like any other reply
                if (isJsonRpcResponse(body)) {
                    if (messageConsumer != null) {
                        messageConsumer.accept(body);
                    }
                    return;
                }
                String errorMsg = String.format("HTTP error %d", response.statusCode());
                IOException ex = new IOException(errorMsg);
                if (errorConsumer != null) {
                    errorConsumer.accept(ex);
                }
                throw ex;
            }
            
            // A missing Content-Type is treated as JSON. contains() still matches when parameters
            // such as charset are present.
            String contentType = response.headers().firstValue("Content-Type")
                .orElse("application/json");
                
            if (contentType.contains("text/event-stream")) {
                processSSEResponse(response);
            } else {
                processJsonResponse(response);
            }
            
        } catch (SessionExpiredException e) {
            if (errorConsumer != null) {
                errorConsumer.accept(e);
            }
            throw new IOException(e.getMessage(), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag cleared by the blocking send, so the caller can still
            // see it.
            Thread.currentThread().interrupt();
            IOException ex = new IOException("HTTP request interrupted", e);
            if (errorConsumer != null) {
                errorConsumer.accept(ex);
            }
            throw ex;
        } catch (IOException e) {
            if (errorConsumer != null) {
                errorConsumer.accept(e);
            }
            throw e;
        } catch (Exception e) {
            if (errorConsumer != null) {
                errorConsumer.accept(e);
            }
            throw new IOException("HTTP request failed: " + e.getMessage(), e);
        }
    }
    
    /**
     * Needs a session ID from an earlier send, usually initialize, and returns at once. The GET
     * stream then runs on the executor thread and delivers events through messageConsumer.
     */
    public void openNotificationStream() throws IOException {
        if (!connected.get() || httpClient == null) {
            throw new IOException("Streamable HTTP transport not connected");
        }
        
        if (sessionId == null) {
            throw new IOException("No session established, cannot open notification stream");
        }
        
        if (notificationStreamActive) {
            logger.debug("Notification stream already active");
            return;
        }
        
        notificationStreamActive = true;
        notificationExecutor.submit(() -> {
            try {
                runNotificationStream();
            } catch (Exception e) {
                logger.debug("Notification stream ended ({})", e.getClass().getSimpleName());
                // Once disconnect has cleared connected, a stream failure is only logged and not
                // reported.
                if (errorConsumer != null && connected.get()) {
                    errorConsumer.accept(e);
                }
            } finally {
                notificationStreamActive = false;
            }
        });
    }
    
    /**
     * No request timeout is set, so the GET can stay open for as long as the server keeps
     * streaming.
     */
    private void runNotificationStream() throws IOException, InterruptedException {
        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
            .uri(URI.create(endpoint))
            .header("Accept", "text/event-stream")
            .GET();
        
        if (sessionId != null) {
            requestBuilder.header(SESSION_HEADER, sessionId);
        }
        
        // Lets the server resume after the last event this client delivered.
        if (lastEventId != null) {
            requestBuilder.header(LAST_EVENT_ID_HEADER, lastEventId);
        }
        
        headers.forEach(requestBuilder::header);
        
        HttpRequest request = requestBuilder.build();
        HttpResponse<InputStream> response = httpClient.send(request, 
            HttpResponse.BodyHandlers.ofInputStream());
        
        // Unlike send, a 404 here clears the session even without checking for a held ID.
        if (response.statusCode() == 404) {
            response.body().close();
            sessionId = null;
            lastEventId = null;
            throw new IOException("Session expired during notification stream");
        }
        
        if (response.statusCode() != 200) {
            response.body().close();
            throw new IOException("Notification stream HTTP " + response.statusCode());
        }
        
        // Blocks the notification thread until the server closes the stream or reading fails.
        processSSEResponse(response);
    }
    
    private void processJsonResponse(HttpResponse<InputStream> response) throws IOException {
        String body;
        
        try (InputStream is = response.body()) {
            byte[] buffer = readBounded(is);
            body = new String(buffer, StandardCharsets.UTF_8);
        }
        
        // An empty or whitespace-only body produces no callback.
        if (body != null && !body.isBlank()) {
            if (messageConsumer != null) {
                messageConsumer.accept(body);
            }
        }
    }
    
    /**
     * Joins data lines of one event with newlines and dispatches it at a blank line. For example,
     * "id: 7", "data: {"a":1}", "data: {"b":2}" and then "" give one message of two lines and set
     * lastEventId to "7".
     */
    private void processSSEResponse(HttpResponse<InputStream> response) throws IOException {
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(response.body(), StandardCharsets.UTF_8))) {
            
            StringBuilder dataBuffer = new StringBuilder();
            String line;
            String currentId = null;
            
            while ((line = readBoundedLine(reader)) != null) {
                if (line.isEmpty()) {
                    if (dataBuffer.length() > 0) {
                        String data = dataBuffer.toString().trim();
                        // lastEventId advances only when an event with data is dispatched. An id
                        // from a data-less event stays pending and is applied to the next event
                        // with data unless a new id replaces it.
                        if (currentId != null) {
                            lastEventId = currentId;
                        }
                        if (messageConsumer != null) {
                            messageConsumer.accept(data);
                        }
                        dataBuffer.setLength(0);
                        currentId = null;
                    }
                    continue;
                }
                
                // Lines starting with a colon are comments, often keep-alives, and are skipped.
                if (line.startsWith(":")) {
                    continue;
                }
                
                int colonIndex = line.indexOf(':');
                String field;
                String value;
                
                // A colon at index 0 was handled above. A line without a colon becomes a field
                // with an empty value, so a bare "data" line appends an empty line.
                if (colonIndex > 0) {
                    field = line.substring(0, colonIndex);
                    value = line.substring(colonIndex + 1);
                    // Only one leading space is removed, so "data:  x" gives the value " x".
                    if (value.startsWith(" ")) {
                        value = value.substring(1);
                    }
                } else {
                    field = line;
                    value = "";
                }
                
                switch (field) {
                    case "data" -> {
                        if (dataBuffer.length() > 0) {
                            dataBuffer.append("\n");
                        }
                        dataBuffer.append(value);
                        // Checked on the joined length, including the newline separators.
                        if (dataBuffer.length() > MAX_MESSAGE_BYTES) {
                            throw new IOException("MCP SSE event exceeded the character limit");
                        }
                    }
                    // Event types are ignored, so every event with data reaches the callback the
                    // same way.
                    case "event" -> {
                    }
                    case "id" -> {
                        // An unsafe ID also clears the stored ID, so the next GET opens without
                        // Last-Event-ID instead of resuming from an older event.
                        if (isHeaderSafeEventId(value)) {
                            currentId = value;
                        } else {
                            currentId = null;
                            lastEventId = null;
                            logger.warn("Rejected unsafe SSE event ID ({} characters)", value.length());
                        }
                    }
                    case "retry" -> {
                    }
                    default -> {
                        logger.trace("Unknown SSE field: {}", field);
                    }
                }
            }
            
            // Flushes a final event when the stream ends without a closing blank line.
            if (dataBuffer.length() > 0) {
                String data = dataBuffer.toString().trim();
                if (currentId != null) {
                    lastEventId = currentId;
                }
                if (messageConsumer != null) {
                    messageConsumer.accept(data);
                }
            }
        }
    }

    /**
     * True only for a JSON object with a non-null id plus a result or error member.
     * {"id":1,"error":{}} qualifies, {"id":null,"error":{}} does not, and text that is not JSON
     * gives false.
     */
    private static boolean isJsonRpcResponse(String body) {
        try {
            JsonNode message = MAPPER.readTree(body);
            return message != null && message.hasNonNull("id")
                && (message.has("result") || message.has("error"));
        } catch (IOException notJson) {
            return false;
        }
    }

    // Reads one byte past the limit so an oversized body can be detected.
    private static byte[] readBounded(InputStream input) throws IOException {
        // readNBytes blocks until it has limit+1 bytes or reaches end of stream, so a body of
        // exactly the limit passes.
        byte[] bytes = input.readNBytes(MAX_MESSAGE_BYTES + 1);
        if (bytes.length > MAX_MESSAGE_BYTES) {
            throw new IOException("MCP response exceeded the byte limit");
        }
        return bytes;
    }

    // Reads a line ending in LF, CR or CRLF, failing if it grows past the line limit.
    static String readBoundedLine(BufferedReader reader) throws IOException {
        StringBuilder line = new StringBuilder();
        int character;
        while ((character = reader.read()) != -1) {
            if (character == '\n' || character == '\r') {
                if (character == '\r') {
                    reader.mark(1);
                    if (reader.read() != '\n') {
                        reader.reset();
                    }
                }
                break;
            }
            // Fails only when a character beyond the limit arrives, so a line of exactly
            // MAX_SSE_LINE_CHARS passes.
            if (line.length() >= MAX_SSE_LINE_CHARS) {
                throw new IOException("MCP SSE line exceeded the character limit");
            }
            line.append((char) character);
        }
        return character == -1 && line.isEmpty() ? null : line.toString();
    }

    // Accepts only IDs that can be sent back safely in the Last-Event-ID header.
    static boolean isHeaderSafeEventId(String eventId) {
        if (eventId == null || eventId.length() > MAX_EVENT_ID_CHARS) {
            return false;
        }
        for (int index = 0; index < eventId.length(); index++) {
            char character = eventId.charAt(index);
            if ((character < 0x20 && character != '\t')
                    || character == 0x7f
                    || character > 0xff) {
                return false;
            }
        }
        return true;
    }
    
    @Override
    public void setOnMessage(Consumer<String> messageConsumer) {
        // Callbacks may run on the caller's thread during send or on the notification thread.
        this.messageConsumer = messageConsumer;
    }
    
    @Override
    public void setOnError(Consumer<Throwable> errorConsumer) {
        this.errorConsumer = errorConsumer;
    }
    
    @Override
    public void disconnect() throws IOException {
        logger.info("Disconnecting Streamable HTTP transport from: {}", endpoint);
        
        if (sessionId != null && httpClient != null) {
            try {
                HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
                    .uri(URI.create(endpoint))
                    .timeout(Duration.ofSeconds(5))
                    .DELETE();
                    
                requestBuilder.header(SESSION_HEADER, sessionId);
                headers.forEach(requestBuilder::header);
                
                httpClient.send(requestBuilder.build(), HttpResponse.BodyHandlers.discarding());
                logger.debug("Session termination DELETE sent");
            } catch (Exception e) {
                logger.debug("Failed to send session termination DELETE: {}", e.getMessage());
            }
        }
        
        // Cleared before the executor shuts down, so the stream task's failure is logged rather
        // than reported.
        connected.set(false);
        notificationStreamActive = false;
        
        if (notificationExecutor != null) {
            notificationExecutor.shutdown();
            try {
                // Waits up to five seconds, then shutdownNow interrupts the stream thread.
                if (!notificationExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                    notificationExecutor.shutdownNow();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                notificationExecutor.shutdownNow();
            }
        }
        
        // With connected false and the client cleared, connect can build a fresh client and
        // executor.
        httpClient = null;
        sessionId = null;
        lastEventId = null;
        logger.info("Streamable HTTP transport disconnected");
    }
    
    @Override
    public boolean isConnected() {
        return connected.get() && httpClient != null;
    }
    
    public String getEndpoint() {
        return endpoint;
    }
    
    public String getSessionId() {
        return sessionId;
    }
    
    public String getLastEventId() {
        return lastEventId;
    }
    
    public boolean isNotificationStreamActive() {
        return notificationStreamActive;
    }
    
    /**
     * Thrown only inside send, which catches it and rethrows an IOException with this as its
     * cause.
     */
    public static class SessionExpiredException extends Exception {
        public SessionExpiredException(String message) {
            super(message);
        }
    }
    
    public static class Builder {
        private String endpoint;
        private Map<String, String> headers;
        private Duration timeout;
        
        private Builder() {}
        
        public Builder endpoint(String endpoint) {
            this.endpoint = endpoint;
            return this;
        }
        
        public Builder headers(Map<String, String> headers) {
            // Replaces any earlier map, including an Authorization header from apiKey, so call
            // apiKey after headers.
            this.headers = new HashMap<>(headers);
            return this;
        }
        
        public Builder apiKey(String apiKey) {
            if (apiKey != null && !apiKey.isEmpty()) {
                if (headers == null) {
                    headers = new HashMap<>();
                }
                headers.put("Authorization", "Bearer " + apiKey);
            }
            return this;
        }
        
        public Builder timeout(Duration timeout) {
            this.timeout = timeout;
            return this;
        }
        
        public StreamableHttpTransport build() {
            // Only emptiness is checked here; a malformed URI fails later in send.
            if (endpoint == null || endpoint.isEmpty()) {
                throw new IllegalArgumentException("Endpoint is required");
            }
            return new StreamableHttpTransport(this);
        }
    }
}
