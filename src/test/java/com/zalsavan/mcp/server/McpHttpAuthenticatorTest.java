/*
 * Checks the bearer-token authenticator through its public factory and authenticate call. A
 * matching Authorization header yields the principal "bearer", any other request yields an empty
 * Optional, and a blank, null or padded configured token is refused when the authenticator is
 * built.
 */
package com.zalsavan.mcp.server;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class McpHttpAuthenticatorTest {

    /**
     * Only the headers change from case to case; the method, path and last argument stay fixed, so
     * each outcome below depends on the headers alone.
     */
    private static McpHttpAuthenticator.Request request(Map<String, List<String>> headers) {
        return new McpHttpAuthenticator.Request("POST", "/mcp", headers, null);
    }

    @Test
    void bearerAcceptsOnlyTheExactTokenWithAnyCaseOfTheScheme() {
        McpHttpAuthenticator auth = McpHttpAuthenticator.bearer("s3cret-token");

        assertEquals(Optional.of("bearer"), auth.authenticate(request(Map.of("Authorization", List.of("Bearer s3cret-token")))));
        // A lower-case header name and a mixed-case scheme are both accepted, but the token itself
        // must match exactly.
        assertEquals(Optional.of("bearer"), auth.authenticate(request(Map.of("authorization", List.of("bEaReR s3cret-token")))));
        // The configured token is a prefix of this one, so a pass here would mean a prefix match
        // rather than a whole-string match.
        assertEquals(Optional.empty(), auth.authenticate(request(Map.of("Authorization", List.of("Bearer s3cret-tokens")))));
        assertEquals(Optional.empty(), auth.authenticate(request(Map.of("Authorization", List.of("Basic s3cret-token")))));
        // The scheme with no token after it gives an empty result and no exception.
        assertEquals(Optional.empty(), auth.authenticate(request(Map.of("Authorization", List.of("Bearer")))));
        assertEquals(Optional.empty(), auth.authenticate(request(Map.of())));
    }

    @Test
    void blankOrPaddedConfiguredTokensAreRefused() {
        assertThrows(IllegalArgumentException.class, () -> McpHttpAuthenticator.bearer(" "));
        assertThrows(IllegalArgumentException.class, () -> McpHttpAuthenticator.bearer(null));
        // Surrounding spaces count as an error, not something trimmed away, so a token read from
        // configuration must not be padded.
        assertThrows(IllegalArgumentException.class, () -> McpHttpAuthenticator.bearer(" s3cret "));
    }
}
