package com.zalsavan.mcp.registry;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

/**
 * Interface for querying MCP server registries.
 *
 * <p>Implementations query a third-party hub (Camel AI MCP Server Hub,
 * mcpservers.org) and return available server entries.
 */
public interface McpRegistrySource {

    /**
     * Returns a human-readable name for this registry source.
     *
     * @return source name (e.g. "camel", "mcpservers.org")
     */
    String getSourceName();

    /**
     * Searches the registry for MCP servers matching the given query.
     *
     * @param query the search term
     * @return list of matching server entries; empty if none found
     * @throws IOException if the registry is unreachable
     */
    List<McpServerEntry> search(String query) throws IOException;

    /**
     * Retrieves metadata for a specific MCP server by name.
     *
     * @param name exact server name
     * @return the server entry, or empty if not found
     * @throws IOException if the registry is unreachable
     */
    Optional<McpServerEntry> getServer(String name) throws IOException;

    /**
     * Lists all MCP servers from this registry.
     *
     * @return complete list of server entries
     * @throws IOException if the registry is unreachable
     */
    List<McpServerEntry> listAll() throws IOException;
}
