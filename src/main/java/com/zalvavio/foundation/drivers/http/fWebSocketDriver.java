package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.drivers.fAsyncReadListener;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.javascript.fStreamWrapper;
import com.zalvavio.foundation.security.auth.fAuthenticationException;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.utils.Base64;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

/**
 * Implementation of the server-side of the WebSocketDriver
 * 
 */
public class fWebSocketDriver extends fBaseHTTPDriver implements fAsyncReadListener, fWebSocketProtocol
{
    private final static int sWebSocketVersion = 13;
    private final static byte[] sWebSocketHandshakeHeader = "HTTP/1.1 101 Switching Protocols\r\nUpgrade: WebSocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: ".getBytes();
    private final static byte[] sLFCR = "\r\n".getBytes();
    private final static byte[] sBadOrigin = ("HTTP/1.1 403 Forbidden\r\nDate: " + new Date() + "\r\nCache-Control: no-cache\r\nNrvResp: Invalid\r\nContent-Length: 0" + "\r\n\r\n").getBytes();
    private final static byte[] sUpgradeRequired = ("HTTP/1.1 426 Upgrade Required\r\nDate: " + new Date() + "\r\nCache-Control: no-cache\r\nNrvResp: Invalid\r\nContent-Length: 0" + "\r\n").getBytes();
    private final static byte[] sWebSocketMagicKey = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11".getBytes();
    
    private fWebSocketDriver(fServerHTTPBaseDriver server, fHTTPHeader request, fDriver base) throws Exception
    {
        super(server, request, base);
        
        // Release old driver
        server.release(new fHTTPHeader());
        
        // Setup the input/output streams
        setOutputStream(createOutputStream(myBase.getOutputStream()));
        setInputStream(createInputStream(myBase.getInputStream()));
        
        // Set the identifier
        setProtocolIdentifier(base.isSecure() ? fConnectionDetails.PROTOCOL_IDENTIFIER.wss : fConnectionDetails.PROTOCOL_IDENTIFIER.ws);
        
        // Check the origin if specified
        int i = request.getOriginStartIndex();
        if (i > -1)
        {
            String origin = fStringByteConverter.convert(request.getBuffer(), i, request.getOriginEndIndex() - i);
            if (!super.hasMatchingOrigin(origin, null))
            {
                sendNotOKHeaders();
                close();
                throw new fAuthenticationException("Reject origin for websocket request");
            }
        }
        
        // Send the initial session OK
        sendInitOKHeaders(request);

        setOutputStream(new fStreamWrapper(getOutputStream()));
        
        // Register ourselves for this channel for any updates
        myBase.registerListener(this);
    }

    private static String calcAcceptResponse(byte[] seckeyBuffer, int start, int end) throws NoSuchAlgorithmException
    {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(seckeyBuffer, start, end - start);
        sha1.update(sWebSocketMagicKey);
        byte[] bytes = sha1.digest();
        return com.zalvavio.foundation.utils.Base64.encode(bytes);
    }

    /**
     * Create a new instance of the WebSocket driver
     * 
     * @param server the server handling the request
     * @param request the initial request headers
     * @param base the underlying driver
     * @return a new instance or null if the requested protocol version is not supported
     * @throws Exception
     */
    public static fWebSocketDriver createInstance(fServerHTTPBaseDriver server, fHTTPHeader request, fDriver base) throws Exception
    {
        fWebSocketDriver wsDriver=null;
        if(request.getWSVersion()==sWebSocketVersion)
        {
            wsDriver =  new fWebSocketDriver(server, request, base);
        }
        else 
        {
            //Trying to connect with non supported version of websocket. Send header with supported version
            versionAdvertisement(base);
        }
        return wsDriver;
    }
    
    @Override
    public void sendInitOKHeaders(fHTTPHeader request)
    {
        // Send the WebSocket Handshake reply
        try
        {
            myBase.getOutputStream().write(sWebSocketHandshakeHeader);
            myBase.getOutputStream().write(calcAcceptResponse(request.getBuffer(), request.getWSSecKeyStart(), request.getWsSecKeyEnd()).getBytes());
            myBase.getOutputStream().write(sLFCR);
            myBase.getOutputStream().write(sLFCR);
            
            myBase.getOutputStream().flush();
            
            fConstants.logger.info("WebSocket: Initial WebSocket request received from " + myBase.getId() + ", upgrade accepted (Protocol Version " + getWebSocketVersion() + "), waiting final application handshake");
        }
        catch (Exception e)
        {
            fConstants.logger.error(e);
            close();
            throw new RuntimeException("WebSocket handshake reply could not be sent", e);
        }
    }
    
