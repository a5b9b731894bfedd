package com.zalvavio.foundation.store.index;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Status of a store index: its size, when it was last read and written, and the consumers connected
 * to it, each with its own fStoreIndexConnectionStatus.
 */
public class fStoreIndexStatus
{
    private final ConcurrentHashMap<String, fStoreIndexConnectionStatus> myConnections = new ConcurrentHashMap<String, fStoreIndexConnectionStatus>();
    private volatile int myStoreSize;
    private volatile long myLastRead;
    private volatile long myLastWrite;

    public fStoreIndexStatus()
    {
    }

    /**
     * Registers a consumer, replacing any earlier status held under the same id.
     *
     * @return the status the caller keeps updating for this consumer
     */
    public fStoreIndexConnectionStatus addConnection(String uniqueID, boolean isAsync, int windowSize)
    {
        fStoreIndexConnectionStatus status = new fStoreIndexConnectionStatus(uniqueID, isAsync, windowSize);
        myConnections.put(uniqueID, status);
        return status;
    }

    public void removeConnection(String uniqueID)
    {
        myConnections.remove(uniqueID);
    }

    public void clearConnections()
    {
        myConnections.clear();
    }

    /**
     * @return the connected consumers; safe to walk while consumers come and go
     */
    public Iterator<fStoreIndexConnectionStatus> getConnectionIterator()
    {
        return myConnections.values().iterator();
    }

    public void setStoreSize(int size)
    {
        myStoreSize = size;
    }

    public void setLastRead(long time)
    {
        myLastRead = time;
    }

    public void setLastWrite(long time)
    {
        myLastWrite = time;
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Size:").append(myStoreSize).append(" LastRead:").append(myLastRead).append(" LastWrite:").append(myLastWrite).append("\n");
        for (fStoreIndexConnectionStatus status : myConnections.values())
        {
            sb.append(status);
        }
        return sb.toString();
    }
}
