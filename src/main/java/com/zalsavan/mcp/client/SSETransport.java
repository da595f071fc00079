/*
 * Maintains a client connection to a remote server that pushes messages over a Server-Sent Events
 * stream and accepts outgoing messages as HTTP POSTs. connect builds an HTTP client and one daemon
 * worker thread that runs a reconnect loop. Each pass of that loop opens the event stream, splits
 * it into lines and events, and hands message payloads to the consumer set by setOnMessage. The
 * POST target is either the configured message endpoint or one the server announces in an endpoint
 * event, which is kept only if its origin matches the stream's or the configured one. connect
 * blocks until the stream is open and a POST target is known, or until the connect timeout passes;
 * disconnect stops the loop and the worker.
 */
package com.zalsavan.mcp.client;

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
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SSE-based MCP transport for HTTP streaming connections.
 * Used to connect to remote MCP servers over HTTP.
 */
public class SSETransport implements McpTransport {
    private static final Logger logger = LoggerFactory.getLogger(SSETransport.class);

    /**
     * Upper bound on the joined data of one event, 16 × 1024 × 1024 = 16,777,216 characters. Past
     * it, processSSEStream throws, which ends that connection and counts as a failed attempt in
     * the retry loop.
     */
    private static final int MAX_MESSAGE_CHARS = 16 * 1024 * 1024;
    /**
     * Longest single line readBoundedLine accepts, 1,048,576 characters, so a line with no
     * terminator cannot grow its buffer without limit.
     */
    private static final int MAX_LINE_CHARS = 1024 * 1024;
    /**
     * IDs longer than 4,096 characters are refused by isHeaderSafeEventId and are never sent back
     * in Last-Event-ID.
     */
    private static final int MAX_EVENT_ID_CHARS = 4 * 1024;

    // Default configuration
    private static final Duration DEFAULT_CONNECT_TIMEOUT = Duration.ofSeconds(30);
    /**
     * Passed as the request timeout of every stream GET.
     */
    private static final Duration DEFAULT_READ_TIMEOUT = Duration.ofMinutes(5);
    /**
     * Number of consecutive failed stream attempts tolerated before the loop gives up; a builder
     * value of zero or less falls back to this.
     */
    private static final int DEFAULT_MAX_RETRIES = 5;
    private static final Duration DEFAULT_INITIAL_RETRY_DELAY = Duration.ofSeconds(1);
    /**
     * Caps the doubled delay before jitter is added, so an actual wait can reach up to 25% above
     * it, 37.5 seconds with this default.
     */
    private static final Duration DEFAULT_MAX_RETRY_DELAY = Duration.ofSeconds(30);

    // SSE event types
    private static final String EVENT_MESSAGE = "message";
    /**
     * Types with special handling in processEvent; any other type, including the default
     * "message", goes to the message consumer.
     */
    private static final String EVENT_ERROR = "error";
    private static final String EVENT_PING = "ping";
    private static final String EVENT_ENDPOINT = "endpoint";

    /**
     * Required by build; the URL the GET stream is opened on and the base against which advertised
     * endpoints are resolved.
     */
    private final String sseEndpoint;
    /**
     * Optional; when null, connect waits for an endpoint event before returning.
     */
    private final String messageEndpoint;
    /**
     * Frozen copy made in the constructor and added to both the stream GET and every POST.
     */
    private final Map<String, String> headers;
    private final Duration connectTimeout;
    private final Duration readTimeout;
    private final int maxRetries;
    private final Duration initialRetryDelay;
    private final Duration maxRetryDelay;
    /**
     * Created anew on each connect and set to null by disconnect; send and isConnected treat null
     * as not connected.
     */
    private HttpClient httpClient;

    private Consumer<String> messageConsumer;
    private Consumer<Throwable> errorConsumer;

