package com.zalvavio.foundation.drivers.nio.ssl;

import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.drivers.nio.handlers.Channel;
import com.zalvavio.foundation.drivers.nio.handlers.ChannelListener;
import com.zalvavio.foundation.drivers.nio.io.SelectorThread;
import com.zalvavio.foundation.fConstants;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Arrays;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

public class SSLChannel extends Channel {
	private final SSLEngine mySSlEngine;
	private final ByteBuffer receivedData;
	private final ByteBuffer decryptedData;
	private final ByteBuffer sendData;
	private final ByteBuffer unused;
	private final SSLSelectorThread mySelector;
	private SSLEngineResult.HandshakeStatus currentHandshakeStatus;
	private SSLEngineResult.Status myStatus = null;
	private IOException generatedException = null;
	private boolean hasReadInterest = false;
	private boolean hasWriteInterest = false;
	private boolean executingInitialHandshake = false;
	private boolean hasShutdown = false;
	private boolean hasClosed = false;
	private final byte myWorkingBuffer[];
	private final byte myZeroBuffer[];

	public SSLChannel(SelectorThread thread, SocketChannel channel, ChannelListener listener, SSLEngine engine) throws Exception {
		super(thread,channel,listener);
		mySSlEngine = engine;
		mySelector = (SSLSelectorThread)thread;

		receivedData = ByteBuffer.allocate(mySSlEngine.getSession().getPacketBufferSize());
		decryptedData = ByteBuffer.allocate(mySSlEngine.getSession().getApplicationBufferSize());
		sendData = ByteBuffer.allocate(mySSlEngine.getSession().getPacketBufferSize());
		myWorkingBuffer = new byte[mySSlEngine.getSession().getPacketBufferSize()];
		myZeroBuffer = new byte[mySSlEngine.getSession().getPacketBufferSize()];
		Arrays.fill(myZeroBuffer, (byte)0);
		decryptedData.position(decryptedData.limit());
		sendData.position(sendData.limit());
		unused = ByteBuffer.allocate(0);
	}

	public void complete() throws IOException{
		mySelectorThread.RegisterDelayedChannelInterest(mySocketChannel,0,this);
		long start = 0;
		if(fConnectionDetails.sEnableConnectionDebug) {
		  start = System.currentTimeMillis();
		}
		mySSlEngine.beginHandshake();
		currentHandshakeStatus = mySSlEngine.getHandshakeStatus();
		executingInitialHandshake = true;
		registerForRead();
		executeHandshake();
		if(fConnectionDetails.sEnableConnectionDebug) {
	      long stop = System.currentTimeMillis();
	      fConstants.logger.log("SSL : Handshake completed in "+(stop-start)+"ms");
		}
	}

	public SSLSession getSession() {
		return mySSlEngine.getSession();
	}

	public boolean isClosed(){
		return hasClosed;
	}

	private void checkSSLChannelIsOK() throws IOException{
		if(hasClosed) throw new ClosedChannelException();
		if(generatedException!=null) throw generatedException;
	}

	/*
	 	receivedData is all the incoming encrypted data that has come in from the socket

	 	decryptedData contains any data that has been decrypted for reading. It will either be empty or contain data
	 	If it is empty we call readAndDecrypt to unwrap the data. This method will return the number of decoded bytes
	 	which may be 0 or -1. 0 is returned if it needed more data, and -1 if end-of-stream was encountered.

	 	There is one exception to this. The SSL engine is involved in the rehandshake. Since we don't get
		read events during a handshake we may have encrypted data in the receivedData buffer but no more to read
		at the OS layer.
	 	When we are fetching data we copy the lesser of (decrypted data, readBuffer size) until there is no room in the
	 	read buffer.
	 */
	public int read(ByteBuffer readBuffer) throws IOException{
		checkSSLChannelIsOK();
		// Don't allow reading whilst we are handshaking
		if (executingInitialHandshake){
			return 0;
		}
		if (mySSlEngine.isInboundDone()) {
			return -1;
		}
		synchronized(decryptedData){
			if(!decryptedData.hasRemaining()){
				int result=readAndDecrypt();
				if ((result == -1)||(result==0)) {
					// Need to register read from the SelectorThread if we have nothing more to read
					if (decryptedData.remaining() == 0) {
					   registerSelectorThreadRead();
					} else {
						// If we are not at end of stream then fire a read event to get any other clients with
						// stuff buffered awake
						fireReadEvent();
					}
					return result;
				}
			}

			// If there is still data ready to deliver then pretend we got it from the
			// SelectableChannel
			final int numDecoded=Math.min(Math.min(decryptedData.remaining(),readBuffer.remaining()),myWorkingBuffer.length);
			decryptedData.get(myWorkingBuffer,0,numDecoded);
			readBuffer.put(myWorkingBuffer,0,numDecoded);

			if (decryptedData.remaining()==0) {
				registerSelectorThreadRead();
			}
			System.arraycopy(myZeroBuffer,0,myWorkingBuffer,0,numDecoded);
			return numDecoded;
		}
	}

