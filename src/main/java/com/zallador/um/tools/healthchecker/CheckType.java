/*
 * Enum with two constants; declaration order gives XML ordinal 0, LIVE 1.
 */
package com.zallador.um.tools.healthchecker;

public enum CheckType {

	XML,
	LIVE

}
