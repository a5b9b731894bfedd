package com.zallador.um.io;

/**
 * <p>
 * The LogListener <code></code> interface must be implemented by any class that
 * wishes to redirect IO stacktrace's to itself.
 * </p>
 */
public interface LogListener {
	/**
	 * <p>
	 * This method should be overwritten to handle logging to whatever output
	 * the implementing class wishes.
	 * </p>
	 * 
	 * @param alert Message to be logged
	 */
	public void log(String alert);

	/**
	 * <p>
	 * This method should be overwritten to handle logging to whatever output
	 * the implementing class wishes.
	 * </p>
	 * 
	 * @param e Exception to be logged
	 */
	public void log(Throwable e);
}
