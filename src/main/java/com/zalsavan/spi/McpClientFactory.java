package com.zalsavan.spi;

import java.util.Map;

/**
 * Service provider that builds health probes for MCP servers; implementations are found with
 * {@link java.util.ServiceLoader}.
 */
public interface McpClientFactory {

    /**
     * Builds a probe for the MCP server at the given URL.
     *
     * @param serverUrl the server's URL
     * @param config    options such as {@code headers} (a map of HTTP headers); may be null
     * @return a probe that connects and initializes a client each time it runs
     */
    Healthcheckable probeFor(String serverUrl, Map<String, Object> config);
}
