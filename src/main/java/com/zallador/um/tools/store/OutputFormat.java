/*
 * Lists the three formats a tool's output can be rendered in.
 */
package com.zallador.um.tools.store;

public enum OutputFormat {
	/**
	 * Outputs in plain text format.
	 */
	PLAINTEXT,
	
	/**
	 * Outputs in xml format.
	 */
	XML,
	
	/**
     * Outputs in JSON format.
     */
	JSON
}
