/*
 * Immutable record describing one server offered by a registry. Its compact constructor enforces a
 * non-blank name and a bounded rating, and it supplies an empty map when metadata is null.
 */
package com.zalsavan.mcp.registry;

import java.util.Map;

/**
 * Entry representing an MCP server from a registry source.
 *
 * @param name             server name
 * @param description      server description
 * @param version          server version string
 * @param protocolVersion  MCP protocol version supported (may be null/blank)
 * @param transport        transport type (e.g. stdio)
 * @param endpoint         connection endpoint (URL or command)
 * @param source           registry source that returned this entry
 * @param rating           rating (0.0–5.0)
 * @param metadata         arbitrary metadata
 */
public record McpServerEntry(
        String name,
        String description,
        String version,
        String protocolVersion,
        String transport,
        String endpoint,
        String source,
        double rating,
        Map<String, String> metadata) {

    public McpServerEntry {
        if (name == null || name.isBlank()) throw new IllegalArgumentException("name required");
        // Bounds are inclusive: 0 and 5 pass, while 5.1 or -0.5 throws IllegalArgumentException.
        if (rating < 0 || rating > 5) throw new IllegalArgumentException("rating must be 0-5");
        // Reassigning the parameter in a compact constructor changes the value stored, so metadata
        // is never null afterwards.
        if (metadata == null) metadata = Map.of();
    }
}
