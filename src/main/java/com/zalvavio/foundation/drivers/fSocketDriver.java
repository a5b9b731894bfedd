/*
 * Adapts a java.net.Socket to fDriver, either wrapping a socket accepted by a server or connecting
 * out to a host and port. socketSetup wraps the socket streams in SocketInput and SocketOutput,
 * which record activity times through setLastRead, and buffers them before passing them to the
 * base class stream factories. Ids in host:port form are built on first use and cached, and close
 * disables linger before closing the socket.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.utils.fReverseDNSUtility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.Socket;

public class fSocketDriver extends fDriver
{
    Socket mySocket;

    fSocketDriver(fLoginContext aContext)
    {
        super(aContext);
    }

    public fSocketDriver(Socket aSocket, fLoginContext aContext) throws IOException
    {
        super(aContext);
        mySocket=aSocket;
        // The accepting constructor runs socketSetup without closing on failure; its caller, the
        // server socket driver, closes the socket itself when this throws.
        setProtocolIdentifier(fConnectionDetails.PROTOCOL_IDENTIFIER.nsp);
        socketSetup();
    }

    public fSocketDriver(String aHost, int aPort, fLoginContext aContext) throws IOException
    {
        super(aContext);
        setProtocolIdentifier(fConnectionDetails.PROTOCOL_IDENTIFIER.nsp);
        init(aHost, aPort);
    }

	void init(String aHost, int aPort) throws IOException
	{
		createSocket(aHost, aPort);
		try
		{
			// Failure to tune the socket is only logged, and the connection still proceeds.
			fJDKHelper.setupSocket(mySocket);
		}
		catch (Exception e)
		{
			fConstants.logger.info("Unable to set socket options for optimal performance : " + e.getMessage());
		}
		// The outgoing socket was opened by this driver, so a failed setup closes it here.
		socketSetupOrClose();
	}

	/** Runs socketSetup on a socket this driver opened, closing the socket when setup fails */
	void socketSetupOrClose() throws IOException
	{
		try
		{
			socketSetup();
		}
		catch (IOException e)
		{
			try
			{
				mySocket.close();
			}
			catch (IOException e2)
			{
				e.addSuppressed(e2);
			}
			throw e;
		}
	}
    
    @Override
    public boolean isSecure()
    {
        return false;
    }
    
    @Override
    public boolean isRequireClientAuth()
    {
        return false;
    }

    protected void createSocket(String aHost, int aPort) throws IOException
    {
        mySocket=fJDKHelper.createSocket(aHost, aPort);
    }

    void socketSetup() throws IOException
    {
        // Each stream is wrapped in a socket stream, then a buffer, then passed to the base class
        // factory, so buffered reads mark activity only when they refill from the socket.
        setInputStream(createInputStream(new BufferedInputStream(new SocketInput(mySocket.getInputStream()))));
        setOutputStream(createOutputStream(new BufferedOutputStream(new SocketOutput(mySocket.getOutputStream()))));
    }

    public boolean supportAsyncReading()
    {
        return false;
    }

    public boolean supportAsyncWriting()
    {
        return false;
    }

    public String getId()
    {
        // Built once and cached; an IPv6 host is put in brackets so that the colon before the port
        // stays unambiguous.
        if (myID==null)
        {
            if(mySocket.getInetAddress() instanceof Inet6Address)
            {  
                myID = "[" + mySocket.getInetAddress().getHostAddress()+ "]:" + mySocket.getPort();
            } 
            else 
            {
                myID=mySocket.getInetAddress().getHostAddress()+":"+mySocket.getPort();
            }
        }
        return myID;
    }

    public String getLocalId()
    {
        // Cached like getId, with the same bracket form chosen by the type of the remote address.
        if (myLocalID==null)
        {
            if(mySocket.getInetAddress() instanceof Inet6Address)
            {
                myLocalID = "[" + mySocket.getLocalAddress().getHostAddress()+ "]:" +mySocket.getLocalPort();
            }
            else
            {
                myLocalID=mySocket.getLocalAddress().getHostAddress()+":"+mySocket.getLocalPort();
            }
        }
        return myLocalID;
    }

    public int getLocalPort()
    {
    	return mySocket.getLocalPort();
    }

	public int getTimeout()
	{
		try
		{
			// Returns 0 if the socket cannot report its timeout.
			return mySocket.getSoTimeout();
		}
		catch (Exception e)
		{
		}
		return 0;
	}

	public void setTimeout(int timeout)
	{
		try
		{
			mySocket.setSoTimeout(timeout);
		}
		catch (Exception e)
		{
			fConstants.logger.error("Unable to set time out on socket : Exception > " + e.getMessage());
		}
	}
    
    public fConnectionDetails getConnectionDetails()
    {
        int port=0;
        // Defaults of protocol nsp and port 0 are kept when the lookups inside the try throw.
        fConnectionDetails.PROTOCOL_IDENTIFIER protocol=fConnectionDetails.PROTOCOL_IDENTIFIER.nsp;

        String address=fReverseDNSUtility.resolveAddress(mySocket.getInetAddress());
        
        try
        {
            protocol=getProtocolIdentifier();
            port=mySocket.getLocalPort();
        }
        catch(Exception e)
        {
        }
        return new fConnectionDetails(protocol, address, port,"");
    }

    public void close() throws IOException
    {
        // The base driver closes first; turning off linger makes the socket close return without
        // waiting for unsent data.
        super.close();
		try
		{
			mySocket.setSoLinger(false,10);
		}
		catch (Exception e)
		{
		}
		mySocket.close();
        if (fConstants.logger.isDebugEnabled()) fConstants.logger.debug("Protocol: NSP: "+getId()+" disconnected.");
    }

    /**
     * Read calls mark activity before delegating; skip, close, reset, mark and markSupported are
     * rejected, with the last two throwing an Error.
     */
    public class SocketInput extends InputStream
    {
        private InputStream mySource;

        SocketInput(InputStream aSource)
        {
            mySource=aSource;
        }

        public int available() throws IOException
        {
           return mySource.available();
        }

        public int read(byte[] aBuffer) throws IOException
        {
            setLastRead();
            return mySource.read(aBuffer);
        }

        public int read(byte[] aBuffer, int aOffset, int aLength) throws IOException
        {
            setLastRead();
            return mySource.read(aBuffer, aOffset, aLength);
        }

        public int read() throws IOException
        {
            setLastRead();
            return mySource.read();
        }

        public long skip(long aNumber) throws IOException
        {
            throw new IOException("Not Supported");
        }

        public void close() throws IOException
        {
            throw new IOException("Not Supported");
        }

        public synchronized void mark(int aLimit)
        {
            throw new Error("Not Supported");
        }

        public synchronized void reset() throws IOException
        {
            throw new IOException("Not Supported");
        }

        public boolean markSupported()
        {
            throw new Error("Not Supported");
        }
    }

    public class SocketOutput extends OutputStream
    {
        private OutputStream mySource;

        SocketOutput(OutputStream aSource)
        {
            mySource=aSource;
        }

        /**
         * Flush marks activity through setLastRead; the write methods only delegate.
         */
        public void flush() throws IOException
        {
            setLastRead();
            mySource.flush();
        }

        public void write(byte[] aArray) throws IOException
        {
            mySource.write(aArray);
        }

        public void write(byte[] aByte, int aOffset, int aLength) throws IOException
        {
            mySource.write(aByte, aOffset, aLength);
        }

        public void write(int aByte) throws IOException
        {
            mySource.write(aByte);
        }
    }

	public InetAddress getLocalAddress()
	{
		return mySocket.getLocalAddress();
	}
}
