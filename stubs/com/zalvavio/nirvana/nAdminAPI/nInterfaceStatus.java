// Stand-in for the realm admin API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI;

import java.io.Serializable;

/**
 * An interface of the realm and whether it runs, as the realm last reported them.
 */
public class nInterfaceStatus implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** getStatus() of an interface that accepts connections. */
    public static final int RUNNING = 1;
    /** getStatus() of an interface that is stopped (or cannot run). */
    public static final int STOPPED = 0;

    private final nInterface myInterface;
    private final int myStatus;

    public nInterfaceStatus(nInterface iface, int status)
    {
        myInterface = iface;
        myStatus = status;
    }

    public nInterface getInterface()
    {
        return myInterface;
    }

    /** RUNNING (1) or STOPPED (0). */
    public int getStatus()
    {
        return myStatus;
    }
}
