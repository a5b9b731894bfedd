package com.zalvavio.foundation.drivers.configuration;

import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * Configuration of a socket based interface: the socket buffer sizes, whether the interface
 * runs over NIO (non-blocking channels served by selector threads) and how many selector threads
 * it then uses.
 */
public abstract class fBaseDriverConfig extends fDriverConfig
{
    /** Default socket receive and send buffer size in bytes. */
    public static final int sDefaultBufferSize = 1310720;
    /** Default number of NIO selector threads of one interface. */
    public static final int sDefaultSelectorPoolSize = 2;

    private int myReadBufferSize = sDefaultBufferSize;
    private int myWriteBufferSize = sDefaultBufferSize;
    private int mySelectorPoolSize = sDefaultSelectorPoolSize;
    private boolean isAllowNIO = false;

    protected fBaseDriverConfig(String name, fConnectionDetails.PROTOCOL_IDENTIFIER protocol, String adapter, int port, boolean autoStart)
    {
        super(name, protocol, adapter, port, autoStart);
    }

    public int getReadBufferSize()
    {
        return myReadBufferSize;
    }

    public void setReadBufferSize(int size)
    {
        myReadBufferSize = size;
    }

    public int getWriteBufferSize()
    {
        return myWriteBufferSize;
    }

    public void setWriteBufferSize(int size)
    {
        myWriteBufferSize = size;
    }

    /**
     * @return the number of selector threads serving the interface's connections when NIO is on
     */
    public int getSelectorPoolSize()
    {
        return mySelectorPoolSize;
    }

    /**
     * @return true if the interface serves its connections through NIO channels, which lets them
     *         be read and written asynchronously
     */
    public boolean isAllowNIO()
    {
        return isAllowNIO;
    }

    public void setAllowNIO(boolean allow)
    {
        isAllowNIO = allow;
    }

    @Override
    public void writeExternal(fEventOutputStream out) throws IOException
    {
        super.writeExternal(out);
        out.writeInt(myReadBufferSize);
        out.writeInt(myWriteBufferSize);
        out.writeInt(mySelectorPoolSize);
        out.writeBoolean(isAllowNIO);
    }

    @Override
    public void readExternal(fEventInputStream in) throws IOException
    {
        super.readExternal(in);
        myReadBufferSize = in.readInt();
        myWriteBufferSize = in.readInt();
        mySelectorPoolSize = in.readInt();
        isAllowNIO = in.readBoolean();
    }
}
