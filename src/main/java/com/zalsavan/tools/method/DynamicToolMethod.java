package com.zalsavan.tools.method;

import java.util.Map;
import java.util.function.Function;

/**
 * A tool defined at run time by a name, a schema and a handler function.
 *
 * <pre>{@code
 * DynamicToolMethod echo = DynamicToolMethod.builder("echo")
 *     .description("Echoes its text")
 *     .parametersSchema(Map.of("type", "object"))
 *     .handler(args -> args.get("text"))
 *     .build();
 * }</pre>
 */
public final class DynamicToolMethod implements ToolMethod {

    private final String name;
    private final String description;
    private final boolean idempotent;
    private final boolean requiresConfirmation;
    private final Map<String, Object> parametersSchema;
    private final Function<Map<String, Object>, Object> handler;

    private DynamicToolMethod(Builder builder) {
        this.name = builder.name;
        this.description = builder.description;
        this.idempotent = builder.idempotent;
        this.requiresConfirmation = builder.requiresConfirmation;
        this.parametersSchema = builder.parametersSchema;
        this.handler = builder.handler;
    }

    /**
     * Starts building a dynamic tool with the given name.
     */
    public static Builder builder(String name) {
        return new Builder(name);
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public String description() {
        return description;
    }

    @Override
    public Map<String, Object> parametersSchema() {
        return parametersSchema;
    }

    @Override
    public boolean idempotent() {
        return idempotent;
    }

    /** @return {@code true} if a caller should confirm before running the tool */
    public boolean requiresConfirmation() {
        return requiresConfirmation;
    }

    /** Runs the handler with the given arguments. */
    Object apply(Map<String, Object> arguments) {
        return handler.apply(arguments);
    }

    /**
     * Builder for {@link DynamicToolMethod}.
     */
    public static final class Builder {
        private final String name;
        private String description = "";
        private boolean idempotent;
        private boolean requiresConfirmation;
        private Map<String, Object> parametersSchema = Map.of("type", "object");
        private Function<Map<String, Object>, Object> handler;

        private Builder(String name) {
            this.name = name;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder idempotent(boolean idempotent) {
            this.idempotent = idempotent;
            return this;
        }

        public Builder requiresConfirmation(boolean requiresConfirmation) {
            this.requiresConfirmation = requiresConfirmation;
            return this;
        }

        public Builder parametersSchema(Map<String, Object> parametersSchema) {
            this.parametersSchema = parametersSchema;
            return this;
        }

        public Builder handler(Function<Map<String, Object>, Object> handler) {
            this.handler = handler;
            return this;
        }

        public DynamicToolMethod build() {
            return new DynamicToolMethod(this);
        }
    }
}
