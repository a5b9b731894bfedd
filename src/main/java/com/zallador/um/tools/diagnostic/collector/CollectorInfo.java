package com.zallador.um.tools.diagnostic.collector;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Used to annotate collector classes. Can be used to specify {@link Collector} properties
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface CollectorInfo {

    /**
     * Returns the collector modes. Must be a non-empty list of supported modes.
     *
     * @return the non-empty list of supported modes
     */
    ExecutionMode[] supportedModes();

    /**
     * Returns version information. If the Collector does not have any specific version information, the versionInfo can obtain empty values.
     *
     * @return the VersionInfo object
     */
    VersionInfo requiredVersion() default @VersionInfo();

    /**
     * Returns whether the collector is included by default.
     *
     * @return true if the collector should be enabled by default
     */
    boolean enabledByDefault() default true;

}
