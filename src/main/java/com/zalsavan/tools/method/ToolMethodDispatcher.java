package com.zalsavan.tools.method;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Parameter;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calls the tools of a {@link ToolMethodRegistry} by name with a map of arguments.
 *
 * <p>A dynamic tool gets the map as it is. A POJO method gets each argument by parameter name,
 * converted with the {@link ObjectMapper} to the parameter's type.</p>
 */
public class ToolMethodDispatcher {

    private static final Logger logger = LoggerFactory.getLogger(ToolMethodDispatcher.class);

    private final ToolMethodRegistry registry;
    private final ObjectMapper objectMapper;

    public ToolMethodDispatcher(ToolMethodRegistry registry, ObjectMapper objectMapper) {
        this.registry = registry;
        this.objectMapper = objectMapper;
    }

    /**
     * Calls a tool.
     *
     * @param name the tool name
     * @param args the arguments by parameter name
     * @return what the tool returned
     * @throws IllegalArgumentException if no tool has this name
     * @throws Exception                whatever the tool threw
     */
    public Object dispatch(String name, Map<String, Object> args) throws Exception {
        ToolMethod tool = registry.lookup(name);
        if (tool == null) {
            throw new IllegalArgumentException("Unknown tool: " + name);
        }
        if (tool instanceof DynamicToolMethod dynamicTool) {
            return dynamicTool.apply(args);
        }
        ToolMethodRegistry.PojoToolMethod pojoTool = (ToolMethodRegistry.PojoToolMethod) tool;
        Parameter[] parameters = pojoTool.method().getParameters();
        Object[] values = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            values[i] = objectMapper.convertValue(args.get(parameters[i].getName()),
                    objectMapper.constructType(parameters[i].getParameterizedType()));
        }
        logger.debug("Invoking tool method '{}'", name);
        try {
            pojoTool.method().setAccessible(true); // a @Tool method of a class that is not public
            return pojoTool.method().invoke(pojoTool.target(), values);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Exception cause) {
                throw cause;
            }
            throw (Error) e.getCause();
        }
    }
}
