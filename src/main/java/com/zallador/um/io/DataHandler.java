package com.zallador.um.io;

import java.nio.ByteBuffer;

/**
 * <p>
 * The DataHandler<code></code> interface defines the methods required to read
 * asynchronously into the <code>{@link ByteBuffer}</code>
 * </p>
 */
public interface DataHandler {
	/**
	 * <p>
	 * This method will be called once the system has received a buffer
	 * containing a number of bytes from the incoming stream.
	 * </p>
	 * 
	 * @param buffer    A buffer containing the bytes read from the incoming
	 *                  stream.
	 * @param transport An instance to the async tranport layer which is used
	 *                  for IO.
	 */
	public void onRead(ByteBuffer buffer, AsynchronousTransport transport);
}
