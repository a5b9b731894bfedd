// Stand-in for the realm admin API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI;

import java.util.Vector;

/**
 * An HTTP interface (nhp) with its HTTP, WebSocket, long poll and CORS options and the plugins it serves.
 */
public class nHTTPInterface extends nSocketInterface
{
    private static final long serialVersionUID = 1L;

    private boolean isHTTP11 = true;
    private boolean isWebSockets = true;
    private long myAjaxActiveDelay = 100;
    private long myAjaxIdleDelay = 60000;
    private boolean isNativeComet;
    private String myAllowedOrigins;
    private boolean isCrossOriginCredentials;
    private boolean isGZIP;
    private int myMinimumBytesBeforeGZIP = 1000;
    private Vector<nPluginConfiguration> myPlugins = new Vector<>();

    public Vector<nPluginConfiguration> getPlugin()
    {
        return myPlugins;
    }

    /** Replaces the plugins the interface serves (kept by name and mount point, which is what the realm takes). */
    public void setPlugin(Vector<nPluginConfiguration> plugins)
    {
        myPlugins = new Vector<>();
        for (nPluginConfiguration plugin : plugins)
        {
            myPlugins.add(new nPluginConfiguration(plugin.getName(), plugin.getMountPoint()));
        }
    }

    public boolean isHTTP11Enabled()
    {
        return isHTTP11;
    }

    public void enabled_HTTP_1_1(boolean flag)
    {
        isHTTP11 = flag;
    }

    public boolean isWebSocketsEnabled()
    {
        return isWebSockets;
    }

    public void enabledWebSockets(boolean flag)
    {
        isWebSockets = flag;
    }

    public long getAjaxLPActiveDelay()
    {
        return myAjaxActiveDelay;
    }

    /** Milliseconds a long poll waits for further events before it delivers. */
    public void setAjaxLPActiveDelay(long delay) throws nAdminIllegalArgumentException
    {
        myAjaxActiveDelay = atLeast((int) Math.min(delay, Integer.MAX_VALUE), 0, "long poll active delay");
    }

    public long getAjaxLPIdleDelay()
    {
        return myAjaxIdleDelay;
    }

    /** Milliseconds a long poll with no events waits before it returns. */
    public void setAjaxLPIdleDelay(long delay) throws nAdminIllegalArgumentException
    {
        myAjaxIdleDelay = atLeast((int) Math.min(delay, Integer.MAX_VALUE), 0, "long poll idle delay");
    }

    public boolean isNativeCometAllowed()
    {
        return isNativeComet;
    }

    public void setNativeCometAllowed(boolean flag)
    {
        isNativeComet = flag;
    }

    public String getAllowedOrigins()
    {
        return myAllowedOrigins;
    }

    /** Comma-separated origins allowed with CORS ("*": all). */
    public void setAllowedOrigins(String origins)
    {
        myAllowedOrigins = origins;
    }

    public boolean isAllowCrossOriginCredentials()
    {
        return isCrossOriginCredentials;
    }

    public void setAllowCrossOriginCredentials(boolean flag)
    {
        isCrossOriginCredentials = flag;
    }

    public void setEnableGZIP(boolean flag)
    {
        isGZIP = flag;
    }

    public int getMinimumBytesBeforeGZIP()
    {
        return myMinimumBytesBeforeGZIP;
    }

    public void setMinimumBytesBeforeGZIP(int bytes) throws nAdminIllegalArgumentException
    {
        myMinimumBytesBeforeGZIP = atLeast(bytes, 0, "minimum bytes before GZIP");
    }

    public nHTTPInterface(String adapter, int port)
    {
        super(adapter, port);
    }

    @Override
    public String getProtocol()
    {
        return "nhp";
    }
}
