package com.zallador.um.tools.healthchecker.fixsets;

import com.zallador.um.tools.healthchecker.ExecutionMode;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation that indicates to the fixset runner in which executionmode the
 * fixset needs to run.
 * 
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface FixExecutionMode {
	/**
	 * Returns an array of all supported execution modes
	 * 
	 * @return an array of execution modes
	 */
	public ExecutionMode[] modes();
}