    /**
     * Close the connection
     */
    public void close()
    {
        try
        {
            super.close();
            
            if (myBase == null)
                return;
            
            try
            {
                myBase.close();
            }
            catch(IOException e)
            {
                
            }
            setClosed(true);
            
            getOutputStream().close();
            getInputStream().close();
            
            if (myListener != null) myListener.close();
        }
        catch(IOException e)
        {
            
        }
    }
    
    /**
     * No way to time out this driver, so return false
     */
    public boolean sendTimeOutEvent()
    {
        return false;
    }
    
    /**
     * This implementation is just a wrapper around the underlying driver
     */
    public boolean isNative()
    {
        return false;
    }
    
    /**
     * This is driver specific, so we do nothing
     */
    public void allocate()
    {
        
    }
    
    /**
     * This is driver specific, so we do nothing
     */
    public void deallocate()
    {
        
    }
    
    /**
     * Allocation is driver specific, so always return false
     */
    public boolean isAllocated()
    {
        return false;
    }
    
    /**
     * We do not support multiple requests
     */
    public boolean supportMultipleRequests()
    {
        return false;
    }
    
    /**
     * Just a wrapper around the native driver, so return the HTTP version
     */
    public String getVersion()
    {
        return "1.1";
    }
    
    /**
     * Set the Timeout on the base driver
     */
    public void setTimeout(int timeout)
    {
        myBase.setTimeout(timeout);
    }
    
    /**
     * Get the Timeout on the base driver
     */
    public int getTimeout()
    {
        return myBase.getTimeout();
    }
    
    /**
     * Get the subject associated with the underlying driver
     */
    public fSubject getSubject()
    {
        return myBase.getSubject();
    }
    
    /**
     * Set the subject on the underlying driver
     */
    public void setSubject(fSubject subject)
    {
        myBase.setSubject(subject); 
    }
    
    /**
     * Get the ID of the underlying driver
     */
    public String getId()
    {
        return myBase.getId();
    }
    
    /**
     * Get the LocalID of the underlying driver
     */
    public String getLocalId()
    {
        return myBase.getLocalId();
    }
    
    /**
     * Get the LocalPort of the underlying driver
     */
    public int getLocalPort()
    {
        return myBase.getLocalPort();
    }
    
    /** 
     * Get the ConnectionDetails of the underlying driver
     */
    public fConnectionDetails getConnectionDetails()
    {
        return myBase.getConnectionDetails();
    }
    
    /**
     * Is this connection using a secure connection
     */
    public boolean isSecure()
    {
        return myBase.isSecure();
    }
    
    @Override
    public void sendOKHeaders(fHTTPHeader request, boolean closeConnection)
    {
        
    }
    
    @Override
    public fDriver getLowerDriver()
    {
        return myBase;
    }
    
    @Override
    public void sendNotOKHeaders()
    {
        try
        {
            myBase.getOutputStream().write(sBadOrigin);
            myBase.getOutputStream().flush();
        }
        catch(Exception e)
        {
            fConstants.logger.error(e);
        }
    }

    @Override
    public InputStream createInputStream(InputStream is)
    {
        if (getInputStream() == null)
        {
            setInputStream(new fWebSocketInputStream(super.createInputStream(is), this));
        }
        
        return getInputStream();
    }
    
    public OutputStream createOutputStream(OutputStream os)
    {
        if (getOutputStream() == null)
        {
            setOutputStream(new fWebSocketOutputStream(super.createOutputStream(os)));
        }
        
        return getOutputStream();
    }

    public void dataReady() throws IOException
    {
        try
        {
            fWebSocketInputStream in = (fWebSocketInputStream)getInputStream();
            in.readFromUnderlyingStream();
        }
        catch(IOException e)
        {
            close();
            throw e;
        }
        
        if (myListener != null)
        {
            myListener.dataReady();
        }
    }
    
    public fAsyncReadListener getListener()
    {
        return myListener;
    }

    public void registerListener(fAsyncReadListener listener) throws Exception
    {
        super.registerListener(listener);
        
        if (getInputStream().available() > 0)
        {
            listener.dataReady();
        }
    }
    
    public void resumeReading()
    {
        myBase.resumeReading();
    }
    
    public boolean supportAsyncWriting()
    {
        return true;
    }
    
    public boolean supportAsyncReading()
    {
        return true;
    }
    
    public void closeReceived()
    {
        
    }
    
    public void pingReceived()
    {
        
    }
    
    public void pongReceived()
    {
        
    }
    
    private int getWebSocketVersion()
    {
        return sWebSocketVersion;
    }
    
    private static void versionAdvertisement(fDriver base)
    {
        try
        {
            base.getOutputStream().write(sUpgradeRequired);
            base.getOutputStream().write("Sec-WebSocket-Version: 13".getBytes());
            base.getOutputStream().write(sLFCR);
            base.getOutputStream().write(sLFCR);
            base.getOutputStream().flush();
        }
        catch(Exception e)
        {
            fConstants.logger.error(e);
        }
    }
}
