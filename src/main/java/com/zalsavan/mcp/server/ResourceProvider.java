/*
 * Defines what a resource source must provide: listing resources, optionally listing URI
 * templates, reading one URI into one or more content blocks, and optionally handling
 * subscriptions. A read of an unknown URI is signalled with the checked ResourceNotFoundException,
 * which keeps the URI it was thrown for. The default methods mean that providers without templates
 * or subscriptions still compile.
 */
package com.zalsavan.mcp.server;

import com.zalsavan.mcp.model.Resource;
import com.zalsavan.mcp.model.ResourceContent;
import com.zalsavan.mcp.model.ResourceTemplate;

import java.util.List;

/**
 * Interface for providing MCP resources to clients.
 *
 * <p>Implementations should return the set of available resources and
 * read specific resources upon request.</p>
 */
public interface ResourceProvider {

    /**
     * Returns the list of available resources.
     *
     * @return list of resources, never {@code null}
     */
    List<Resource> listResources();

    /**
     * Returns the list of available resource templates.
     *
     * <p>Templates contain URI template patterns that clients
     * can use to construct specific resource URIs at runtime.</p>
     *
     * <p>The default implementation returns an empty list (no templates).
     * Override to advertise templates and serve them via
     * {@code resources/read}.</p>
     *
     * @return list of resource templates, never {@code null}
     */
    default List<ResourceTemplate> listResourceTemplates() {
        // An empty list means the provider advertises no templates.
        return List.of();
    }

    /**
     * Reads the content of the resource at the given URI.
     *
     * <p>Returns a list of {@link ResourceContent} items, allowing
     * a single logical resource to be composed of multiple content
     * blocks. Non-existent resources should throw
     * {@link ResourceNotFoundException}.</p>
     *
     * @param uri the resource URI
     * @return list of content items for the resource (one or more)
     * @throws ResourceNotFoundException if the resource does not exist
     */
    List<ResourceContent> readResource(String uri) throws ResourceNotFoundException;

    /**
     * Indicates whether this provider supports resource subscriptions.
     *
     * @return {@code true} if subscriptions are supported
     */
    default boolean supportsSubscription() {
        // When this stays false, subscribe and unsubscribe below do nothing, so a listener passed
        // to them is never invoked.
        return false;
    }

    /**
     * Subscribes to change notifications for the given resource URI.
     *
     * @param uri the resource URI
     * @param listener listener invoked when the resource changes
     */
    default void subscribe(String uri, ResourceChangeListener listener) {
        // no-op by default
    }

    /**
     * Unsubscribes from change notifications for the given resource URI.
     *
     * @param uri the resource URI
     */
    default void unsubscribe(String uri) {
        // no-op by default
    }

    /**
     * Listener invoked when a subscribed resource changes.
     */
    @FunctionalInterface
    interface ResourceChangeListener {
        /**
         * Called with the URI of the resource that changed.
         */
        void onResourceChanged(String uri);
    }

    /**
     * Exception thrown when a requested resource is not found.
     */
    class ResourceNotFoundException extends Exception {

        /**
         * Kept separately from the message, so callers can read the URI even when the message was
         * customised.
         */
        private final String uri;

        /**
         * Creates an exception for the given resource URI.
         *
         * @param uri the URI of the resource that was not found
         */
        public ResourceNotFoundException(String uri) {
            super("Resource not found: " + uri);
            this.uri = uri;
        }

        /**
         * Creates an exception with a custom message.
         *
         * @param uri the URI of the resource that was not found
         * @param message custom error message
         */
        public ResourceNotFoundException(String uri, String message) {
            // The custom message replaces the default text; the URI is still stored for getUri.
            super(message);
            this.uri = uri;
        }

        /**
         * Returns the resource URI associated with this exception.
         *
         * @return the URI
         */
        public String getUri() {
            // May be null if a null URI was passed; the constructors do not check it.
            return uri;
        }
    }
}
