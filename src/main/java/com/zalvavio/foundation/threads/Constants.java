package com.zalvavio.foundation.threads;

import com.zalvavio.foundation.utils.fEnvironment;

/**
 * threads package constants
 * 
 *
 */
public class Constants {
	/**
	 * Indicates if scheduling debugging is enabled.
	 */
	public static boolean sSchedulingDebug = fEnvironment
	.isDebugEnabled("Scheduling");
}