    /**
     * Set true after each 200 stream response and cleared only when retries run out or on
     * disconnect, so it stays true while the loop waits between reconnects.
     */
    private final AtomicBoolean connected = new AtomicBoolean(false);
    /**
     * Guard for both the reconnect loop and the line reader; cleared by disconnect or by a
     * timed-out connect.
     */
    private final AtomicBoolean shouldReconnect = new AtomicBoolean(true);
    /**
     * Counts consecutive failures; reset to zero on every successful stream open, so maxRetries
     * bounds failures in a row, not in total.
     */
    private final AtomicInteger retryCount = new AtomicInteger(0);
    
    /**
     * Written by the reader thread from id fields and sent as Last-Event-ID on the next GET;
     * volatile so getLastEventId sees the latest value.
     */
    private volatile String lastEventId;
    /**
     * Set only from an accepted endpoint event on the reader thread and read by send on caller
     * threads; takes precedence over messageEndpoint.
     */
    private volatile String dynamicMessageEndpoint;
    private ExecutorService sseExecutor;
    private CompletableFuture<Void> sseConnectionFuture;
    /**
     * Replaced on each connect and counted down once the stream is open and a POST target is
     * known, which is what connect waits on.
     */
    private volatile CountDownLatch connectionLatch;

    /**
     * Create a new SSE transport with the given configuration.
     * @param builder The transport builder
     */
    private SSETransport(Builder builder) {
        this.sseEndpoint = builder.sseEndpoint;
        this.messageEndpoint = builder.messageEndpoint;
        // Map.copyOf throws NullPointerException on null keys or values and yields an unmodifiable
        // map, so later changes to the builder's map do not reach the transport.
        this.headers = builder.headers != null ? Map.copyOf(builder.headers) : Map.of();
        this.connectTimeout = builder.connectTimeout != null ? builder.connectTimeout : DEFAULT_CONNECT_TIMEOUT;
        this.readTimeout = builder.readTimeout != null ? builder.readTimeout : DEFAULT_READ_TIMEOUT;
        // A zero or negative builder value means unset, so at least one retry is allowed and zero
        // retries cannot be configured.
        this.maxRetries = builder.maxRetries > 0 ? builder.maxRetries : DEFAULT_MAX_RETRIES;
        this.initialRetryDelay = builder.initialRetryDelay != null ? builder.initialRetryDelay : DEFAULT_INITIAL_RETRY_DELAY;
        this.maxRetryDelay = builder.maxRetryDelay != null ? builder.maxRetryDelay : DEFAULT_MAX_RETRY_DELAY;
    }

    /**
     * Create a builder for SSE transport.
     * @return A new builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Create an SSE transport with API key authentication.
     * @param sseEndpoint The SSE endpoint URL
     * @param messageEndpoint The message endpoint URL
     * @param apiKey The API key for authentication
     * @return A configured SSE transport
     */
    public static SSETransport withApiKey(String sseEndpoint, String messageEndpoint, String apiKey) {
        // Only the SSE endpoint is checked by build; a null or empty apiKey adds no Authorization
        // header.
        return builder()
            .sseEndpoint(sseEndpoint)
            .messageEndpoint(messageEndpoint)
            .apiKey(apiKey)
            .build();
    }

