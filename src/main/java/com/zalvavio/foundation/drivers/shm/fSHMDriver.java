/*
 * Carries a duplex stream over two memory-mapped files in a shared directory. A client first runs
 * a handshake through the directory's connectRequest map. It waits for slot 0 to be 0, claims it
 * with 1 and writes a nonzero random nonce at offset 9. It then waits for the server to set slot 0
 * to 2 and echo the nonce, reads the name length and buffer size at 17 and the name at 25, resets
 * slot 0 and maps the per-connection files. Each driver registers with a timeout monitor and a JVM
 * shutdown hook, and close removes both.
 */
package com.zalvavio.foundation.drivers.shm;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.File;
import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.util.Random;
import java.util.concurrent.locks.LockSupport;

/**
 *
 * The IPC driver uses memory mapped files for the incoming and
 * outgoing streams.
 * 
 * 
 */
public class fSHMDriver extends fDriver {
	/**
	 * The two sides pass these suffixes to setupStreams in opposite order, so each side reads the
	 * file the other writes.
	 */
	static final String OUT_EXT = "_srv_out";
	static final String IN_EXT = "_srv_in";
	private MemoryMappedInputStream memoryMappedInputStream;

	private MemoryMap serverConnectMap;
	private DirectBufferAccess dba;

	private File mySHMFile = null;
	
	private long myTimeout = 10000L;

	/**
	 * Volatile because close may run on another thread, such as the shutdown hook, and must stop
	 * the handshake loop in connectToServer.
	 */
	private volatile boolean isClosed;
    private final CloseExitHandler myCloseHandler;

	/**
	 * Ctor - client connect driver
	 * 
	 * @param sc - login context
	 */
	public fSHMDriver(String fileDirectory, fLoginContext sc) throws IOException {
		super(sc);
		// The connectRequest map and its accessor serve only the handshake, so the finally block
		// closes them whether connecting succeeded or threw.
		try {
			connectToServer(fileDirectory);
			SHMDriverTimeOutMonitor.getInstance().add(this);
			setProtocolIdentifier(fConnectionDetails.PROTOCOL_IDENTIFIER.shm);
            myCloseHandler = new CloseExitHandler();

		} finally {
			if (serverConnectMap != null) {
	            try {
	                serverConnectMap.close();
	            } catch (Exception ex) {}
	        } 
	        if (dba != null) {
	            dba.close();
	        }
		}
	}

	/**
	 * Ctor - server side connect driver for an incoming IPC connection
	 * 
	 * @param sc - login context
	 */
	fSHMDriver(File fileDirectory, String ipcFileName, int bufferSize, fLoginContext sc) throws IOException {
		super(sc);
		// The server maps OUT_EXT as its input and IN_EXT as its output, the reverse of
		// connectToServer.
		setupStreams(fileDirectory, ipcFileName, OUT_EXT, IN_EXT, bufferSize);
		setProtocolIdentifier(fConnectionDetails.PROTOCOL_IDENTIFIER.shm);
		SHMDriverTimeOutMonitor.getInstance().add(this);
        myCloseHandler = new CloseExitHandler();
	}

	@Override
	public boolean isIPC() {
		return true;
	}

	private void connectToServer(String fileName) throws IOException {
		if ( SHMConstants.sDebug ) {
			fDriver.log("SHM> Connecting to server on path : " + fileName);
		}
		File fileDirectory = new File(fileName);
		String connectRequestFileName = fileName + "/connectRequest";
        serverConnectMap = new MemoryMap(connectRequestFileName, 8192);
        MappedByteBuffer intAccess = serverConnectMap.getMap();
        intAccess.order(ByteOrder.nativeOrder());
        dba = new DirectBufferAccess(intAccess);

		Random random = new Random(System.nanoTime());
	
		boolean isConnected = false;
		// One deadline of 20000 ticks covers every wait in the handshake, including further rounds
		// after a nonce mismatch.
		long timeOut = fTimer.getTicks() + 20000L;
		while ( !isClosed && ! isConnected ) {
			// A nonzero slot 0 means another handshake is in progress, so this waits until the
			// slot is released or the deadline passes.
			while ( 0L != dba.getLongVolatile(0) ) {
				if ( timeOut <= fTimer.getTicks() ) {
	    			break;
	    		}
				LockSupport.parkNanos(1L);
			}
			// Rechecked to tell a loop that ended on the deadline from one that ended because the
			// slot became free.
			if ( 0L != dba.getLongVolatile(0) ) {
				throw new IOException("SHM> Client timed out waiting for server to respond on " + connectRequestFileName);
			}
			if ( SHMConstants.sDebug ) {
				fDriver.log("SHM> Setting flag to active : " + fileName);
			}
			// State 1 claims the slot, and the server then waits for a nonzero nonce at offset 9
			// before it answers.
			dba.putOrderedLong(0, 1L);
			// wait for server to reply, generate unique long token for validation
			long nonce = random.nextLong();
			// Zero is redrawn because the server treats a 0 nonce as not yet written.
			while ( 0 == nonce ) {
				nonce = random.nextLong();
			}
			dba.putOrderedLong(9, nonce);
			// State 2 is the server's reply, sent after it writes the name, the size and the
			// echoed nonce.
			while ( 2L != dba.getLongVolatile(0) ) {
				if ( timeOut <= fTimer.getTicks() ) {
	    			break;
	    		}
				LockSupport.parkNanos(1L);
			}
			if ( 2L != dba.getLongVolatile(0) ) {
				throw new IOException("SHM> Client timed out waiting for server to respond");
			}
			// On a mismatch the outer loop starts over and waits again for slot 0 to return to 0
			// before the deadline.
			isConnected = nonce == dba.getLongVolatile(9);
	 	    if ( !isConnected ) {
	 	    	// check for timeout
	 	    	if ( timeOut < fTimer.getTicks() ) {
	 	    		throw new IOException("SHM> Client timed out waiting for server to respond on " + connectRequestFileName);
	 	    	}
	 	    }   
		}

		if ( SHMConstants.sDebug ) {
			fDriver.log("SHM> Server confirmed connection, reading in specific file");
		}
		
		// now read back what file to use
		intAccess.position(17);

	    // read size of file name
		int nameLength = intAccess.getInt();
		// Read straight after the length, so it comes from offset 21, in the native order set
		// above.
		int bufferSize = intAccess.getInt();
		byte [] shortNameBytes = new byte[nameLength];
		// set file name position
		intAccess.position(25);
		// The name bytes start at offset 25, just after the two ints, and nameLength of them are
		// copied.
		intAccess.get(shortNameBytes);	

		// release server to get next client
		dba.putOrderedLong(0, 0L);
		
		String ipcFileName = fStringByteConverter.convert(shortNameBytes);
		
		if ( SHMConstants.sDebug ) {
			fDriver.log("SHM> Creating streams on " + fileDirectory + ipcFileName);
		}
		// The client maps IN_EXT as its input and OUT_EXT as its output.
		setupStreams(fileDirectory, ipcFileName, IN_EXT, OUT_EXT, bufferSize);
	}

