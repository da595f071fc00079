package com.zalsavan.tools.method;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Index of tools by name: every public {@link Tool} method of the given POJOs, then the given
 * {@link DynamicToolMethod}s, in that order.
 *
 * <p>A POJO method's schema is built from its parameter names and Java types, e.g.
 * {@code add(int a, int b)} gives
 * {@code {"type":"object","properties":{"a":{"type":"integer"},"b":{"type":"integer"}},"required":["a","b"]}}.</p>
 */
public class ToolMethodRegistry {

    private final Map<String, ToolMethod> tools = new LinkedHashMap<>();

    public ToolMethodRegistry(Collection<?> pojos) {
        this(pojos, List.of());
    }

    public ToolMethodRegistry(Collection<?> pojos, Collection<DynamicToolMethod> dynamicTools) {
        for (Object pojo : pojos) {
            Method[] methods = pojo.getClass().getMethods();
            Arrays.sort(methods, Comparator.comparing(Method::getName));
            for (Method method : methods) {
                Tool tool = method.getAnnotation(Tool.class);
                if (tool != null) {
                    String name = tool.name().isEmpty() ? method.getName() : tool.name();
                    tools.put(name, new PojoToolMethod(pojo, method, name, tool.description(),
                            tool.idempotent(), schemaOf(method)));
                }
            }
        }
        for (DynamicToolMethod dynamicTool : dynamicTools) {
            tools.put(dynamicTool.name(), dynamicTool);
        }
    }

    /** @return the number of tools */
    public int size() {
        return tools.size();
    }

    /** @return every tool in registration order */
    public List<ToolMethod> all() {
        return new ArrayList<>(tools.values());
    }

    /** @return the tool with this name, or {@code null} when unknown */
    public ToolMethod lookup(String name) {
        return tools.get(name);
    }

    private static Map<String, Object> schemaOf(Method method) {
        Map<String, Object> properties = new LinkedHashMap<>();
        List<String> required = new ArrayList<>();
        for (Parameter parameter : method.getParameters()) {
            properties.put(parameter.getName(), Map.of("type", jsonType(parameter.getType())));
            required.add(parameter.getName());
        }
        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", "object");
        schema.put("properties", properties);
        schema.put("required", required);
        return schema;
    }

    private static String jsonType(Class<?> type) {
        if (type == String.class) {
            return "string";
        }
        if (type == int.class || type == long.class || type == short.class || type == byte.class
                || type == Integer.class || type == Long.class || type == Short.class || type == Byte.class
                || type == java.math.BigInteger.class) {
            return "integer";
        }
        if (type == double.class || type == float.class || Number.class.isAssignableFrom(type)) {
            return "number";
        }
        if (type == boolean.class || type == Boolean.class) {
            return "boolean";
        }
        if (type.isArray() || Collection.class.isAssignableFrom(type)) {
            return "array";
        }
        return "object";
    }

    /**
     * A {@link Tool} method bound to the POJO it is called on.
     */
    record PojoToolMethod(Object target, Method method, String name, String description, boolean idempotent,
                          Map<String, Object> parametersSchema) implements ToolMethod {
    }
}
