/*
 * Runtime annotation read by ReflectionUtils: name is the primary JSON key, and alternateNames are
 * fallback keys tried in order.
 */
package com.oblatix.sports.http;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface JsonField {
    String name() default "";
    String[] alternateNames() default {};
}
