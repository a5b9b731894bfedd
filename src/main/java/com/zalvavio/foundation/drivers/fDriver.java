package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.concurrent.CacheLinePaddedLong;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.io.fStreamFactory;
import com.zalvavio.foundation.security.auth.fAuthenticationException;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.security.fLoginResponse;
import com.zalvavio.foundation.security.fSubject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base class for nirvana drivers
 * 
 */

public abstract class fDriver {

	/**
	 * Write a log message if connection debugging is enabled
	 * 
	 * @param aStr the string to log
	 */
	public static void log(String aStr) {
		if (fConnectionDetails.sEnableConnectionDebug) {
			fConstants.logger.info("Comms> " + aStr);
		}
	}

	// the authentication handler used for this driver
	protected final fLoginContext myAuthHandler;

	public fVendorDriver myServer;

	fConnectionDetails myConnDet;

	// the id of this driver
	protected String myID;

	// the local ID of this driver
	protected String myLocalID;

	// stores the login response from the server
	fLoginResponse myLoginResponse;

	protected String myFile;

	protected fSubject mySubject;

	private fDriver myChainedDriver;

	private InputStream myInputStream;

	private OutputStream myOutputStream;

	protected fAsyncReadListener myListener;

	private final AtomicBoolean isClosed = new AtomicBoolean(false);

	private fConnectionDetails.PROTOCOL_IDENTIFIER myProtocolIdentifier;

	private CacheLinePaddedLong myLastRead;
	private CacheLinePaddedLong myLastWrite;
	
	/**
	 * Returns the input stream used by this driver
	 * 
	 * @return the input stream used by this driver
	 */

	public InputStream getInputStream() {
		return this.myInputStream;
	}

	/**
	 * Returns the output stream used by this driver
	 * 
	 * @return the output stream used by this driver
	 */
	public OutputStream getOutputStream() {
		return this.myOutputStream;
	}

	/**
	 * Sets the InputStream used by this driver
	 * 
	 * @param anIn the input stream for incoming data
	 */
	public void setInputStream(InputStream anIn) {
		this.myInputStream = anIn;
	}

	/**
	 * Sets the OutputStream used by this driver
	 * 
	 * @param anOut the output stream for outgoing data
	 */

	public void setOutputStream(OutputStream anOut) {
		this.myOutputStream = anOut;
	}

	/**
	 * Creates a driver
	 * 
	 * @param anAuthHandler the authorization handler to use
	 */
	public fDriver(fLoginContext anAuthHandler) {
		this.myAuthHandler = anAuthHandler;
		setClosed(false);
		myLastRead = new CacheLinePaddedLong(fTimer.getTicks());
		myLastWrite = new CacheLinePaddedLong(fTimer.getTicks());
	}

	/**
	 * Configure the timeout for the inputstream
	 * 
	 * @param aTimeout the timeout (in milliseconds)
	 */
	public abstract void setTimeout(int aTimeout);

	/**
	 * Returns the configured timeout (in ms)
	 * 
	 * @return the configured timeout
	 */
	public abstract int getTimeout();

	/**
	 * Returns the ID of this driver
	 * 
	 * @return the ID of this driver
	 */
	public abstract String getId();

	/**
	 * Returns the local ID of this driver
	 * 
	 * @return the local ID of this driver
	 */
	public abstract String getLocalId();

	/**
	 * Returns the local port that this driver is using.
	 * 
	 * @return the local port that this driver is using.
	 */
	public abstract int getLocalPort();

	/**
	 * Whether this driver supports asynchronous reading or not
	 * 
	 * @return true if this driver supports asynchronous reading
	 */
	public abstract boolean supportAsyncReading();

	/**
	 * Does this driver support async writing
	 * 
	 * @return true if this driver supports async writing
	 */
	public abstract boolean supportAsyncWriting();

	/**
	 * Returns the connection details for this driver
	 * 
	 * @return the connection details for this driver
	 */
	public abstract fConnectionDetails getConnectionDetails();

