/*
 * Reads events on its own daemon thread and hands each non-null one to the connection's handler,
 * until close clears runFlag. Pausing makes the loop wait on myMutex instead of reading, and
 * unPauseStream wakes it. Any exception ends the thread, records the exception on the connection,
 * closes it and closes the handler.
 */
package com.zalvavio.foundation.io;

import com.zalvavio.foundation.threads.fThread;

/**
 * Default thread based implementation of a read handler
 * 
 */
public class fConnectionSyncReadHandler extends fThread implements fConnectionReadHandler
{
	private final fConnection myConnection;
    private final Object myMutex = new Object();
	//Variables controlling running/blocking
	private volatile boolean runFlag = true;
	private volatile boolean isPaused = false;
	
	/**
	 * @param conn the connection to read events from
	 */
	public fConnectionSyncReadHandler(fConnection conn)
	{
		super();
		setDaemon(true);
		setName(conn.myHandler.getName());
		myConnection = conn;	
	}
	
	//jdoc inherited
	public void close()
	{
		// Only clears the flag. The loop sees it after its current read or wait returns.
		runFlag = false;
	}
	
	//jdoc inherited
	public void open()
	{
		start();
	}
	
	//jdoc inherited
	public void pauseStream()
	{
		isPaused = true;
	}
	
	//jdoc inherited
	public void unPauseStream()
	{
		isPaused = false;
        synchronized (myMutex)
        {
            myMutex.notify();
        }
	}

	//Thread implementation
	public void run()
	{	    
		try
		{
		    while(runFlag)
            {
		        if(isPaused)
		        {
		            synchronized (myMutex)
                    {
		                // Waits at most 10000 ms before re-checking the flags, so a missed notify
		                // delays resuming by at most that long.
		                myMutex.wait(10000);
		            }
		        }
		        else
		        {
		            fBaseEvent event = myConnection.read();
    				if (event != null)
    				{   	
    					myConnection.myHandler.readEventHandler(event);
    				}
		        }
            }
        }
        catch (Exception e)
        {
        	// Records the failure on the connection before closing, so it is set before
        	// closeHandler runs.
        	myConnection.setException(e);
			myConnection.close(false); //No need to run notify for blocking publishes here
			myConnection.myHandler.closeHandler();
        }

	}
}
