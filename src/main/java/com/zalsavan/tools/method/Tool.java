package com.zalsavan.tools.method;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public method of a POJO as a tool.
 *
 * <p>Parameter names come from the compiled class, so POJOs are compiled with
 * {@code -parameters}.</p>
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Tool {

    /** Tool name; the method's name when empty. */
    String name() default "";

    /** Human-readable description of what the tool does. */
    String description() default "";

    /** Whether calling the tool twice with the same arguments has no further effect. */
    boolean idempotent() default false;
}
