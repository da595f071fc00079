/*
 * Presents tool methods from a ToolMethodRegistry as MCP tools. Each factory builds a registry
 * from POJO instances, dynamic tools or both. The private constructor binds a ToolMethodDispatcher
 * to that same registry, so listing and execution always see the same set of tools. executeTool
 * looks a tool up by name, checks that the JSON arguments are an object, converts them to a map,
 * dispatches, and wraps any return value or exception in a ToolResult. One shared ObjectMapper
 * handles argument conversion, result serialization and the dispatcher.
 */
package com.zalsavan.mcp.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalsavan.mcp.model.McpToolDefinition;
import com.zalsavan.tools.method.DynamicToolMethod;
import com.zalsavan.tools.method.ToolMethod;
import com.zalsavan.tools.method.ToolMethodDispatcher;
import com.zalsavan.tools.method.ToolMethodRegistry;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link ToolProvider} that exposes {@link ToolMethod} implementations — both
 * POJO methods and {@link DynamicToolMethod} instances — as MCP tools.
 *
 * <p>This is the bridge between the ZalsaVan tool framework and an MCP
 * server. POJO tool methods are indexed by {@link ToolMethodRegistry};
 * invocations are routed through {@link ToolMethodDispatcher}.</p>
 *
 * <h3>Return-value contract</h3>
 *
 * <p>The provider marshals invocation results into a
 * {@link ToolResult} as follows. Tools that need a different shape should
 * implement {@link ToolProvider} directly.</p>
 *
 * <ul>
 *   <li>{@code null} → success with one text content item holding an
 *       empty string</li>
 *   <li>{@code String} → success with one {@code {"type":"text","text":"..."}}
 *       content item</li>
 *   <li>any other object → Jackson-serialized to a JSON string and returned
 *       as a single text content item</li>
 * </ul>
 *
 * <p>Argument handling is owned by {@link ToolMethodDispatcher};
 * this class only marshals to {@link ToolResult}.</p>
 */
public class ZalsaVanToolProvider implements ToolProvider {

    private static final Logger logger = LoggerFactory.getLogger(ZalsaVanToolProvider.class);
    /**
     * Shared across all instances; it is passed to every dispatcher and also used for argument
     * conversion and result serialization.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final ToolMethodRegistry registry;
    private final ToolMethodDispatcher dispatcher;

    /**
     * The dispatcher is built over the same registry object, so lookup here and dispatch cannot
     * disagree about which tools exist.
     */
    private ZalsaVanToolProvider(ToolMethodRegistry registry) {
        this.registry = registry;
        this.dispatcher = new ToolMethodDispatcher(registry, MAPPER);
    }

    // ─── Factory methods ────────────────────────────────────────────────────

    /**
     * Builds a provider with the given POJO instances (no dynamic tools).
     */
    public static ZalsaVanToolProvider fromPojos(Object... pojoInstances) {
        // Null or no instances gives an empty registry and skips the indexing log.
        if (pojoInstances == null || pojoInstances.length == 0) {
            return new ZalsaVanToolProvider(new ToolMethodRegistry(List.of()));
        }
        ToolMethodRegistry registry = new ToolMethodRegistry(List.of(pojoInstances));
        logger.info("ZalsaVanToolProvider: indexed {} POJO instance(s) → {} @Tool method(s)",
                pojoInstances.length, registry.size());
        return new ZalsaVanToolProvider(registry);
    }

    /**
     * Builds a provider with the given dynamic tools (no POJOs).
     */
    public static ZalsaVanToolProvider fromDynamic(DynamicToolMethod... dynamicTools) {
        if (dynamicTools == null || dynamicTools.length == 0) {
            return new ZalsaVanToolProvider(new ToolMethodRegistry(List.of()));
        }
        // Delegates to the List overload, which builds a registry with no POJOs.
        return fromDynamic(Arrays.asList(dynamicTools));
    }

    /**
     * Builds a provider with the given dynamic tools (no POJOs).
     *
     * @param dynamicTools list of dynamic tools to expose
     * @return a new provider containing only dynamic tools
     */
    public static ZalsaVanToolProvider fromDynamic(List<DynamicToolMethod> dynamicTools) {
        ToolMethodRegistry registry = new ToolMethodRegistry(List.of(), dynamicTools);
        logger.info("ZalsaVanToolProvider: registered {} dynamic tool(s)", registry.size());
        return new ZalsaVanToolProvider(registry);
    }

