/*
 * Starts itself as a daemon timer on construction; after the delay (5000 ms by default) it logs
 * any message and, unless cancel() ran first, reports a thread pool stall and exits the JVM with
 * status 1.
 */
package com.zalvavio.foundation.system;

import com.zalvavio.foundation.base.fBaseApplication;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.threads.fThread;

/**
 * Used to ensure the application doesn't hang on shutdown. We will give the threadpool X seconds to shutdown
 * and then we'll terminate the JVM
 * @exclude
 */
public class fForceExitThread extends fThread  {
	long delayTime = 5000;
	String message = null;
	volatile boolean cancel = false;
	public fForceExitThread()
	{
		this(5000);
	}
	public fForceExitThread(long millis)
	{
		this.delayTime = millis;
		setDaemon(true);
		this.start();
	}
	public fForceExitThread(int time, String msg)
	{
		this.delayTime = time;
		message = msg;
		setDaemon(true);
		this.start();
	}
	public void cancel()
	{
		cancel = true;
	}
	public void run()
	{
		try {
			// An interrupt only cuts the wait short; it does not disarm the exit.
			sleep(delayTime);
		} catch (InterruptedException e)
		{
		}
		if (message!= null)
		{
			fConstants.logger.log(message);
		}
		if (cancel==false)
		{
			fBaseApplication.getApplication().reportThreadPoolStall(this.message);
			System.exit(1);
		}
	}
}