    @Override
    public void connect() throws IOException {
        // A second call while the flag is set returns without creating another client or worker.
        if (connected.get()) {
            logger.warn("SSETransport already connected");
            return;
        }

        logger.info("Connecting to MCP server via SSE at origin: {}", endpointOriginForLog(sseEndpoint));
        
        // Initialize HTTP client
        this.httpClient = HttpClient.newBuilder()
            .connectTimeout(connectTimeout)
            .version(HttpClient.Version.HTTP_2)
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();

        // Initialize executor for SSE stream processing
        this.sseExecutor = Executors.newSingleThreadExecutor(r -> {
            // The thread name carries the endpoint's hash code rather than the URL, and the daemon
            // flag keeps this worker from holding the JVM open.
            Thread t = new Thread(r, "SSE-Transport-" + sseEndpoint.hashCode());
            t.setDaemon(true);
            return t;
        });

        // Both are reset so a transport that was disconnected or that gave up can be connected
        // again.
        shouldReconnect.set(true);
        retryCount.set(0);

        // Connect with retry logic
        connectionLatch = new CountDownLatch(1);
        // The whole reconnect loop runs on the single worker; disconnect cancels this future.
        sseConnectionFuture = CompletableFuture.runAsync(this::startSSEConnection, sseExecutor);

        // Wait for initial connection and, when none was configured, the message endpoint
        try {
            // Waits at most connectTimeout. If the wait lapses while the stream is open but no
            // endpoint has arrived, connect still returns, and send fails with "No message
            // endpoint configured" until one does.
            if (!connectionLatch.await(connectTimeout.toMillis(), TimeUnit.MILLISECONDS)) {
                if (!connected.get()) {
                    // Stops the loop and interrupts the worker before throwing, so no background
                    // retries continue after connect fails.
                    shouldReconnect.set(false);
                    sseExecutor.shutdownNow();
                    throw new IOException("SSE connection timed out after " + connectTimeout.toMillis() + "ms");
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Connection interrupted", e);
        }

        logger.info("SSE transport ready for origin: {}", endpointOriginForLog(sseEndpoint));
    }

    /**
     * Start the SSE connection with automatic retry.
     */
    private void startSSEConnection() {
        // Each pass opens one stream. A normal return, when the server ends the stream, loops
        // straight back without delay and without counting a retry; only exceptions are counted
        // and delayed.
        while (shouldReconnect.get()) {
            try {
                connectToSSE();
                // If we get here, connection was closed normally
            } catch (Exception e) {
                // Failures raised after disconnect cleared the flag are not counted; the while
                // condition then ends the loop.
                if (shouldReconnect.get()) {
                    int currentRetry = retryCount.incrementAndGet();
                    // With the default of 5, attempts 1 to 5 wait about 1, 2, 4, 8 and 16 seconds
                    // plus jitter, and the sixth consecutive failure gives up.
                    if (currentRetry <= maxRetries) {
                        Duration delay = calculateRetryDelay(currentRetry);
                        logger.warn("SSE connection failed (attempt {}/{}), retrying in {}ms ({})",
                            currentRetry, maxRetries, delay.toMillis(), e.getClass().getSimpleName());
                        
                        try {
                            Thread.sleep(delay.toMillis());
                        } catch (InterruptedException ie) {
                            // An interrupt, such as the one shutdownNow sends, ends the loop
                            // instead of retrying.
                            Thread.currentThread().interrupt();
                            break;
                        }
                    } else {
                        logger.error("Max retries ({}) exceeded for SSE connection", maxRetries);
                        // The error consumer is told once, with the last failure as cause; nothing
                        // restarts the loop until connect is called again.
                        connected.set(false);
                        if (errorConsumer != null) {
                            errorConsumer.accept(new IOException("Max SSE reconnection attempts exceeded", e));
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Connect to the SSE endpoint and process events.
     */
    private void connectToSSE() throws IOException, InterruptedException {
        // Each attempt builds a fresh request so the current lastEventId is included.
        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
            .uri(URI.create(sseEndpoint))
            .timeout(readTimeout)
            .header("Accept", "text/event-stream")
            .header("Cache-Control", "no-cache")
            .GET();

        // Add last event ID if reconnecting
        if (lastEventId != null) {
            // Lets the server resume after the last accepted id; refused ids were already cleared,
            // so they never reach this header.
            requestBuilder.header("Last-Event-ID", lastEventId);
        }

        // Add custom headers
        headers.forEach(requestBuilder::header);

        HttpRequest request = requestBuilder.build();
        logger.debug("Opening SSE connection to origin: {}", endpointOriginForLog(sseEndpoint));

        // Blocks until the response headers arrive; the body is then read lazily as a stream.
        HttpResponse<InputStream> response = httpClient.send(request, 
            HttpResponse.BodyHandlers.ofInputStream());

        // Redirects are not followed, so a 3xx also lands here and is retried like any other
        // failure.
        if (response.statusCode() != 200) {
            throw new IOException("SSE connection failed with status: " + response.statusCode());
        }

        // Reset retry count on successful connection
        retryCount.set(0);
        connected.set(true);
        // The latch is released here only if a POST target is already known, from configuration or
        // from an earlier endpoint event; otherwise handleEndpointEvent releases it.
        if (getMessageEndpoint() != null) {
            connectionLatch.countDown();
        }
        logger.info("SSE connection established");

        // Process SSE stream
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(response.body(), StandardCharsets.UTF_8))) {
            // Returns when the server closes the stream or shouldReconnect is cleared; the reader
            // and body are closed either way.
            processSSEStream(reader);
        }
    }

    /**
     * Process the SSE event stream.
     */
    private void processSSEStream(BufferedReader reader) throws IOException {
        // Fields of the event being built; they are reset only when an event with data is
        // dispatched.
        StringBuilder dataBuffer = new StringBuilder();
        String currentEvent = EVENT_MESSAGE;
        String currentId = null;
        String line;

        // shouldReconnect is checked after each line is read, so a disconnect takes effect at the
        // next line.
        while ((line = readBoundedLine(reader)) != null && shouldReconnect.get()) {
            if (line.isEmpty()) {
                // Empty line signals end of event
                if (dataBuffer.length() > 0) {
                    // Trimmed before dispatch, so whitespace and newlines at either end of the
                    // joined data are dropped.
                    processEvent(currentEvent, dataBuffer.toString().trim(), currentId);
                    dataBuffer.setLength(0);
                    currentEvent = EVENT_MESSAGE;
                    currentId = null;
                }
                // A blank line with no data collected dispatches nothing, and any event or id seen
                // in that block carries over into the next one.
                continue;
            }

            // Parse SSE field
            if (line.startsWith(":")) {
                // Comment line, ignore
                logger.trace("Received SSE comment ({} characters)", line.length());
                continue;
            }

            // A colon at index 0 was handled above as a comment, so a match here is at 1 or later;
            // -1 means the whole line is a field name.
            int colonIndex = line.indexOf(':');
            String field;
            String value;

            if (colonIndex > 0) {
                field = line.substring(0, colonIndex);
                value = line.substring(colonIndex + 1);
                // Remove leading space if present
                if (value.startsWith(" ")) {
                    // Only one space is removed, so "data:  x" keeps one leading space in its
                    // value.
                    value = value.substring(1);
                }
            } else {
                field = line;
                // A bare "data" line appends an empty value, which still adds a newline separator
                // if data came before it.
                value = "";
            }

            switch (field) {
                case "event":
                    currentEvent = value;
                    break;
                case "data":
                    if (dataBuffer.length() > 0) {
                        // Multiple data lines are joined with newlines; "data: a" then "data: b"
                        // yields "a\nb".
                        dataBuffer.append("\n");
                    }
                    dataBuffer.append(value);
                    if (dataBuffer.length() > MAX_MESSAGE_CHARS) {
                        throw new IOException("MCP SSE event exceeded the character limit");
                    }
                    break;
                case "id":
                    // Accepted ids are recorded for resumption; a refused one clears lastEventId
                    // so the next GET carries neither an old id nor the refused one.
                    if (isHeaderSafeEventId(value)) {
                        currentId = value;
                        lastEventId = value; // Track for reconnection
                    } else {
                        currentId = null;
                        lastEventId = null;
                        logger.warn("Rejected unsafe SSE event ID ({} characters)", value.length());
                    }
                    break;
                case "retry":
                    // Server suggested retry interval
                    logger.debug("Server suggested retry interval: {}ms", value);
                    break;
                default:
                    logger.trace("Unknown SSE field: {}", field);
            }
        }
    }

    /**
     * Reads one line, taking LF, CR or CRLF as the terminator. After a CR, mark(1) and one read
     * peek at the next character, and reset puts it back if it is not LF, so CRLF counts as one
     * break and a lone CR keeps the next line intact. Returns null only at end of stream with
     * nothing read; a last line without a terminator is returned as is.
     */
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
            // Checked before appending, so a line of exactly MAX_LINE_CHARS characters is allowed
            // and one more character throws.
            if (line.length() >= MAX_LINE_CHARS) {
                throw new IOException("MCP SSE line exceeded the character limit");
            }
            line.append((char) character);
        }
        return character == -1 && line.isEmpty() ? null : line.toString();
    }

    /**
     * Process a complete SSE event.
     */
    void processEvent(String eventType, String data, String eventId) {
        // Logs only sizes and whether an id exists, never the data or the id itself.
        logger.debug("Processing SSE event: type={}, idPresent={}, idLength={}, dataLength={}",
                eventType, eventId != null, eventId == null ? 0 : eventId.length(), data.length());

        // Every type is handled on the reader thread, so a slow consumer delays reading the next
        // line.
        switch (eventType) {
            case EVENT_MESSAGE:
                if (messageConsumer != null) {
                    messageConsumer.accept(data);
                }
                break;
            case EVENT_ERROR:
                logger.error("SSE error event received ({} characters)", data.length());
                if (errorConsumer != null) {
                    // The payload is not passed on; the consumer gets only a fixed message.
                    errorConsumer.accept(new IOException("MCP SSE error event received"));
                }
                break;
            case EVENT_PING:
                // Heartbeat, just log at trace level
                logger.trace("SSE ping received");
                break;
            // The data is the advertised URL, which may be relative to the SSE endpoint.
            case EVENT_ENDPOINT:
                // Dynamic endpoint update
                handleEndpointEvent(data);
                break;
            default:
                // Unrecognised types are forwarded unchanged, the same as "message".
                logger.debug("Unknown event type '{}', treating as message", eventType);
                if (messageConsumer != null) {
                    messageConsumer.accept(data);
                }
        }
    }

    /**
     * Handle endpoint update events.
     */
    void handleEndpointEvent(String data) {
        // On success the new target replaces any earlier one and releases connect. On an origin
        // mismatch the earlier target stays, connect is not released, and the error consumer
        // receives the SecurityException. Malformed URIs are only logged.
        try {
            String resolved = resolveEndpoint(sseEndpoint, messageEndpoint, data);
            logger.info("Received dynamic endpoint on origin: {}", origin(URI.create(resolved)));
            this.dynamicMessageEndpoint = resolved;
            // Null only if an event is handled before any connect; countDown on an already
            // released latch does nothing.
            if (connectionLatch != null) {
                connectionLatch.countDown();
            }
        } catch (SecurityException rejected) {
            logger.warn("Rejected endpoint event ({} characters): {}",
                    data == null ? 0 : data.length(), forLog(rejected.getMessage()));
            if (errorConsumer != null) {
                errorConsumer.accept(rejected);
            }
        } catch (IllegalArgumentException malformed) {
            logger.warn("Ignoring malformed endpoint event ({} characters)", data == null ? 0 : data.length());
        }
    }

    /**
     * Flattens the text to one line and caps it at 100 characters plus "..."; a null message
     * prints as "null".
     */
    private static String forLog(String value) {
        String singleLine = String.valueOf(value).replace('\r', ' ').replace('\n', ' ');
        return singleLine.length() > 100 ? singleLine.substring(0, 100) + "..." : singleLine;
    }

    /**
     * Resolves an endpoint advertised by the server against the SSE endpoint the client chose.
     *
     * The advertised endpoint is attacker-controlled data plane: a hostile or compromised server
     * could point the POST stream at an internal service (SSRF). The advertised URI is resolved
     * against the SSE endpoint, and the result must match the SSE endpoint's origin or the origin
     * of the endpoint the client configured; anything else is rejected and the previously
     * validated endpoint is kept, so a hostile advertisement cannot cut the client off from a
     * working endpoint either.
     */
    static String resolveEndpoint(String baseEndpoint, String configuredMessageEndpoint, String endpoint) {
        // Blank inputs raise IllegalArgumentException, which handleEndpointEvent treats as
        // malformed and ignores.
        if (baseEndpoint == null || baseEndpoint.isBlank()) {
            throw new IllegalArgumentException("no SSE endpoint to resolve against");
        }
        if (endpoint == null || endpoint.isBlank()) {
            throw new IllegalArgumentException("no endpoint advertised");
        }
        URI base = URI.create(baseEndpoint.trim());
        requireAbsoluteWithHost(base, "SSE endpoint");

        // A relative reference takes its scheme, host and port from the SSE URL; with the stream
        // at path /sse, "/messages?id=1" keeps that origin and replaces only the path and query.
        URI resolved = base.resolve(URI.create(endpoint.trim()));
        requireAbsoluteWithHost(resolved, "endpoint");

        String baseOrigin = origin(base);
        String configuredOrigin = configuredOrigin(configuredMessageEndpoint);
        String resolvedOrigin = origin(resolved);
        // Matching is by origin only, so any path on an allowed origin passes; an http URL with no
        // port matches the same host written with port 80.
        if (resolvedOrigin.equals(baseOrigin) || resolvedOrigin.equals(configuredOrigin)) {
            return resolved.toString();
        }
        // A SecurityException rather than IllegalArgumentException lets the caller tell a rejected
        // origin apart from a malformed URI.
        throw new SecurityException("endpoint origin " + resolvedOrigin + " is not the SSE endpoint origin "
                + baseOrigin + (configuredOrigin == null
                ? "" : " nor the configured message endpoint origin " + configuredOrigin));
    }

    /**
     * Returns null for a missing, unparsable or relative configured endpoint, leaving the SSE
     * origin as the only one allowed.
     */
    private static String configuredOrigin(String configuredMessageEndpoint) {
        if (configuredMessageEndpoint == null || configuredMessageEndpoint.isBlank()) {
            return null;
        }
        URI uri;
        try {
            uri = URI.create(configuredMessageEndpoint.trim());
        } catch (IllegalArgumentException malformed) {
            return null;
        }
        return uri.isAbsolute() && uri.getHost() != null ? origin(uri) : null;
    }

    /**
     * Runs before origin, which dereferences scheme and host without null checks.
     */
    private static void requireAbsoluteWithHost(URI uri, String what) {
        if (!uri.isAbsolute() || uri.getHost() == null) {
            throw new IllegalArgumentException(what + " is not an absolute URI with a host: " + uri);
        }
    }

    private static String origin(URI uri) {
        String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        int port = uri.getPort() != -1 ? uri.getPort() : defaultPort(scheme);
        return scheme + "://" + host + ":" + port;
    }

    private static int defaultPort(String scheme) {
        return switch (scheme) {
            case "https" -> 443;
            case "http" -> 80;
            default -> -1;
        };
    }

    @Override
    public void send(String message) throws IOException {
        // Fails fast before connect, after disconnect, or after retries run out; during reconnect
        // waits connected is still true, so the POST is attempted.
        if (!connected.get() || httpClient == null) {
            throw new IOException("SSE transport not connected");
        }

        // Same choice as getMessageEndpoint: an accepted dynamic endpoint wins over the configured
        // one.
        String endpoint = dynamicMessageEndpoint != null ? dynamicMessageEndpoint : messageEndpoint;
        if (endpoint == null || endpoint.isEmpty()) {
            throw new IOException("No message endpoint configured");
        }

        logger.debug("Sending MCP message to origin {} ({} characters)", endpointOriginForLog(endpoint),
                message.length());

        // The connect timeout also bounds the whole POST exchange, and ofString encodes the body
        // as UTF-8.
        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
            .uri(URI.create(endpoint))
            .timeout(connectTimeout)
            .header("Content-Type", "application/json")
            .header("Accept", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(message));

        // Add custom headers
        headers.forEach(requestBuilder::header);

        HttpRequest request = requestBuilder.build();

        try {
            // Only the status code is used; the response body is discarded.
            HttpResponse<Void> response = httpClient.send(request, HttpResponse.BodyHandlers.discarding());
            // Any status outside 200 to 299 raises IOException, including redirects, since they
            // are not followed.
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                String errorMsg = String.format("Failed to send message: HTTP %d", response.statusCode());
                throw new IOException(errorMsg);
            }
            logger.debug("Message sent successfully, status: {}", response.statusCode());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Send interrupted", e);
        }
    }

    @Override
    public void setOnMessage(Consumer<String> messageConsumer) {
        // Read on the reader thread for every message event; while it is null, messages are
        // dropped, so set it before connect.
        this.messageConsumer = messageConsumer;
    }

    @Override
    public void setOnError(Consumer<Throwable> errorConsumer) {
        // Receives max-retry failures, error events and rejected endpoints, all on the worker
        // thread.
        this.errorConsumer = errorConsumer;
    }

    /**
     * Logs only the origin, so endpoint paths and query strings stay out of the logs; anything
     * that is not absolute with a host becomes a placeholder.
     */
    static String endpointOriginForLog(String endpoint) {
        try {
            URI uri = URI.create(endpoint);
            requireAbsoluteWithHost(uri, "message endpoint");
            return origin(uri);
        } catch (IllegalArgumentException invalid) {
            return "<invalid-endpoint>";
        }
    }

    /**
     * Rejects null, ids over 4,096 characters, control characters other than tab, DEL, and
     * anything above 0xFF, so an id holding a CR or LF is refused before it can reach a header.
     */
    static boolean isHeaderSafeEventId(String eventId) {
        if (eventId == null || eventId.length() > MAX_EVENT_ID_CHARS) {
            return false;
        }
        for (int index = 0; index < eventId.length(); index++) {
            char character = eventId.charAt(index);
            if ((character < 0x20 && character != '\t') || character == 0x7f || character > 0xff) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void disconnect() throws IOException {
        logger.info("Disconnecting SSE transport from origin: {}", endpointOriginForLog(sseEndpoint));
        // Cleared first so the reconnect loop and the line reader stop at their next check.
        shouldReconnect.set(false);
        connected.set(false);

        // Cancel SSE connection
        if (sseConnectionFuture != null) {
            sseConnectionFuture.cancel(true);
        }

        // Shutdown executor
        if (sseExecutor != null) {
            sseExecutor.shutdown();
            try {
                // Waits up to five seconds for the worker to end, then interrupts it with
                // shutdownNow.
                if (!sseExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                    sseExecutor.shutdownNow();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                sseExecutor.shutdownNow();
            }
        }

        // Release HTTP client
        httpClient = null;
        logger.info("SSE transport disconnected");
    }

    @Override
    public boolean isConnected() {
        // True from a 200 stream response until disconnect or retry exhaustion, including the
        // pauses between reconnects.
        return connected.get() && httpClient != null;
    }

    public String getSseEndpoint() {
        return sseEndpoint;
    }

    public String getMessageEndpoint() {
        // The dynamic endpoint wins once accepted; before that the configured one is returned,
        // which may be null.
        return dynamicMessageEndpoint != null ? dynamicMessageEndpoint : messageEndpoint;
    }

    public String getLastEventId() {
        return lastEventId;
    }

    /**
     * Calculate exponential backoff delay with jitter.
     */
    private Duration calculateRetryDelay(int attempt) {
        // With the defaults, attempt 3 gives min(1000 × 4, 30000) = 4000 ms plus up to 1000 ms of
        // jitter; attempt 6 would give 32000, capped to 30000 before jitter.
        long baseDelay = initialRetryDelay.toMillis();
        long maxDelay = maxRetryDelay.toMillis();
        
        // Exponential backoff: 2^(attempt-1) * baseDelay
        long delay = Math.min(baseDelay * (1L << (attempt - 1)), maxDelay);
        
        // Add jitter (up to 25% random variation)
        long jitter = (long) (delay * 0.25 * Math.random());
        // Jitter is only ever added, so the wait lies between the capped delay and 1.25 times it.
        delay += jitter;
        
        return Duration.ofMillis(delay);
    }

    /**
     * Builder for SSE transport.
     */
    public static class Builder {
        /**
         * Unset fields stay null or zero and are replaced by defaults in the transport
         * constructor.
         */
        private String sseEndpoint;
        private String messageEndpoint;
        private Map<String, String> headers;
        private Duration connectTimeout;
        private Duration readTimeout;
        private int maxRetries;
        private Duration initialRetryDelay;
        private Duration maxRetryDelay;

        private Builder() {}

        /**
         * Set the SSE endpoint for receiving events.
         * @param sseEndpoint The SSE endpoint URL
         * @return This builder
         */
        public Builder sseEndpoint(String sseEndpoint) {
            this.sseEndpoint = sseEndpoint;
            return this;
        }

        /**
         * Set the message endpoint for sending requests.
         * @param messageEndpoint The message endpoint URL
         * @return This builder
         */
        public Builder messageEndpoint(String messageEndpoint) {
            this.messageEndpoint = messageEndpoint;
            return this;
        }

        /**
         * Set custom headers.
         * @param headers The headers map
         * @return This builder
         */
        public Builder headers(Map<String, String> headers) {
            // Replaces the whole map, including an Authorization header set by an earlier apiKey
            // call, so call this before apiKey.
            this.headers = headers;
            return this;
        }

        /**
         * Add API key authentication header.
         * @param apiKey The API key
         * @return This builder
         */
        public Builder apiKey(String apiKey) {
            // Copies the existing headers into a new map and adds or overwrites Authorization with
            // a Bearer value; a null or empty key changes nothing.
            if (apiKey != null && !apiKey.isEmpty()) {
                Map<String, String> merged = new HashMap<>(headers != null ? headers : Map.of());
                merged.put("Authorization", "Bearer " + apiKey);
                this.headers = merged;
            }
            return this;
        }

        /**
         * Set connection timeout.
         * @param connectTimeout The connection timeout
         * @return This builder
         */
        public Builder connectTimeout(Duration connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        /**
         * Set read timeout for SSE stream.
         * @param readTimeout The read timeout
         * @return This builder
         */
        public Builder readTimeout(Duration readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }

        /**
         * Set maximum number of reconnection attempts.
         * @param maxRetries The maximum retries
         * @return This builder
         */
        public Builder maxRetries(int maxRetries) {
            this.maxRetries = maxRetries;
            return this;
        }

        /**
         * Set initial retry delay.
         * @param initialRetryDelay The initial delay
         * @return This builder
         */
        public Builder initialRetryDelay(Duration initialRetryDelay) {
            this.initialRetryDelay = initialRetryDelay;
            return this;
        }

        /**
         * Set maximum retry delay.
         * @param maxRetryDelay The maximum delay
         * @return This builder
         */
        public Builder maxRetryDelay(Duration maxRetryDelay) {
            this.maxRetryDelay = maxRetryDelay;
            return this;
        }

        /**
         * Build the SSE transport.
         * @return The configured transport
         * @throws IllegalArgumentException if required fields are missing
         */
        public SSETransport build() {
            // Only presence is checked; a malformed URL shows up later as failed connection
            // attempts in the retry loop, and a missing message endpoint is allowed.
            if (sseEndpoint == null || sseEndpoint.isEmpty()) {
                throw new IllegalArgumentException("SSE endpoint is required");
            }
            return new SSETransport(this);
        }
    }
}