	/**
	 * Is this a secure driver or not ?
	 * 
	 * @return true if this driver is secure
	 */
	public abstract boolean isSecure();

	/**
	 * Indicates whether this driver supports client authentication.
	 * 
	 * @return true if it does
	 */
	public abstract boolean isRequireClientAuth();

	/**
	 * Resume reading from the channel (for driver supporting async read only)
	 */
	public void resumeReading() {
	}

	/**
	 * What filename did this driver open ?
	 * 
	 * @return the filename
	 */

	public String getFile() {
		return "";
	}

	private void setupStreamsForAuth() {
		fEventInputStream in = fStreamFactory.createInputStream(getInputStream(), null, true);
		in.setMaxBufferSize(10000);
		this.setInputStream(in);
		this.setOutputStream(new fEventOutputStream(getOutputStream(), null,
				true));
	}
	/**
	 * Open this driver
	 * 
	 * @throws IOException
	 */
	public void open() throws IOException, fAuthenticationException {
		setupStreamsForAuth();
		authenticate(myAuthHandler);
	}

	/**
	 * Handles the authentication for the driver.
	 * 
	 * @param authenticationContext
	 * @throws IOException
	 * @throws fAuthenticationException
	 */
	private void authenticate(fLoginContext authenticationContext) throws IOException, fAuthenticationException {
		myLoginResponse = authenticationContext.login(this, (fEventInputStream) getInputStream(), (fEventOutputStream) getOutputStream());
		this.setTimeout(300000);
		if (fConnectionDetails.sEnableConnectionDebug)
			log("Opening connection for " + myID);

		if (myLoginResponse.isIntercepted())
			return;

		if (myServer == null && !myLoginResponse.authenticated()) {
			StringBuilder sb = new StringBuilder();
			sb.append("An error occurred while authenticating driver ").append(getId());
			if (getSubject() != null) {
				sb.append(", with subject ").append(getSubject());
			}
			throw new fAuthenticationException(sb.toString());
		}

		if (fConstants.logger.isTraceEnabled() && myLoginResponse.authenticated()) {
			fConstants.logger.trace("Protocol: "+getProtocolIdentifier()+": " + getId()+ " connected, with subject "+getSubject());
		}

	}

	/**
	 * Returns the fLoginResponse
	 * 
	 * @return the fLoginResponse
	 */
	public fLoginResponse getLoginResponse() {
		return this.myLoginResponse;
	}

	/**
	 * Close this driver.
	 * 
	 * @throws IOException
	 */
	public void close() throws IOException {
		if (fConnectionDetails.sEnableConnectionDebug)
			log("Closing connection for " + myID);

		setClosed(true);
		if (myChainedDriver != null) {
			myChainedDriver.close();
		}
		remove();
	}

	/**
	 * Set the chained driver.
	 * 
	 * @param aDriver the driver to set.
	 */
	public void setChain(fDriver aDriver) {
		this.myChainedDriver = aDriver;
	}

	/**
	 * Issues a hard kill of all I/O associated with this driver
	 */
	public void abortAllIO() {
		if (fConnectionDetails.sEnableConnectionDebug)
			log("Abort All I/O for connection " + myID);
	}

	/**
	 * Is this an in JVM driver ?
	 * 
	 * @return true if this driver is an in JVM driver
	 */
	public boolean isIPC() {
		return false;
	}

	/**
	 * Is this a native driver or not ?
	 * 
	 * @return true if this driver is a native driver
	 */
	public boolean isNative() {
		return true;
	}

	/**
	 * Called by a client to register itself with the driver that is providing
	 * it with asynchronous functionality.
	 * 
	 * @param aListener the async listener
	 * @throws Exception if the driver does not support async reading
	 */
	public void registerListener(fAsyncReadListener aListener) throws Exception {

		// Only if driver supports async read then we can register this
		// client thread with the driver
		if (supportAsyncReading())
			this.myListener = aListener;
		else
			throw new Exception("Driver does not support async reading");
	}

