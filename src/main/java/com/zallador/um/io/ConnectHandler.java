package com.zallador.um.io;

/**
 * <p>
 * The ConnectHandler<code></code> interface defines the methods required to get access
 * to asynchronous transport instances upon a successful connection.
 * </p>
 */
public interface ConnectHandler {
	/**
	 * <p>
	 * This method will be called once a connection with a server has been
	 * successfully established.
	 * </p>
	 * 
	 * @param transport An asynchronous transport instance that can be used to
	 *                  communicate (asynchronously) with the remote side.
	 * @see AsynchronousTransport
	 */
	public void onConnect(AsynchronousTransport transport);
}
