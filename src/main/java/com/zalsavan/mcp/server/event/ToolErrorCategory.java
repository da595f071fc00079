/*
 * Classifies tool-call failures into five fixed categories. Each category pairs a snake_case code
 * for wire and log output with a hint callers can use to decide whether to resubmit the same call.
 */
package com.zalsavan.mcp.server.event;

/**
 * Classification of tool-call failures.
 *
 * <p>Each category carries a lowercase snake_case code and a hint whether
 * the failed call may be worth retrying.</p>
 */
public enum ToolErrorCategory {
    /**
     * Caller passed malformed or missing parameters.
     * <p>Not retriable as-is; the caller must fix the request.</p>
     */
    INVALID_PARAMS("invalid_params", false),

    /**
     * The call named a tool that isn't registered.
     * <p>Not retriable.</p>
     */
    TOOL_NOT_FOUND("tool_not_found", false),

    /**
     * The tool call timed out.
     */
    TIMEOUT("timeout", true),

    /**
     * The call was rejected before the tool ran.
     */
    PERMISSION_DENIED("permission_denied", false),

    /**
     * Any other failure.
     */
    INTERNAL("internal", true);

    private final String code;
    /**
     * This is fixed per constant. Only TIMEOUT and INTERNAL carry true, so a failure filed under
     * any other category always reports as not worth retrying.
     */
    private final boolean retriable;

    ToolErrorCategory(String code, boolean retriable) {
        this.code = code;
        this.retriable = retriable;
    }

    /** Stable string code suitable for wire/log formats (snake_case). */
    public String code() {
        return code;
    }

    /**
     * Hint whether submitting the same call again later is plausibly useful.
     */
    public boolean isRetriable() {
        return retriable;
    }
}
