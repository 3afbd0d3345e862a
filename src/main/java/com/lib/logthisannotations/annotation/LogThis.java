package com.lib.logthisannotations.annotation;

import com.lib.logthisannotations.internal.LoggerLevel;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention keeps the annotation visible through reflection when the program runs; it
 * applies to methods and constructors. Without an explicit level, D is used.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface LogThis {
    // The level is given as @LogThis(level); a bare @LogThis, as used across the app, takes D.
    LoggerLevel value() default LoggerLevel.D;
}
