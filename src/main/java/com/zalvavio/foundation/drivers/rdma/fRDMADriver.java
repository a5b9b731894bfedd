/*
 * Wraps an RDMAClient as a driver. Either constructor hands the client's input and output streams
 * to the base driver. open polls until the client reports a connection or the timeout passes, then
 * runs the base open. Id strings are built lazily from the host and a process-wide counter, so
 * instances on the same host still differ. The public constructor dials host and port itself,
 * while the package-private one wraps a client that was already accepted.
 */
package com.zalvavio.foundation.drivers.rdma;

import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.security.auth.fAuthenticationException;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.security.fSubject;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.atomic.AtomicLong;

/**
 *
 * The RDMA client driver
 *
 */
public class fRDMADriver extends fDriver {
    /**
     * Shared by all instances, so allocateNewId hands out 1, 2, 3 and so on across threads without
     * a lock.
     */
    private static final AtomicLong sUniqueId=new AtomicLong();
    private final RDMAClient client;

    private static long allocateNewId() {
        return sUniqueId.incrementAndGet();
    }

    /**
     * Fixed at construction and used both as the numeric half of getId and as the value
     * getLocalPort reports.
     */
    private final long myUID = allocateNewId();

    private final String host;
    private final int port;

    /**
     * Milliseconds that open waits for the connection. The package-private constructor leaves it
     * at 0 unless setTimeout is called, so open then checks isConnected once without waiting.
     */
    private int authTimeout;

    public fRDMADriver(String host, int port, fLoginContext c) throws Exception{
        super(c);
        this.host = host;
        this.port = port;
        setProtocolIdentifier(fConnectionDetails.PROTOCOL_IDENTIFIER.rdma);
        authTimeout=10000;
        this.client = new RDMAClient(host, port);
        setInputStream(client.getInputStream());
        setOutputStream(client.getOutputStream());
    }

    fRDMADriver(RDMAClient client, fLoginContext c){
        super(c);
        setProtocolIdentifier(fConnectionDetails.PROTOCOL_IDENTIFIER.rdma);
        // An accepted client has no known remote address, so getId becomes ":" plus the uid, and
        // getConnectionDetails reports an empty host and port 0.
        this.host = "";
        this.port = 0;
        this.client = client;
        setInputStream(client.getInputStream());
        setOutputStream(client.getOutputStream());
    }

    /**
     * Wait for the RDMA connection to be established
     */
    private void waitForCompletion(long timeout) throws IOException {
        // With a timeout of 10000 and a clock of 1000 the deadline is 11000, and the loop polls
        // every millisecond until isConnected is true or the clock reaches it.
        long absoluteTimeOut=System.currentTimeMillis()+timeout;

        while(!client.isConnected() && absoluteTimeOut>System.currentTimeMillis()) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException ie) {
                // Restores the interrupt flag before converting the interrupt, so callers higher
                // up can still see it.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while waiting for connection");
            }
        }

        // Checked again because the loop also ends on the deadline, and a connection seen on the
        // last poll must still succeed.
        if (!client.isConnected()) {
            throw new IOException("Connection establishment timed out");
        }
    }

    public void open() throws IOException, fAuthenticationException {
        try{
            waitForCompletion(authTimeout);
        } catch (IOException ioe){
            // The client is closed when the wait fails, and base open is then never reached.
            client.close();
            throw ioe;
        }
        super.open();
        if (fConstants.logger.isDebugEnabled()){ fConstants.logger.debug("Protocol: RDMA: " + getId() + " connected."); }
    }

    public void close() throws IOException {
        client.close();
        super.close();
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

    public void setTimeout(int timeout) {
        this.authTimeout = timeout;
    }

    public int getTimeout() {
        return authTimeout;
    }

    public String getId() {
        // Built on first call and cached; with host "h" and uid 3 it is "h:3".
        if (myID == null) {
            myID = host + ":" + myUID;
        }
        return myID;
    }

    public String getLocalId() {
        if (myLocalID == null) {
            myLocalID = host + ":" + getLocalPort();
        }
        return myLocalID;
    }

    public int getLocalPort() {
        // Reports the uid narrowed to int, which getLocalId appends to the host.
        return (int) myUID;
    }

    public boolean supportAsyncReading() {return false;}

    public boolean supportAsyncWriting() {return false;}

    @Override
    public fConnectionDetails getConnectionDetails() {
        return new fConnectionDetails(fConnectionDetails.PROTOCOL_IDENTIFIER.rdma, host, port, "");
    }

	@Override
	public boolean isSecure() {
		return false;
	}
	
	@Override
	public boolean isRequireClientAuth() {
		return false;
	}
}
