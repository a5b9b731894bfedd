package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.drivers.jdk.fBufferManagement;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.utils.fSystemConfiguration;

/**
 * The settings of the NIO drivers' network buffers, and the buffer managers that hand them out.
 * The settings are read once from the system configuration:
 * <ul>
 * <li>{@code NIOBufferSize}: bytes per buffer (default 8192). An asynchronous reader takes what
 * one buffer holds in a single read through the driver's event input stream, which refuses single
 * reads over 10000 bytes, so larger buffers need that limit raised.</li>
 * <li>{@code NIOBufferCount}: buffers each manager keeps ready (default 64)</li>
 * <li>{@code NIOAllowBufferReuse}: keep released buffers for reuse (default true)</li>
 * <li>{@code NIOUseDirectBuffers}: allocate direct rather than heap buffers (default true)</li>
 * <li>{@code NIOBufferManagers}: number of managers the drivers are spread over (default 1)</li>
 * </ul>
 */
public final class fNIOManager
{
    private static final int sBufferSize = Math.max(1024, fSystemConfiguration.getInt("NIOBufferSize", 8192));
    private static final int sBufferCount = Math.max(0, fSystemConfiguration.getInt("NIOBufferCount", 64));
    private static final boolean sAllowBufferReuse = fSystemConfiguration.getBoolean("NIOAllowBufferReuse", true);
    private static final boolean sUseDirectBuffers = fSystemConfiguration.getBoolean("NIOUseDirectBuffers", true);
    private static final int sManagerCount = Math.max(1, fSystemConfiguration.getInt("NIOBufferManagers", 1));

    private static fBufferManagement[] sManagers;

    private fNIOManager()
    {
    }

    public static int getBufferSize()
    {
        return sBufferSize;
    }

    public static int getBufferCount()
    {
        return sBufferCount;
    }

    public static boolean allowBufferReuse()
    {
        return sAllowBufferReuse;
    }

    public static boolean useDirectByteBuffers()
    {
        return sUseDirectBuffers;
    }

    /**
     * @return the buffer managers, created on first use (the JDK specific implementation)
     */
    public static synchronized fBufferManagement[] getBufferManager()
    {
        if (sManagers == null)
        {
            fBufferManagement[] managers = new fBufferManagement[sManagerCount];
            for (int i = 0; i < managers.length; i++)
            {
                managers[i] = fJDKHelper.createBufferManager();
            }
            sManagers = managers;
        }
        return sManagers;
    }
}