	/*
	 	Check if we already have buffered data to read, if so just return it. If not read from the
	 	socket channel into receivedData. Either get -1 or 0 - implying we need
	 	more data.

	 	If we have data then clear the decryptedData buffer (ready for use) and flip the
	 	receivedData buffer ready for the unwrap operation. Hopefully this will leave us with some
	 	decoded data to execute the read(ByteBuffer) on above.

	 	We need to check the status of the handshake after read and decryption to deal
	 	with rehandshaking.
	 */
	private int readAndDecrypt() throws IOException{
		//
		// Check to see if we already have some buffered decrypted data
		//
		synchronized(decryptedData){
			if(decryptedData.remaining()!=0) return decryptedData.remaining();
		}

		//
		// otherwise read and unwrap
		//
		if(mySocketChannel.read(receivedData)==-1){
			mySSlEngine.closeInbound();
			// End of stream: nothing buffered, or only an incomplete packet that can never be completed
			if (receivedData.position() == 0 || myStatus == SSLEngineResult.Status.BUFFER_UNDERFLOW){
				return -1;
			}
		}

		synchronized(decryptedData){
			decryptedData.clear();
			receivedData.flip();

		    /*
		     * Unwrap the received data.
		     */
			SSLEngineResult result;

			do {
				result = mySSlEngine.unwrap(receivedData, decryptedData);
			}while((result.getStatus() == SSLEngineResult.Status.OK) &&
				   (result.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_UNWRAP) &&
				   (result.bytesProduced() == 0));

			if(result.getHandshakeStatus() ==SSLEngineResult.HandshakeStatus.FINISHED)
				completeInitialHandshake();

			// If this was just rehandshaking data then go around again
			if ((decryptedData.position()==0) && (result.getStatus()== SSLEngineResult.Status.OK) && (receivedData.hasRemaining())){
				result=mySSlEngine.unwrap(receivedData,decryptedData);
			}

			myStatus= result.getStatus();
			currentHandshakeStatus=result.getHandshakeStatus();
			receivedData.compact();
			decryptedData.flip();
		}

		if(myStatus == SSLEngineResult.Status.CLOSED){
			hasShutdown=true;
			executeShutdown();
			return -1;
		}

		/**
		 *
		 * Need to execute handshake at this point since we only ever get
		 * notified when new data is received or more room is available to
		 * write data
		 */
		if(currentHandshakeStatus== SSLEngineResult.HandshakeStatus.NEED_TASK||
		   currentHandshakeStatus== SSLEngineResult.HandshakeStatus.NEED_WRAP||
		   currentHandshakeStatus== SSLEngineResult.HandshakeStatus.FINISHED){

			executeHandshake();
		}

		return decryptedData.remaining();
	}
	//
	// All the outgoing data that has come in from the user is put in the buffer
	// First line wraps this data in the SSLEngine
	//
	public int write(ByteBuffer writeBuffer) throws IOException{
		checkSSLChannelIsOK();
		// We can not write data between a client and an SSL channel handshake on
		// the same thread
		if(executingInitialHandshake) return 0;
		// If there is outgoing data pending - don't do another write as
		// it would reorder the packets - which we can't do with SSL connections
		if(sendData.hasRemaining()) return 0;

		sendData.clear();
		SSLEngineResult result;

		// allows multiple threads to write data down the SSLChannel
		synchronized(mySSlEngine){
			result=mySSlEngine.wrap(writeBuffer,sendData);
		}

		sendData.flip();
		flushOutgoingData();
		return result.bytesConsumed();
	}

