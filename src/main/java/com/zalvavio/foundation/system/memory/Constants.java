/*
 * Reads platform and environment settings once, when the class loads, into final flags that govern
 * memory-mapped paging: whether mapping is allowed, whether idle pages may be swapped out, and
 * whether debug output and validation are on. The static helpers route paging messages to the
 * logger, and debug messages only when the MappedMemory debug flag is set.
 */
package com.zalvavio.foundation.system.memory;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.utils.fEnvironment;

public class Constants
{
    public static final boolean sMappingSupported;
    public static final boolean sEnableSwapping;
    public static final boolean sDebug;
    public static final boolean sValidate;
    static
    {
        // Each flag starts false, so any exception while reading properties leaves the flags set
        // so far and mapping stays enabled unless HP-UX was already detected.
        boolean mRKJVM = false, sSPARC = false, sSunOS = false, sHPUX = false;
        try
        {
            String lOSName = System.getProperty("os.name").toLowerCase();
            sHPUX = (lOSName.contains("hp-ux"));
            sSunOS = (lOSName.startsWith("sunos"));
            sSPARC = System.getProperty("os.arch").startsWith("sparc");
            String[] lJVMVersion = System.getProperty("java.version").split("\\.");
            // Takes the second dotted part of java.version, so "1.8.0_202" yields 8.
            mRKJVM = Integer.parseInt(lJVMVersion[1]) == 8;
        } catch (Exception e)
        {
        }
        // Mapping is refused on HP-UX, or when a version-8 JVM runs on SPARC under SunOS.
        sMappingSupported = !(mRKJVM && sSPARC && sSunOS) && !sHPUX;

        // check if swapping of memory pages is enabled
        boolean checkEnabled = true;
        final String lOffHeapPaging = fEnvironment.getProperty("OffHeapPaging", "true");
        if (lOffHeapPaging != null)
        {
            // The default is "true", so swapping stays on unless the property is set; parseBoolean
            // turns any value other than a case-insensitive "true" into false.
            checkEnabled = Boolean.parseBoolean(lOffHeapPaging);
            if (checkEnabled)
            {
                fLogger.println(6, "Enabling Off Heap memory page swapping");
            }
            else
            {
                fLogger.println(6, "Disabling Off Heap memory page swapping");
            }
        }
        sEnableSwapping = checkEnabled;
        sDebug = fEnvironment.isDebugEnabled("MappedMemory");
        sValidate = fEnvironment.isDebugEnabled("MemoryValidate");
    }

    /**
     * Writes to standard error and the logger, both only in debug mode.
     */
    public static void debugMsg(String msg)
    {
        if (sDebug)
        {
            System.err.println("[**** (DEBUG MODE) ****] MappedMemory> " + msg);
        }
        if (sDebug)
        {
            fLogger.println(msg);
        }
    }

    public static void debugMsg(Throwable ex)
    {
        if (sDebug)
        {
            fLogger.println(7, ex);
        }
    }

    public static void log(String msg)
    {
        fLogger.println("PagedManager> " + msg);
    }

    public static void log(Throwable ex)
    {
        fLogger.println(7, ex);
    }
}
