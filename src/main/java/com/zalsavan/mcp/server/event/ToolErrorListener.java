package com.zalsavan.mcp.server.event;

/**
 * Callback invoked when a tool invocation produced an error.
 *
 * <p>The listener receives a structured {@link ToolErrorEvent} rather than
 * formatted text.</p>
 */
@FunctionalInterface
public interface ToolErrorListener {

    /**
     * Notify of a tool invocation failure.
     *
     * @param event structured description of the failure
     */
    void onToolError(ToolErrorEvent event);
}
