/*
 * Adapts an fDriver to a buffer-based API: write copies a ByteBuffer onto the driver's output
 * stream and flushes, while incoming data reaches the DataHandler through an inner callback proxy.
 * The proxy drains whatever bytes the input stream has, wraps them in a buffer and hands it to
 * onRead. End of stream closes the driver and notifies the CloseHandler. registerForRead must be
 * called before any read callbacks arrive.
 */
package com.zallador.um.io;

import com.zalvavio.foundation.drivers.fAsyncReadListener;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fWriteReadyCallback;
import com.zalvavio.foundation.drivers.nio.fPipedOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * The AsynchronousTransport derived type is used to facilitate asynchronous communication with the 
 * client / server. This is achieves therough the use of a fDriver abstract type which is the core
 * of the communication mechanism within Universal Messaging.
 *  
 */
public class AsynchronousTransport implements Transport {

	private final fDriver driver;

	private final DataHandler dataHandler;
	private final CloseHandler closeHandler;
	private final AsyncCallbackProxy callbackProxy;
	private final InputStream is;
	private final OutputStream os;
	
	protected AsynchronousTransport(fDriver driver, DataHandler dataHandler, CloseHandler closeHandler) throws IOException {
		this.dataHandler = dataHandler;
		this.closeHandler = closeHandler;
		this.driver = driver;
		is = driver.getInputStream();
		os = driver.getOutputStream();
		
		this.callbackProxy = new AsyncCallbackProxy();
		// Only a piped output stream gets the write-ready callback, and the proxy's writeReady
		// does nothing.
		if (os instanceof fPipedOutputStream) {
			((fPipedOutputStream)os).registerCallback(callbackProxy);
		}
	}

	/**
	 * This method is called in order to register interest in asynchronously reading. This is intrinically
	 * tied in with the fDriver since it delegates down to this class.
	 * 
	 * @throws IOException
	 */
	protected void registerForRead() throws IOException {
		try {
			// Until this runs no dataReady callbacks arrive, so no data reaches the DataHandler.
			driver.registerListener(callbackProxy, false);
		} catch (Exception e) {
			throw new IOException("Transport failed to register async reader for driver="+driver.getClass().getName() + " - " +e, e);
		}
	}

	/**
	 * Writes the remaining bytes of the buffer to the output stream and flushes it.
	 */
	public void write(ByteBuffer buffer) throws IOException {
		int len = buffer.remaining();
		// An array-backed buffer is written in place, other buffers are copied out; either way
		// the position moves to the limit.
		if (buffer.hasArray()) {
			os.write(buffer.array(), buffer.arrayOffset() + buffer.position(), len);
			buffer.position(buffer.position() + len);
		} else {
			byte[] arr = new byte[len];
			buffer.get(arr);
			os.write(arr);
		}
		os.flush();
	}

	/**
	 * Returns whether the underlying driver is closed.
	 */
	public boolean isClosed() {
		return driver.isClosed();
	}

	/**
	 * Closes the connection.
	 */
	public void close() {
		try {
			// Does not call the CloseHandler; only end of stream in dataReady notifies it.
			driver.abortAllIO();
			driver.close();
		} catch (Exception e) {
			Logger.getLogger().log(e);
		}
	}
	
	private final class AsyncCallbackProxy implements fAsyncReadListener, fWriteReadyCallback {

		public void writeReady() {
			//not implemented
		}

		public void dataReady() throws IOException {
			if (dataHandler == null) return;
			// Locking the input stream makes overlapping callbacks read one after another.
			synchronized (is) {
				int toRead = is.available();
				// Nothing buffered: reading resumes on the driver and the handler is not called.
				if(toRead<=0)
				{
				  driver.resumeReading();
				  return;
				}
				// Sized to the bytes available: with 128 available, one 128-byte buffer is filled
				// and passed on.
				ByteBuffer buffer = ByteBuffer.allocate(toRead);  // not expensive as backed by byte Arr
				
				// now lets read from pipe/stream into buffer and make appropriate calls   
				int len=0;
				int off = 0;
				byte[] arr;
				if (buffer.hasArray()) {
					arr = buffer.array();  // expose the backing buffer array
					off = buffer.arrayOffset();
				} else {
					arr = new byte[toRead];
				}

				len = is.read(arr, off, off+toRead);
				if (len == 0) {
					driver.resumeReading();
					return;
				}
				// End of stream goes through the proxy's close, which closes the transport and
				// then fires the CloseHandler.
				if (len == -1){
					// stream has happened to be closed or the remote side has gone, notify client and clean-up
					close();
					return;
				}
				if (buffer.hasArray()) {
					// The bytes were read straight into the backing array, so only position and
					// limit are set; a 100-byte read exposes bytes 0 to 99.
					buffer.position(0);
					buffer.limit(len);
				}else{
					buffer.put(arr, 0, len);
					buffer.flip();
				}
				dataHandler.onRead(buffer, AsynchronousTransport.this);
			}
		}

		public void close() {
			AsynchronousTransport.this.close();
			if (AsynchronousTransport.this.closeHandler != null) {
				AsynchronousTransport.this.closeHandler.onClose(AsynchronousTransport.this);
			}
		}
	}
}
