package com.zalvavio.foundation.drivers.configuration;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * The configuration of one server interface (a bound server driver): its name, protocol, the
 * adapter (host or, for shared memory, directory) and port it binds, and the realm-level flags
 * that say how the interface is used. Subclasses add the settings of each protocol. A
 * configuration writes itself to, and reads itself from, the event streams (adapters.nst holds
 * a list of them, see {@link fStreamHelper}).
 */
public abstract class fDriverConfig implements fExternalable
{
    /** Connections that may wait in the accept backlog, and in authentication, at once. */
    public static final int sDefaultBacklog = 100;
    /** Milliseconds a new connection has to complete its login. */
    public static final int sDefaultAuthTimeOut = 10000;
    /** Most threads that authenticate new connections of one interface. */
    public static final int sDefaultThreadCount = 10;

    private String myName;
    private final fConnectionDetails.PROTOCOL_IDENTIFIER myProtocol;
    private String myAdapter;
    private int myPort;
    private boolean isAutoStart;
    private boolean isAdvertise = true;
    private boolean isAllowInterRealm = false;
    private boolean isAllowClientConnections = true;
    private int myAuthTimeOut = sDefaultAuthTimeOut;
    private int myBacklog = sDefaultBacklog;
    private int myThreadCount = sDefaultThreadCount;

    protected fDriverConfig(String name, fConnectionDetails.PROTOCOL_IDENTIFIER protocol, String adapter, int port, boolean autoStart)
    {
        myName = name;
        myProtocol = protocol;
        myAdapter = adapter;
        myPort = port;
        isAutoStart = autoStart;
    }

    public String getName()
    {
        return myName;
    }

    public fConnectionDetails.PROTOCOL_IDENTIFIER getProtocolIdentifier()
    {
        return myProtocol;
    }

    public String getAdapter()
    {
        return myAdapter;
    }

    public void setAdapter(String adapter)
    {
        myAdapter = adapter;
    }

    public int getPort()
    {
        return myPort;
    }

    public void setPort(int port)
    {
        myPort = port;
    }

    public void setAutoStart(boolean autoStart)
    {
        isAutoStart = autoStart;
    }

    public void setAdvertise(boolean advertise)
    {
        isAdvertise = advertise;
    }

    public void setAllowInterRealm(boolean allow)
    {
        isAllowInterRealm = allow;
    }

    public void setAllowClientConnections(boolean allow)
    {
        isAllowClientConnections = allow;
    }

    /**
     * @return the milliseconds a new connection may take to log in; 0 waits for ever
     */
    public int getAuthTimeOut()
    {
        return myAuthTimeOut;
    }

    public void setAuthTimeOut(int timeOut)
    {
        myAuthTimeOut = timeOut;
    }

    public int getBacklog()
    {
        return myBacklog;
    }

    public int getThreadCount()
    {
        return myThreadCount;
    }

    /**
     * @return the URL clients connect to, for example {@code nsp://0.0.0.0:9000}, or
     *         {@code shm://<directory>} for shared memory
     */
    public String getURL()
    {
        return new fConnectionDetails(myProtocol, myAdapter, myPort, "").toString();
    }

    @Override
    public void writeExternal(fEventOutputStream out) throws IOException
    {
        out.writeString(myName);
        out.writeString(myAdapter);
        out.writeInt(myPort);
        out.writeBoolean(isAutoStart);
        out.writeBoolean(isAdvertise);
        out.writeBoolean(isAllowInterRealm);
        out.writeBoolean(isAllowClientConnections);
        out.writeInt(myAuthTimeOut);
        out.writeInt(myBacklog);
        out.writeInt(myThreadCount);
    }

    @Override
    public void readExternal(fEventInputStream in) throws IOException
    {
        myName = in.readString();
        myAdapter = in.readString();
        myPort = in.readInt();
        isAutoStart = in.readBoolean();
        isAdvertise = in.readBoolean();
        isAllowInterRealm = in.readBoolean();
        isAllowClientConnections = in.readBoolean();
        myAuthTimeOut = in.readInt();
        myBacklog = in.readInt();
        myThreadCount = in.readInt();
    }

    /**
     * Writes a string that may be null, so that it reads back as null rather than "".
     */
    static void writeOptional(fEventOutputStream out, String value) throws IOException
    {
        out.writeBoolean(value != null);
        if (value != null)
        {
            out.writeString(value);
        }
    }

    static String readOptional(fEventInputStream in) throws IOException
    {
        return in.readBoolean() ? in.readString() : null;
    }

    static void writeOptional(fEventOutputStream out, String[] values) throws IOException
    {
        out.writeInt(values == null ? -1 : values.length);
        if (values != null)
        {
            for (String value : values)
            {
                out.writeString(value);
            }
        }
    }

    static String[] readOptionalArray(fEventInputStream in) throws IOException
    {
        int count = in.readInt();
        if (count < 0)
        {
            return null;
        }
        String[] values = new String[count];
        for (int i = 0; i < count; i++)
        {
            values[i] = in.readString();
        }
        return values;
    }

    @Override
    public String toString()
    {
        return myName + " " + getURL();
    }
}