    /**
     * Builds a provider with both POJOs and dynamic tools.
     */
    public static ZalsaVanToolProvider from(Collection<?> pojoInstances,
                                          Collection<DynamicToolMethod> dynamicTools) {
        ToolMethodRegistry registry = new ToolMethodRegistry(
                pojoInstances == null ? List.of() : pojoInstances,
                dynamicTools == null ? List.of() : dynamicTools);
        // The static count is derived by subtraction, e.g. a registry of 5 with 2 dynamic tools
        // logs "3 static + 2 dynamic = 5".
        logger.info("ZalsaVanToolProvider: {} static + {} dynamic = {} tool(s) total",
                registry.size() - (dynamicTools == null ? 0 : dynamicTools.size()),
                dynamicTools == null ? 0 : dynamicTools.size(),
                registry.size());
        return new ZalsaVanToolProvider(registry);
    }

    // ─── ToolProvider ───────────────────────────────────────────────────────

    @Override
    public List<McpToolDefinition> listTools() {
        // One definition per registry entry, in the order registry.all() returns them.
        return registry.all().stream()
                .map(ZalsaVanToolProvider::toMcpDefinition)
                .collect(Collectors.toList());
    }

    @Override
    public ToolResult executeTool(String toolName, JsonNode arguments) {
        // An unknown name returns an error result without dispatching or inspecting the arguments.
        ToolMethod method = registry.lookup(toolName);
        if (method == null) {
            return ToolResult.error("Unknown tool: " + toolName);
        }
        // Null arguments dispatch with an empty map; anything else must be a JSON object.
        if (arguments != null && !arguments.isNull() && !arguments.isObject()) {
            // For example, an array or a string as arguments stops here, before conversion or
            // dispatch.
            logger.warn("Tool '{}' received non-object arguments", toolName);
            return ToolResult.error("Tool arguments must be a JSON object");
        }
        try {
            // A missing or JSON-null argument node dispatches with an empty immutable map.
            Map<String, Object> argMap = arguments != null && !arguments.isNull()
                    ? convertJsonToMap(arguments)
                    : Map.of();
            logger.debug("Dispatching tool '{}' with {} arg(s)", toolName, argMap.size());
            Object result = dispatcher.dispatch(toolName, argMap);
            // A null return still yields one text item, holding "".
            if (result == null) {
                return ToolResult.text("");
            }
            // Strings are passed through raw; serializing them would wrap them in quotes, e.g.
            // "hi" would become "\"hi\"".
            if (result instanceof String s) {
                return ToolResult.text(s);
            }
            // Any other value becomes its JSON text, e.g. Map.of("a", 1) gives the text {"a":1}.
            return ToolResult.text(MAPPER.writeValueAsString(result));
        } catch (Exception e) {
            // Failures in conversion, dispatch or serialization all end here as an error result; a
            // null exception message shows as "Tool execution failed: null".
            logger.error("Error executing tool '{}'", toolName, e);
            return ToolResult.error("Tool execution failed: " + e.getMessage());
        }
    }

    // ─── Argument conversion ────────────────────────────────────────────────

    /**
     * Converts the JSON arguments object to a {@code Map<String, Object>}
     * for dispatch using Jackson.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> convertJsonToMap(JsonNode arguments) {
        // The conversion is untyped, so nested objects and arrays come through as Jackson's
        // default map and list types.
        return MAPPER.convertValue(arguments, Map.class);
    }

    // ─── McpToolDefinition mapping ──────────────────────────────────────────

    static McpToolDefinition toMcpDefinition(ToolMethod method) {
        // Name, description and input schema are copied from the tool method unchanged.
        McpToolDefinition.Builder builder = McpToolDefinition.builder()
                .name(method.name())
                .description(method.description())
                .inputSchema(method.parametersSchema());
        // The idempotent hint is set only when true; otherwise the builder's default is left
        // alone.
        if (method.idempotent()) {
            builder.idempotentHint(true);
        }
        return builder.build();
    }

    /**
     * @return the number of tools exposed by this provider
     */
    public int getToolCount() {
        return registry.size();
    }

    /**
     * @return the set of tool names exposed by this provider
     */
    public Set<String> getToolNames() {
        // A LinkedHashSet keeps the registry's order and collapses repeated names into one.
        Set<String> names = new LinkedHashSet<>();
        for (ToolMethod tm : registry.all()) {
            names.add(tm.name());
        }
        return Collections.unmodifiableSet(names);
    }
}
