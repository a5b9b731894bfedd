package com.zalvavio.foundation.store.index;

import com.zalvavio.foundation.base.fTimer;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Statistics of one consumer connected to a store index: when it last read and acknowledged, how many
 * events it acknowledged or rolled back, and how many are outstanding on it.
 */
public final class fStoreIndexConnectionStatus
{
    private final String myUniqueID;
    private final boolean isAsync;
    private final int myWindowSize;
    private final AtomicLong myEventsAcked = new AtomicLong();
    private final AtomicLong myEventsRolled = new AtomicLong();
    private volatile long myLastRead;
    private volatile long myLastAck;
    private volatile int myTransactionDepth;

    fStoreIndexConnectionStatus(String uniqueID, boolean async, int windowSize)
    {
        myUniqueID = uniqueID;
        isAsync = async;
        myWindowSize = windowSize;
        // A new consumer counts as having just read and acked, so idle checks measure from registration.
        myLastRead = fTimer.currentTimeMillis();
        myLastAck = myLastRead;
    }

    public String getUniqueID()
    {
        return myUniqueID;
    }

    public boolean isAsync()
    {
        return isAsync;
    }

    public long getLastRead()
    {
        return myLastRead;
    }

    public void setLastRead(long time)
    {
        myLastRead = time;
    }

    public long getLastAck()
    {
        return myLastAck;
    }

    public void setLastAck(long time)
    {
        myLastAck = time;
    }

    public void incrementEventsAcked()
    {
        myEventsAcked.incrementAndGet();
    }

    public void incrementEventsRolled()
    {
        myEventsRolled.incrementAndGet();
    }

    /**
     * @param depth the number of events delivered to the consumer and not yet acknowledged
     */
    public void setTransactionDepth(int depth)
    {
        myTransactionDepth = depth;
    }

    public String toString()
    {
        return "ID:" + myUniqueID + " Async:" + isAsync + " Window:" + myWindowSize + " Acked:" + myEventsAcked.get()
                + " Rolled:" + myEventsRolled.get() + " TxDepth:" + myTransactionDepth + " LastRead:" + myLastRead
                + " LastAck:" + myLastAck + "\n";
    }
}
