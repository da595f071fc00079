/*
 * Holds the fixed set of protocol versions this client accepts and decides whether a
 * server-reported version is compatible. A null or blank value is accepted, and anything else must
 * match an entry exactly.
 */
package com.zalsavan.mcp.registry;

import java.util.Set;

/**
 * MCP protocol version constants and compatibility logic.
 *
 * <p>Supports both {@code "2024-11-05"} and {@code "2025-03-26"}. When the server's
 * reported version cannot be determined, assumes compatibility
 * (best-effort mode) rather than rejecting outright.
 */
public final class McpProtocolVersion {

    /** Current protocol version. */
    static final String CURRENT = "2025-03-26";

    /** Set of supported protocol versions. */
    private static final Set<String> SUPPORTED = Set.of("2024-11-05", "2025-03-26");

    /**
     * Private so that the class, which has only static members, cannot be instantiated.
     */
    private McpProtocolVersion() {
        // utility class
    }

    /**
     * Returns {@code true} if the given server version is compatible with this client.
     *
     * <p>When {@code serverVersion} is {@code null} or blank, returns
     * {@code true} (best-effort compatibility assumption).</p>
     *
     * @param serverVersion the protocol version reported by the server (may be null)
     * @return true if compatible or unable to determine
     */
    static boolean isCompatible(String serverVersion) {
        if (serverVersion == null || serverVersion.isBlank()) {
            return true; // best-effort: assume compatible
        }
        // Matching is exact string equality, so a version with surrounding whitespace or different
        // letter case is not blank and is still rejected.
        return SUPPORTED.contains(serverVersion);
    }

    /**
     * Picks the protocol version to answer an initialize request with.
     *
     * @param requested the version the client asked for (may be null)
     * @return the requested version when it is supported, else {@link #CURRENT}
     */
    public static String negotiate(String requested) {
        return requested != null && SUPPORTED.contains(requested) ? requested : CURRENT;
    }

    /**
     * Returns the set of supported protocol versions.
     *
     * @return immutable set of supported version strings
     */
    static Set<String> supported() {
        // Set.of builds an unmodifiable set, so callers trying to add or remove versions get
        // UnsupportedOperationException.
        return SUPPORTED;
    }
}
