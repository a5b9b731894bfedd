// Stand-in for the realm admin API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI;

import java.io.Serializable;

/**
 * An interface of the realm: a protocol bound on an adapter and port, with the settings every
 * kind of interface has. The realm names a new interface (nsp0, nsps0, ...) when it is added.
 */
public abstract class nInterface implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String myName;
    private String myAdapter;
    private int myPort;
    private boolean isAutostart = true;
    private boolean isAdvertise = true;
    private boolean isInterRealmAllow;
    private boolean isAllowClientConnections = true;
    private boolean isAllowNIO;
    private int myAuthTimeOut = 10000;
    private int myBacklog = 100;
    private int myThreadCount = 10;
    private String myAdapterAlias;
    private int myRecvBufferSize = 1310720;
    private int mySendBufferSize = 1310720;
    private int mySelectThreadSize = 2;

    protected nInterface(String adapter, int port)
    {
        myAdapter = adapter;
        myPort = port;
    }

    /** The interface's name; null until the realm has added it. */
    public String getName()
    {
        return myName;
    }

    /** Set by the realm. */
    public void setName(String name)
    {
        myName = name;
    }

    /** "nsp", "nsps", "nhp", "nhps" or "shm". */
    public abstract String getProtocol();

    public String getAdapter()
    {
        return myAdapter;
    }

    void setAdapter(String adapter)
    {
        myAdapter = adapter;
    }

    public int getPort()
    {
        return myPort;
    }

    public boolean isAutostart()
    {
        return isAutostart;
    }

    public void setAutostart(boolean flag)
    {
        isAutostart = flag;
    }

    public boolean isAdvertise()
    {
        return isAdvertise;
    }

    public void setAdvertise(boolean flag)
    {
        isAdvertise = flag;
    }

    public boolean isInterRealmAllow()
    {
        return isInterRealmAllow;
    }

    public void setInterRealmAllow(boolean flag)
    {
        isInterRealmAllow = flag;
    }

    public boolean isAllowClientConnections()
    {
        return isAllowClientConnections;
    }

    public void setAllowClientConnections(boolean flag)
    {
        isAllowClientConnections = flag;
    }

    public boolean isAllowNIO()
    {
        return isAllowNIO;
    }

    public void setAllowNIO(boolean flag)
    {
        isAllowNIO = flag;
    }

    public int getAuthTimeOut()
    {
        return myAuthTimeOut;
    }

    /** Milliseconds a new connection has to log in; 0 waits for ever. */
    public void setAuthTimeOut(int timeOut) throws nAdminIllegalArgumentException
    {
        myAuthTimeOut = atLeast(timeOut, 0, "authentication time out");
    }

    public int getBacklog()
    {
        return myBacklog;
    }

    public void setBacklog(int backlog) throws nAdminIllegalArgumentException
    {
        myBacklog = atLeast(backlog, 1, "backlog");
    }

    public int getThreadCount()
    {
        return myThreadCount;
    }

    public void setThreadCount(int count) throws nAdminIllegalArgumentException
    {
        myThreadCount = atLeast(count, 1, "thread count");
    }

    public String getAdapterAlias()
    {
        return myAdapterAlias;
    }

    public void setAdapterAlias(String alias)
    {
        myAdapterAlias = alias;
    }

    public int getRecvBufferSize()
    {
        return myRecvBufferSize;
    }

    public void setRecvBufferSize(int size) throws nAdminIllegalArgumentException
    {
        myRecvBufferSize = atLeast(size, 1, "receive buffer size");
    }

    public int getSendBufferSize()
    {
        return mySendBufferSize;
    }

    public void setSendBufferSize(int size) throws nAdminIllegalArgumentException
    {
        mySendBufferSize = atLeast(size, 1, "send buffer size");
    }

    public int getSelectThreadSize()
    {
        return mySelectThreadSize;
    }

    public void setSelectThreadSize(int size) throws nAdminIllegalArgumentException
    {
        mySelectThreadSize = atLeast(size, 1, "select thread count");
    }

    static int atLeast(int value, int least, String what) throws nAdminIllegalArgumentException
    {
        if (value < least)
        {
            throw new nAdminIllegalArgumentException("The " + what + " must be at least " + least + ", not " + value);
        }
        return value;
    }

    @Override
    public String toString()
    {
        return myName + " " + getProtocol() + "://" + myAdapter + ":" + myPort;
    }
}
