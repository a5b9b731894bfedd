/*
 * Writes each event under the connection's output stream lock and flushes only when the caller's
 * outQueue count is 1 or less, so a burst of queued events leaves in one flush.
 */
package com.zalvavio.foundation.io;

import com.zalvavio.foundation.fConstants;

import java.io.IOException;

/**
 * Write handler that only flushes the socket once the outbound queue has drained
 */
public class fConnectionQueuedWriteHandler extends fConnectionWriteHandler
{
    fConnectionQueuedWriteHandler(fConnection c)
    {
        super(c);
    }

    // leave javadoc inherited
    public void processObject(fBaseEvent obj, long outQueue, boolean closeOnError) throws IOException
    {
        try
        {
            if (myConnection.listener != null && myConnection.isBlocked)
            {
                myConnection.listener.queueUnBlocked(myConnection.blockedFor, myConnection.queue.length(), myConnection.myEventTxCount, myConnection.myEventRxCount);
                myConnection.isBlocked = false;
            }

            synchronized (myConnection.getOutputStreamLock())
            {
                myConnection.inWrite = true;
                if (obj != null)
                {
                    myConnection.actualWrite(obj);
                }
                // Example: with outQueue 5 the event is written but not flushed. The write made
                // with outQueue 1 flushes it along with all earlier unflushed ones.
                if (outQueue <= 1L)
                {
                    myConnection.eventOut.flush();
                }
            }
        }
        catch (Throwable e)
        {
            fConstants.logger.info("WriteHandler=" + this.getClass().getName() + " failed: " + e);
            if (!(e instanceof IOException))
            {
                fConstants.logger.info(e);
            }
            // Without closeOnError the failure is rethrown as an IOException. With it, the
            // connection is closed and nothing is thrown.
            if (!closeOnError)
            {
                myConnection.inWrite = false;
                throw new IOException(e);
            }
            myConnection.close();
        }
        myConnection.inWrite = false;
    }

    //javadoc inherited
    public boolean directWriteEnabled()
    {
        return false;
    }
}
