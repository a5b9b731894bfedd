// Stand-in for the realm admin API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI;

/**
 * A shared-memory interface (shm): clients on the same machine connect through memory mapped
 * files in its directory. Stand-in choice: it is a kind of nSocketInterface, so that tools that
 * treat every interface that is not SSL or HTTP as a socket interface (ModifyInterface) work on it.
 */
public class nSharedMemoryInterface extends nSocketInterface
{
    private static final long serialVersionUID = 1L;

    private long myTimeout;
    private int myBufferSize = 1024000;

    /** @param timeoutMs milliseconds after which an idle connection is dropped (0: never) */
    public nSharedMemoryInterface(long timeoutMs)
    {
        super(null, 0);
        myTimeout = timeoutMs;
    }

    @Override
    public String getProtocol()
    {
        return "shm";
    }

    public long getTimeout()
    {
        return myTimeout;
    }

    /** The directory of the memory mapped files (the interface's adapter). */
    public void setDirectoryPath(String path)
    {
        setAdapter(path);
    }

    public int getBufferSize()
    {
        return myBufferSize;
    }

    /** Bytes of each connection's buffer in each direction. */
    public void setBufferSize(int size) throws nAdminIllegalArgumentException
    {
        myBufferSize = atLeast(size, 1, "buffer size");
    }

    /** The URL clients connect to: shm://directory. */
    public String getURL()
    {
        return "shm://" + getAdapter();
    }
}
