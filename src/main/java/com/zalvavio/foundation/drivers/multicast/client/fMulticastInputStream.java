/*
 * Receives complete multicast buffers, decrypts them when a decoder is present, and feeds their
 * bytes into a queue-backed input stream whose listener is told data is ready. push first applies
 * a pending key change when a buffer's id reaches the head of rollingCodes, then decodes and
 * passes non-empty data to handleCompleteMessage. That method discards bytes until the stream
 * marker has been seen, and afterwards pushes every buffer whole. As an fTask, execute drains
 * myProcessQueue into the same stream, and reQueue reports whether entries remain. A buffer
 * overrun drops the marker lock, closes the listener and notifies the manager.
 */
package com.zalvavio.foundation.drivers.multicast.client;

import com.zalvavio.foundation.drivers.fAsyncReadListener;
import com.zalvavio.foundation.drivers.multicast.changeKeyInfo;
import com.zalvavio.foundation.drivers.multicast.crypto.fBufferDecoder;
import com.zalvavio.foundation.drivers.multicast.fBuffer;
import com.zalvavio.foundation.drivers.multicast.fMulticastConstants;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fByteArrayQueueInputStream;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.threads.fTask;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

import javax.crypto.BadPaddingException;

/**
 * <p>
 * fMulticastInputStream provides a decoding input stream for multicast connections.
 * Updates about key changes for the stream are received during a message
 */
public class fMulticastInputStream implements fTask, fBufferStreamHandler {
	private final fAsyncReadListener myListener;
	/**
	 * Raw list whose entries execute casts to byte[] before pushing them into myIn.
	 */
	final protected LinkedList myProcessQueue;
	private boolean isQueued;
	private final fMulticastReceiverManager myManager;
	/**
	 * False until the marker is found; while false, incoming data is scanned and dropped rather
	 * than delivered.
	 */
	private boolean isLocked;
	private boolean isClosed;
	private final fByteArrayQueueInputStream myIn = new fByteArrayQueueInputStream();
	private final fBufferDecoder myDecoder;
	/**
	 * Pending key changes in the order they were added; only the head is compared with buffer ids,
	 * so a later change is considered only after the earlier one has been applied.
	 */
	private LinkedList<changeKeyInfo> rollingCodes;
	
	/**
	 * constructor
	 * 
	 * @param aRM
	 *            the parent receiver manager
	 * @param aDecoder - A decoder to be used when decoding
	 * @param aListener
	 *            listener
	 * @throws IOException
	 *             on io errors
	 */
	public fMulticastInputStream(fMulticastReceiverManager aRM, fBufferDecoder aDecoder, fAsyncReadListener aListener) throws IOException {
		myListener = aListener;
		
		myProcessQueue = new LinkedList();
		
		myManager = aRM;
		isQueued = false;
		isLocked = false;
		isClosed = false;
		myDecoder = aDecoder;
		rollingCodes = new LinkedList<changeKeyInfo>();
	}

	/**
	 * Handle an object from a BufferDriver that has a complete message.
	 *
	 * @param aBuffer - fBuffer encapsulating the message	 
	 */
	@Override
	public synchronized void push(fBuffer aBuffer) {
		byte[] b = aBuffer.getData();
		if (myDecoder != null) {
			try {
				if(rollingCodes.size() > 0){
					long changeKeyID = rollingCodes.getFirst().getMyChangekeyAt();

					// A change fires only for a real id (not -1), a non-zero change id and an
					// exact match. For example, with the head change at 500, the buffer with id
					// 500 switches the key first and is then decoded with the new key.
					if( (aBuffer.getId() != -1) && (changeKeyID != 0) && (aBuffer.getId() == changeKeyID)){
						changeEncodingKey();				
					}
				}

				// If decode throws, setData is skipped and the buffer is dropped without reaching
				// the empty check or handleCompleteMessage.
				b = myDecoder.decode(aBuffer.getId(), b, b.length);
				aBuffer.setData(b);
			} catch (Exception e) {
				if(e instanceof BadPaddingException){
					fConstants.logger.error("Bad AES Decryption key");
				}				
				fConstants.logger.error(e);
				return;
			}
		}

		byte[] buffer = aBuffer.getData();

		// check for empty messages and do not send them to the listener
		if (buffer.length != 0) {
			// Zero-length payloads never reach handleCompleteMessage, so they neither count toward
			// the marker search nor wake the listener.
			handleCompleteMessage(aBuffer);
		}
	}