	/**
	 * Called by a client to register itself with the driver that is providing
	 * it with asynchronous functionality. private driver means driver will not
	 * register itself against in/out/blocking thread versus public which is
	 * default behaviour
	 * 
	 * @param aListener the async listener
	 * @throws Exception if the driver does not support async reading
	 */
	public void registerListener(fAsyncReadListener aListener, boolean aPrivateDriver) throws Exception {

		registerListener(aListener);
	}

	/**
	 * What is the active listener associated for this driver ?
	 * 
	 * @return the active async listener
	 */
	public fAsyncReadListener getListener() {
		return this.myListener;
	}

	/**
	 * Returns the vending driver that this driver was created from
	 * 
	 * @return the vending driver that this driver was created from
	 */
	public fVendorDriver getVendingDriver() {
		return this.myServer;
	}

	/**
	 * @return The system tick count for the last read operation
	 */
    public long getLastRead() {
        return myLastRead.get();
    }

    /**
     * @return The system tick count for the last write operation
     */
	public long getLastWrite() {
	    return myLastWrite.get();
	}
	
	/**
	 * Sets the last write to the current system tick count
	 */
	public void setLastWrite() {
	    myLastWrite.set(fTimer.getTicks());
	}
	
	/**
	 * to be used to setlast Write when last read is set
	 * call setLastWrite directly if setting it for last write only
	 */
	public void setLastRead() {
	    myLastRead.set(fTimer.getTicks());
	    myLastWrite.set(fTimer.getTicks());
	}
	
	protected synchronized InputStream createInputStream(InputStream inputStream) {
		if(getInputStream() == null) {
			if( fConnectionDetails.sAllowBandwidthMonitoring && !(inputStream instanceof MonitoredInputStream) )  {
				setInputStream( new MonitoredInputStream( inputStream, this ) );
			} else {
				setInputStream( inputStream );
			}
		}
		return getInputStream();
	}
	
	protected synchronized OutputStream createOutputStream(OutputStream outputStream) {
		if(getOutputStream() == null) {
			if( fConnectionDetails.sAllowBandwidthMonitoring && !(outputStream instanceof MonitoredOutputStream))  {
				setOutputStream( new MonitoredOutputStream( outputStream, this ) );
			} else {
				setOutputStream( outputStream );
			}
		}
		return getOutputStream();
	}

	public boolean sendTimeOutEvent(){
		return true;
	}

	public boolean isClosed() {
		return this.isClosed.get();
	}

	protected void remove() {
		if(myServer != null) {
			myServer.remove(this);
		}
	}

	public fSubject getSubject() {
		return mySubject;
	}

	public void setSubject(fSubject mySubject) {
		this.mySubject = mySubject;
	}
	
	public fConnectionDetails.PROTOCOL_IDENTIFIER getProtocolIdentifier() {
		return myProtocolIdentifier;
	}

	public void setProtocolIdentifier(fConnectionDetails.PROTOCOL_IDENTIFIER myProtocolIdentifier) {
		this.myProtocolIdentifier = myProtocolIdentifier;
	}

	void setID(String id){
		myID = id;
		if(myLocalID == null)
			myLocalID = id;
	}
	
	protected void setFile(String aFile){
		myFile = aFile;
	}
	
	public void updateReceived(int delta){
		try {
			if(fConnectionDetails.sAllowBandwidthMonitoring && myServer != null) {
				myServer.getUsage().updateRead(delta);
			}
		} catch (Exception e) {
			fConstants.logger.warn(e);
		}
	}
	
	public void updateSent(int delta){
		try {
			if(fConnectionDetails.sAllowBandwidthMonitoring && myServer != null) {
				myServer.getUsage().updateWrite(delta);
			} 
		} catch (Exception e) {
			fConstants.logger.warn(e);
		}
	}

	protected boolean setClosed(boolean b) {
		return this.isClosed.getAndSet(b);
	}
	
	/**
	 * Returns extra connect header for the HTTP protocol.
	 * Default is null.
     *
	 * @return a Map object as headers for the HTTP protocol
	 */
	public Map<String, String> getExtraConnectHeaders(){
		return null;
	}
}
