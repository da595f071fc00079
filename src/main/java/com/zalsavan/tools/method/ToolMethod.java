package com.zalsavan.tools.method;

import java.util.Map;

/**
 * A callable tool: a {@link Tool}-annotated POJO method or a {@link DynamicToolMethod}.
 */
public interface ToolMethod {

    /** @return the tool name */
    String name();

    /** @return the tool description */
    String description();

    /** @return the JSON Schema object describing the tool's parameters */
    Map<String, Object> parametersSchema();

    /** @return {@code true} if calling the tool twice with the same arguments has no further effect */
    boolean idempotent();
}
