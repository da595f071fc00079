/*
 * Decides whether an HTTP request is authenticated, returning a principal name or empty to reject
 * it. The bearer factory checks the configured token once, then returns a lambda that reads the
 * first Authorization value through Request.header. Request makes its own case-insensitive,
 * unmodifiable copy of the headers when it is constructed, so later lookups never depend on how
 * the caller spelled or stored header names.
 */
package com.zalsavan.mcp.server;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

/**
 * Authentication policy for the streamable HTTP transport.
 *
 * <p>An authenticator accepts or rejects each request based on its metadata.</p>
 */
@FunctionalInterface
public interface McpHttpAuthenticator {

    /**
     * Authenticates one HTTP request.
     *
     * @param request immutable request metadata with case-insensitive header lookup
     * @return a non-empty identifier for an authenticated principal, or empty to reject the request
     */
    Optional<String> authenticate(Request request);

    /**
     * Returns an authenticator accepting exactly one {@code Authorization: Bearer <token>} value.
     *
     * <p>The scheme keyword is case-insensitive. The complete presented and configured token byte
     * sequences are compared in constant time. Tokens are arbitrary credential strings.</p>
     *
     * @param expectedToken exact token to accept; must be non-blank and contain no outer whitespace
     * @return bearer-token authenticator
     * @throws IllegalArgumentException for a missing or surrounding-whitespace-polluted token
     */
    static McpHttpAuthenticator bearer(String expectedToken) {
        // Null is rejected here too, so getBytes below never sees null.
        if (expectedToken == null || expectedToken.isBlank()) {
            throw new IllegalArgumentException("A bearer token must not be blank");
        }
        // The presented value is stripped before comparison, so a configured token with outer
        // whitespace could never match anything; rejecting it here makes that misconfiguration
        // fail fast instead of silently refusing every request.
        if (!expectedToken.equals(expectedToken.strip())) {
            throw new IllegalArgumentException("A bearer token must not have leading or trailing whitespace");
        }
        // Encoded once and reused by every authentication; the comparison is on UTF-8 bytes, not
        // chars.
        final byte[] expected = expectedToken.getBytes(StandardCharsets.UTF_8);
        // Trace for "bearer abc ": the first 7 chars match "Bearer " ignoring case, substring(7)
        // gives "abc ", strip gives "abc", and a byte match yields the fixed principal "bearer". A
        // bare "Bearer" is shorter than 7 chars, so regionMatches fails and the request is
        // rejected.
        return request -> request.header("Authorization")
                .filter(v -> v.regionMatches(true, 0, "Bearer ", 0, 7))
                .map(v -> v.substring(7).strip().getBytes(StandardCharsets.UTF_8))
                .filter(presented -> MessageDigest.isEqual(expected, presented))
                .map(presented -> "bearer");
    }

    /**
     * Immutable metadata available to an authenticator.
     *
     * <p>Header names are matched without regard to case.</p>
     *
     * @param method HTTP method
     * @param path request path
     * @param headers defensive immutable header copy
     * @param remoteAddress peer socket address
     */
    record Request(String method, String path, Map<String, List<String>> headers,
            InetSocketAddress remoteAddress) {
        public Request {
            Objects.requireNonNull(method, "method");
            Objects.requireNonNull(path, "path");
            // Keys are ordered ignoring case, so two source names that differ only in case
            // collapse to one entry, and the one put last wins.
            TreeMap<String, List<String>> copy = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            if (headers != null) {
                // List.copyOf throws on a null value list or a null element, so such headers make
                // construction fail rather than reach authenticators.
                headers.forEach((name, values) -> copy.put(name, List.copyOf(values)));
            }
            headers = Collections.unmodifiableMap(copy);
        }

        /**
         * Returns the first value of a header using case-insensitive name matching.
         *
         * @param name HTTP header name
         * @return first value when present; empty when the header is absent
         */
        public Optional<String> header(String name) {
            // Only the first value is returned; a header mapped to an empty list counts as absent.
            Objects.requireNonNull(name, "name");
            List<String> values = headers.get(name);
            return values == null || values.isEmpty() ? Optional.empty() : Optional.of(values.get(0));
        }
    }
}
