/*
 * Holds the store module's shared settings and logging helpers. The debug flags are read once at
 * class load, and the page-sizing values are mutable statics. The log methods route through the
 * foundation logger, prefix text messages with "Store> " and use INFO when no level is given.
 */
package com.zalvavio.foundation.store;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.utils.fEnvironment;

public class Constants
{
  public static final String STORE = "Store";
  public static final boolean sDebug = fEnvironment.isDebugEnabled(STORE);
  public static final String STORE_ACCESS = "StoreAccess";
  public static final boolean sDebugAccess = fEnvironment.isDebugEnabled(STORE_ACCESS);
  /**
   * These are not final, so other code can change them at run time.
   */
  public static int INITIAL_PAGE_SIZE = 512;
  public static int INITIAL_PAGE_ALLOCATION = 100;

  public static final int BITSET_SIZE = 4096;
  
  public static void log( String aString ) 
  {
      log(fLogLevel.INFO, aString);
  }
  public static void log( fLogLevel aLevel,  String aString ) 
  {
    fConstants.logger.report(aLevel, STORE+"> "+aString );
  }
  public static void log(Throwable ex)
  {
      log(fLogLevel.INFO, ex);
  }
  
  public static void log(fLogLevel aLevel, Throwable ex)
  {
      fConstants.logger.report(aLevel, ex);
  }
}