	public void registerForRead() throws IOException{
		checkSSLChannelIsOK();
		if(hasReadInterest) return;
		hasReadInterest=true;
		if(executingInitialHandshake) return;
		// First check to see if there is already decrypted data we can return
		// this is the case where there has been more than one SSL packet received
		// in the last read event from the SelectorThread
		if (decryptedData.hasRemaining()){
			mySelector.registerForRead(this);
		} else if ((receivedData.position()==0)||(myStatus== SSLEngineResult.Status.BUFFER_UNDERFLOW)){
			// We have nothing to decode so need more data from the socket channel
			registerSelectorThreadRead();
		} else {
			fireReadEvent();
		}
	}

	/*
	   If the client is unregistering for read, then we need
	   to unregister with the SSLSelectorThread
	*/
	public void unregisterForRead() throws IOException{
		checkSSLChannelIsOK();
		hasReadInterest=false;
		mySelector.unregisterForRead(this);
	}

	public void registerForWrite() throws IOException{
		checkSSLChannelIsOK();
		if(hasWriteInterest) return;
		hasWriteInterest=true;

		if(executingInitialHandshake) return;
		if(sendData.hasRemaining()) return;
		mySelector.registerForWrite(this);
	}

	public void unregisterForWrite() throws IOException{
		checkSSLChannelIsOK();
		hasWriteInterest=false;
		mySelector.unregisterForWrite(this);
	}

	void fireReadEvent(){
		hasReadInterest=false;
		try{
			if(mySocketChannel.isOpen())myListener.handleRead();
			else myListener.handleClose();
		}catch (Throwable t){
			fConstants.logger.debug(t);
		}
	}

	void fireWriteEvent(){
		hasWriteInterest=false;
		try{
			myListener.handleWrite(false);
		}catch(Exception e){
			fConstants.logger.debug(e);
		}
	}

	private void executeShutdown() throws IOException{

		if(generatedException!=null || mySSlEngine.isOutboundDone()){
			try{
				mySocketChannel.close();
			}catch(IOException e1){}
			return;
		}

		unregisterForWrite();
		unregisterForRead();

		try{
			// Pending data is flushed first; handleWrite calls back here once it has gone
			if(sendData.hasRemaining()) return;
			sendData.clear();
			synchronized(mySSlEngine){
				mySSlEngine.wrap(unused,sendData);
			}
			sendData.flip();
			flushOutgoingData();
		}catch(SSLException e){
			try{
				mySocketChannel.close();
			}catch(IOException e1){}
		}

	}


	public void close(){
		if(hasShutdown) return;

        //
        // Since SSL connections are encrypted, we should not close the connection while data is being sent to ensure
        // clients get all the data before disconnecting, but the wait is bounded.
        //
        boolean regForWriteInteresting = false;
        int waitCount = 0;
        try {
            while (mySocketChannel.isOpen() && sendData.remaining() != 0 && waitCount < 3000) {
                if(Thread.currentThread() == mySelector.getNative()) {
                    break;
                }
                if (!regForWriteInteresting) {
                    registerSelectorThreadWrite();
                    regForWriteInteresting = true;
                }
                waitCount++;
                fJDKHelper.park(10);
            }
        }catch(final Throwable t){
            fConstants.logger.info("An error occurred during SSL Channel close: " + t.getMessage());
            fConstants.logger.info(t);
        }
        generatedException = null;
		mySSlEngine.closeOutbound();
		try{
			executeShutdown();
		}catch(IOException e){}
		hasClosed=true;

		try{
			mySocketChannel.close();
		}catch (IOException e1){}
	}

	private void completeInitialHandshake() throws IOException{
		if(fConnectionDetails.sEnableConnectionDebug) {
		  SSLSession session=mySSlEngine.getSession();
		  fConstants.logger.log("Session Established using : Protocol:"+session.getProtocol()+" Cipher:"+session.getCipherSuite());
		}

		executingInitialHandshake=false;
		if(hasReadInterest)
			registerSelectorThreadRead();

		if(hasWriteInterest)
			mySelector.registerForWrite(this);

	}