	private void setupStreams(File fileDirectory, String ipcFileName, String inExt, String outExt,
			int bufferSize) throws IOException {
		mySHMFile = new File(fileDirectory.getAbsolutePath(), ipcFileName);
		// getId and getLocalId both return this path.
		myID = mySHMFile.getPath();
	
		File inFile = new File(fileDirectory, ipcFileName + inExt);
		File outFile = new File(fileDirectory, ipcFileName + outExt);

		// createNewFile returns false when the file already exists, which is only logged, and the
		// streams then map the existing file.
		if ( ! inFile.createNewFile() ) {
			fConstants.logger.info("Shared Memory Driver> Unable to create base file " + inFile.getName() + " - exists=" + inFile.exists());
		}
		if ( ! outFile.createNewFile() ) {
			fConstants.logger.info("Shared Memory Driver> Unable to create base file " + outFile.getName() + " - exists=" + outFile.exists());
		}
		
		MemoryMappedOutputStream outputStream = new MemoryMappedOutputStream(outFile, bufferSize, this);
		setOutputStream(outputStream);
		// The input stream gets a fixed 10000 timeout, separate from myTimeout, and hasTimedOut
		// reads its state.
		memoryMappedInputStream = new MemoryMappedInputStream(inFile, bufferSize, this, 10000L);
		setInputStream(memoryMappedInputStream);
	
		// once both ends of the duplex streams are setup
		// wait for the reader of the output stream
		outputStream.waitForReader(10000L);
	}
	
	public void close() throws IOException {
		// Set first so that a handshake still looping in connectToServer stops.
		isClosed = true;
		SHMDriverTimeOutMonitor.getInstance().remove(this);
        // Removing the hook here keeps the JVM from running close a second time at exit.
        myCloseHandler.shutdown();
		super.close();
		getOutputStream().close();
		getInputStream().close();
		if ( serverConnectMap != null ) {
			serverConnectMap.close();
		}
		if ( dba != null ) {
			dba.close();
		}
	}

	boolean hasTimedOut() {
		// Delegates to the input stream, which holds the 10000 timeout given in setupStreams.
		return memoryMappedInputStream.hasTimedOut();
	}

	public String getFileName() {
		return mySHMFile.getPath();
	}

	public fSubject getSubject() {
		if (mySubject == null) {
			return new fSubject("anonymous@localhost");
		} else {
			return mySubject;
		}
	}

	public void setSubject(fSubject subject) {
		mySubject = subject;
	}

	@Override
	public void setTimeout(int timeOut) {
		myTimeout = timeOut;
	}
	
	@Override
	public int getTimeout() {
		// Narrowed from long, and setTimeout only stores this value while the streams keep their
		// own timeouts.
		return (int) myTimeout;
	}

	public String getId() {
		return myID;
	}

	@Override
	public String getLocalId() {
	    return myID;
	}

	@Override
	public int getLocalPort() {
	    return 0;
	}

	public boolean supportAsyncReading() {
		return false;
	}

	public boolean supportAsyncWriting() {
		return false;
	}
	
	@Override
	public fConnectionDetails getConnectionDetails() {
		try {
			// Built from the directory that holds the connection files, and null is returned after
			// printing the trace if construction throws.
			return new fConnectionDetails("shm://" + mySHMFile.getParent());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	@Override
	public boolean isSecure() {
		return false;
	}
	
	@Override
	public boolean isRequireClientAuth() {
		return false;
	}
		
    /**
     * Registered as a JVM shutdown hook on construction so the driver is closed at exit if close
     * was never called.
     */
    private class CloseExitHandler extends Thread
    {
        CloseExitHandler()
        {
            Runtime.getRuntime().addShutdownHook(this);
        }
        
        protected void shutdown()
        {
            try
            {
                // removeShutdownHook throws IllegalStateException once shutdown has begun, for
                // example when close runs from this hook's own run method, and that exception is
                // swallowed.
                Runtime.getRuntime().removeShutdownHook(this);
            }
            catch(Throwable e){/*Ignore the Exception*/}
        }

        @Override
        public void run()
        {
            try
            {
                fSHMDriver.this.close();
            }
            catch(Exception e)
            {
                // Errors from the exit-time close are dropped.
                return;
            }
        }
    }
}