	/**
	 * Handle buffer processed entirely
	 * 
	 * @param aBuffer -
	 *            fBuffer encapsulating data
	 */
	protected void handleCompleteMessage(fBuffer aBuffer) {
		//Until locked, search for the stream marker and skip everything up to and including it
		
		byte[] ex = aBuffer.getData();
		if(!isLocked){
			for(int i = 0; i < ex.length; i++){
				// The scan looks for '\b' as the first byte of the marker and then compares the
				// following bytes with sMyMarker.
				if(ex[i] == '\b'){
					boolean isAWCEndex;
					// Only a position with at least five bytes left can match. On a match the data
					// after i + 5 is kept; for example, in a 20-byte buffer with the marker at
					// index 3, the 12 bytes from index 8 are kept.
					if (i+5 <= ex.length){
						isAWCEndex = true;
						for(int j = 0; j < fMulticastConstants.sMyMarker.length; j++){
							if (ex[i + j] != fMulticastConstants.sMyMarker[j]){
								isAWCEndex = false;
							}
						}
						if (isAWCEndex){
							// The remainder may be zero-length when the marker ends the buffer; it
							// is still pushed and the listener is still notified.
							byte[] nex = fMemoryManager.getInstance().allocateBuffer(ex.length - (i + 5));
							System.arraycopy(ex, i + 5, nex, 0, nex.length);
							ex = nex;
							isLocked = true;
							break;
						}
					}
				}			
			}

			// With no marker, the whole buffer is dropped and the next buffer is scanned from its
			// start.
			if(!isLocked){
				return;
			}
		}
		
		// Once locked, every buffer is pushed whole without scanning until reset clears isLocked.
		myIn.push(ex);
		
		try {
			myListener.dataReady();
		} catch (IOException e) {
			fConstants.logger.warn(e);
		}
	}

	/**
	 * @see com.zalvavio.foundation.drivers.multicast.client.fBufferStreamHandler#getBufferSize()
	 */
	@Override
	public int getBufferSize() {
		return myIn.getQueueSize();
	}

	/**
	 * @see com.zalvavio.foundation.drivers.multicast.client.fBufferStreamHandler#bufferOverRun()
	 */
	@Override
	public void bufferOverRun() {		
		// An overrun discards the current position in the stream: the marker must be found again
		// before data flows.
		reset();
	}

	/**
	 * Reset state of stream
	 */
	protected void reset() {
		isLocked = false;
		if (myListener != null) {
			myListener.close();
		}
		
		// now notify the manager
		myManager.receivedReset();
	}
	
	/**
	 * get the streams input stream
	 * 
	 * @return input stream
	 */
	public InputStream getInputStream() {
		return myIn;
	}

	/**
	 * Run the action
	 * 
	 * @see com.zalvavio.foundation.threads.fTask#execute()
	 */
	@Override
	public void execute() {
		// A closed myIn closes the listener, but draining still depends only on isClosed below.
		if (myIn.isClosed()) {
			try {
				myListener.close();
			} catch (Exception e) {
				fConstants.logger.warn(e);
			}
		}
		
		if (isClosed == true) {
			return;
		}
		Object o;
		// The unsynchronized size check can be stale, so it is repeated under this object's lock
		// before removeFirst.
		while (myProcessQueue.size() != 0) {
			synchronized (this) {
				if (myProcessQueue.size() == 0) {
					return;
				}
				o = myProcessQueue.removeFirst();
			}
			if (o != null) {
				try {
					synchronized (myIn) {
						myIn.push((byte[]) o);
					}
					// Any failure pushing or notifying is logged, and the loop carries on with the
					// next entry.
					myListener.dataReady();
					o = null;
				} catch (Exception e) {
					fConstants.logger.warn(e);
				}
			}
		}
	}

	/**
	 * Should we requeue this task
	 * 
	 * @return true if queue not empty
	 * @see com.zalvavio.foundation.threads.fTask#reQueue()
	 */
	@Override
	public synchronized boolean reQueue() {
		if (isClosed == true) {
			return false;
		}
		// isQueued records the answer for the task scheduler; a closed stream always answers
		// false.
		isQueued = (myProcessQueue.size() != 0);
		return isQueued;
	}

	/**
	 * Set item in the list to change the encoding key at a given message ID
	 * 
	 */
	public void changeEncodingKey(long aChangeAt, byte[] aNewKey, byte[] aCookie){
		rollingCodes.addLast(new changeKeyInfo(aChangeAt, aNewKey, aCookie));
	}
	
	/**
	 * call the change key method on the decoder when we reach the change key message ID
	 */
	private void changeEncodingKey(){
		try{
			// The head is removed before changeKey runs, so a change that throws is logged and not
			// retried.
			changeKeyInfo info = rollingCodes.removeFirst();
			myDecoder.changeKey(info.getMyNewKey(), info.getCookie());
		}
		catch(Exception ex){
			fConstants.logger.warn(ex);
		}
	}
	
	/**
	 * Close the stream
	 */
	public void close() {
		try {
			// isClosed is set first so that execute and reQueue stop working on this stream.
			isClosed = true;
			myProcessQueue.clear();
			rollingCodes.clear();
			rollingCodes = null;
			myIn.close();
		} catch (Exception e) {
		    fConstants.logger.warn(e);
		}
	}
}
