package com.zallador.um.io;

/**
 * <p>
 * The CloseHandler<code></code> interface defines the methods required to handle
 * disconnection from an asynchronous transport instance.
 * </p>
 */
public interface CloseHandler {
	/**
	 * <p>
	 * This method will be called once a client has been successfully
	 * disconnected from the server.
	 * </p>
	 * 
	 * @param transport An asynchronous transport instance that should be closed
	 *                  and will not be used any longer.
	 */
	public void onClose(AsynchronousTransport transport);
}
