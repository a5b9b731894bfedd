package com.zalvavio.foundation.drivers.configuration;

import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * Configuration of a shared memory interface (shm). Its adapter is the directory in which the
 * interface keeps its memory mapped files, so {@link #getBaseDirectory()} and
 * {@link #getAdapter()} name the same value.
 */
public class fSharedMemoryConfig extends fDriverConfig
{
    private int myBufferSize;
    private int myTimeout;

    /**
     * @param name the interface name
     * @param directory the directory of the memory mapped files
     * @param bufferSize the size in bytes of each connection's buffer in each direction
     * @param timeout the milliseconds after which an idle connection is dropped; 0 never drops
     * @param autoStart whether the interface starts with the realm
     */
    public fSharedMemoryConfig(String name, String directory, int bufferSize, int timeout, boolean autoStart)
    {
        super(name, fConnectionDetails.PROTOCOL_IDENTIFIER.shm, directory, 0, autoStart);
        myBufferSize = bufferSize;
        myTimeout = timeout;
    }

    public String getBaseDirectory()
    {
        return getAdapter();
    }

    public void setBaseDirectory(String directory)
    {
        setAdapter(directory);
    }

    public int getBufferSize()
    {
        return myBufferSize;
    }

    public void setBufferSize(int size)
    {
        myBufferSize = size;
    }

    public int getTimeout()
    {
        return myTimeout;
    }

    public void setTimeout(int timeout)
    {
        myTimeout = timeout;
    }

    @Override
    public void writeExternal(fEventOutputStream out) throws IOException
    {
        super.writeExternal(out);
        out.writeInt(myBufferSize);
        out.writeInt(myTimeout);
    }

    @Override
    public void readExternal(fEventInputStream in) throws IOException
    {
        super.readExternal(in);
        myBufferSize = in.readInt();
        myTimeout = in.readInt();
    }
}
