/*
 * Declares an annotation for classes only, kept at runtime so reflection can read it, carrying a
 * logging level.
 */
package com.lib.logthisannotations.annotation;

import com.lib.logthisannotations.internal.LoggerLevel;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface LogThisClassFields {
    // Falls back to D when no level is given.
    LoggerLevel value() default LoggerLevel.D;
}
