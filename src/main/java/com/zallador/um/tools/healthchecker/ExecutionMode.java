/*
 * Enum with two constants; declaration order gives ALL ordinal 0, DEFAULT 1.
 */
package com.zallador.um.tools.healthchecker;

public enum ExecutionMode {

	ALL,
	DEFAULT
}
