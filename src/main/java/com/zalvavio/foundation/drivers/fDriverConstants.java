/*
 * Reads the enableFIPS system configuration property once, at class load, to set the NSS flags.
 * "nssfips" or "nsscrypto" also sets sUseNSS, and any other value leaves all three flags false.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.utils.fSystemConfiguration;

public final class fDriverConstants {
	private fDriverConstants() {}
	
	public static boolean sUseNSS = false;
	public static boolean sUseNSSFIPS = false;
	public static boolean sUseNSSCrypto = false;

	static {
		String value = fSystemConfiguration.getProperty("enableFIPS");
		if (value != null) {
			sUseNSSFIPS = value.equals("nssfips");
			sUseNSSCrypto = value.equals("nsscrypto");
			if(sUseNSSFIPS || sUseNSSCrypto) {
			    sUseNSS = true;
			}
		}
	}

	public static final String TIMED_OUT_EXCEPTION_MESSAGE = "Connection has timed out";
}
