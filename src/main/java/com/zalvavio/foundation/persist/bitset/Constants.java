package com.zalvavio.foundation.persist.bitset;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.logger.fLogLevel;

/**
 * Constants and logging helpers for the BitSet package
 */
public class Constants {
	
	protected static final int BITS_PER_BYTE = 8;
	/** log2 of the number of bytes in a long */
	protected static final int BYTES_PER_LONG_POWER = 3;
	/** log2 of the number of bits in a byte */
	protected static final int BITS_PER_BYTE_POWER = 3;
	/** log2 of the number of bits in a long */
	protected static final int BITS_PER_LONG_POWER = 6;
	


	protected static void log(String message) {
		log(fLogLevel.WARN, message);
	}
	
	protected static void log(Throwable t) {
		log(fLogLevel.WARN, t);
	}
	
	protected static void log(fLogLevel level, String message) { 
		fConstants.logger.report(level,"Persistent BitSet> "+message);		
	}
	
	protected static void log(fLogLevel level, Throwable t) { 
		fConstants.logger.report(level,"Persistent BitSet> "+t.getMessage());		
		fConstants.logger.report(level, t);
	}
	
}
