/*
 * Writes each event under the connection's output stream lock and flushes right away, so every
 * event reaches the socket before processObject returns. A null event only flushes.
 */
package com.zalvavio.foundation.io;

import com.zalvavio.foundation.fConstants;

import java.io.IOException;

/**
 * WriteHandler that writes and flushes each event directly to the socket
 */
public class fConnectionDirectWriteHandler extends fConnectionWriteHandler
{
	fConnectionDirectWriteHandler(fConnection c)
	{
		super(c);
	}

	//leave javadoc inherited
	public void processObject(fBaseEvent obj, long outQueue, boolean closeOnError) throws IOException
	{
		try
		{
			// A blocked connection is reported to the listener as unblocked before writing, and
			// the flag is cleared so this happens once.
			if (myConnection.listener != null && myConnection.isBlocked)
			{
				myConnection.listener.queueUnBlocked(myConnection.blockedFor, myConnection.queue.length(), myConnection.myEventTxCount, myConnection.myEventRxCount);
				myConnection.isBlocked = false;
			}

			synchronized (myConnection.getOutputStreamLock())
			{
				myConnection.inWrite = true;
				if(obj != null)
				{
					myConnection.actualWrite(obj);
				}
				myConnection.eventOut.flush();
			}
		}
		catch (Throwable e)
		{
			// Without closeOnError, the failure is rethrown as an IOException that carries only
			// the message. With it, the connection is closed and the error is logged at debug
			// level.
			if (!closeOnError)
			{
				myConnection.inWrite = false;
				throw new IOException(e.getMessage());
			}

			myConnection.close();
			fConstants.logger.debug("IO exception : " + e.getMessage());
			fConstants.logger.debug(e);
		}

		myConnection.inWrite = false;

	}

	@Override
	public boolean directWriteEnabled()
	{
		return true;
	}
}
