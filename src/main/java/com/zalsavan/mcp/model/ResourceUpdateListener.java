package com.zalsavan.mcp.model;

/**
 * Listener for resource updates
 */
@FunctionalInterface
public interface ResourceUpdateListener {
    void onResourceUpdated(String uri);
}
