package com.zalvavio.foundation.base;

/**
 * Simple holder class that just records a start and a stop time
 * 
 */
public class fDuration {
	private long myStart;
	private long myEnd;
	
	/**
	 * Class Constructor
	 */
	public fDuration()
	{
		start();
	}
	/**
	 * Method which starts the timer
	 */
	public void start()
	{
		myStart = System.currentTimeMillis();
		myEnd = -1;
	}
	
	/**
	 * Method which stops the timer, that is records the current time
	 */
	public void stop()
	{
		myEnd = System.currentTimeMillis();
	}
	
	/**
	 * Method which returns the duration between the last stop and start events
	 * @return long the duration between the last stop and start events
	 */
	public long getDuration()
	{
		return myEnd - myStart;
	}
}