	private void executeHandshake() throws IOException{
        while (true) {
            //
            // SSL handshake has finished....
            //
            if (currentHandshakeStatus == SSLEngineResult.HandshakeStatus.FINISHED) {
                if (executingInitialHandshake) {
                    completeInitialHandshake();
                }
                return;
            }
            //
            // Requires a delegated task to be executed
            //
            if (currentHandshakeStatus == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                executeTasks();
                continue;
			}
            //
            // Requires unwrap
            //
			if(currentHandshakeStatus== HandshakeStatus.NEED_UNWRAP){
				final int read;
				synchronized(receivedData){
					read=readAndDecrypt();
				}

				// If the received data is incomplete SSLEngine
				// will need to read more so register for read
				if(myStatus== SSLEngineResult.Status.BUFFER_UNDERFLOW){
					registerSelectorThreadRead();
				}
				// Only need to register for read if we received data
				if(read!=0){
					mySelector.registerForRead(this);
				}

				return;
			}

			//
			// Requires information to be sent to the peer
			//
			if(currentHandshakeStatus== HandshakeStatus.NEED_WRAP){

				// If there is still data waiting to be written then
				// return - otherwise they will be written out of sync
				if(sendData.hasRemaining()) return;

				sendData.clear();
				SSLEngineResult result;
				synchronized(mySSlEngine){
					result=mySSlEngine.wrap(unused,sendData);
				}

				currentHandshakeStatus=result.getHandshakeStatus();
				sendData.flip();

				//
				// If there is still data waiting to be written then wait
				// for it
				//
				if(!flushOutgoingData()){
					return;
				}

				continue;
			}
			//
			// Nothing to do but end
			//
			if(currentHandshakeStatus== HandshakeStatus.NOT_HANDSHAKING){
				return;
			}
		}
	}

	public void handleRead(){
		try {
            if (executingInitialHandshake) {
                executeHandshake();
            } else if (hasShutdown) {
                executeShutdown();
            } else {
				// Pass read event to the channel
				fireReadEvent();
			}
		}catch(IOException e){
			handleAsynchException(e);
		}
	}

	private boolean flushOutgoingData() throws IOException{
		try {
			mySocketChannel.write(sendData);
		}catch(IOException e){
			sendData.position(sendData.limit());
			throw e;
		}
		if(sendData.hasRemaining()){
			registerSelectorThreadWrite();
			return false;
		}else{
			return true;
		}
	}

	public void handleWrite(){
		try {
			if (flushOutgoingData()) {
				if (executingInitialHandshake) {
					executeHandshake();
				} else {
					if (hasShutdown) {
						executeShutdown();
					} else {
						if (hasWriteInterest) {
							mySelector.registerForWrite(this);
						}
					}
				}
			}
		}catch(IOException e){
			handleAsynchException(e);
		}
	}

	private void handleAsynchException(IOException e){
		if(!(e instanceof ClosedChannelException)) {
			String remoteIP = null;
      try {
          remoteIP = mySocketChannel.socket().getRemoteSocketAddress().toString();
      } catch (Throwable t1) {
          // do nothing
      }
			fConstants.logger.trace("nio.SSLChannel raised an exception : "+e.getMessage() + (remoteIP==null?"":" Remote IP:" + remoteIP),e);
		}
		generatedException=e;
		if(hasWriteInterest) mySelector.registerForWrite(this);
		if(hasReadInterest) mySelector.registerForRead(this);
		mySSlEngine.closeOutbound();
	}

	/*
	   In all cases we want to register for read either
	   with the immediate flag set or not depending on the
	   calling thread
	*/
	private void registerSelectorThreadRead() throws IOException{
		if(mySelectorThread.isThread(Thread.currentThread())){
			mySelectorThread.RegisterImmediateChannelInterest(mySocketChannel,SelectionKey.OP_READ);
		}else{
			mySelectorThread.RegisterDelayedChannelInterest(myReadMod);
		}
	}

	/*
	   In all cases we want to register for write either
	   with the immediate flag set or not depending on the
	   calling thread
	*/
	private void registerSelectorThreadWrite() throws IOException{
		if(mySelectorThread.isThread(Thread.currentThread())){
			mySelectorThread.RegisterImmediateChannelInterest(mySocketChannel,SelectionKey.OP_WRITE);
		}else{
			mySelectorThread.RegisterDelayedChannelInterest(myWriteMod);
		}
	}
	//
	// Execute all delegated tasks
	//
	private void executeTasks(){
		Runnable task;

		while((task=mySSlEngine.getDelegatedTask())!=null){
			task.run();
		}
		currentHandshakeStatus=mySSlEngine.getHandshakeStatus();
	}
}
