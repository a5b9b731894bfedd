package com.zallador.um.tools.diagnostic.collector;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The version info of a collector component.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface VersionInfo {
    /**
     * Get the major version.
     */
    int major() default 0;

    /**
     * Get the minor version.
     */
    int minor() default 0;

    /**
     * Get the micro version.
     */
    int micro() default 0;

    /**
     * Get the fix version.
     */
    int fix() default 0;

    /**
     * Get the build version.
     */
    int build() default 0;
}
