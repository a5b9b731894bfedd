/*
 * Secure variant of the channel driver that fixes its protocol identifier to nsps and requires
 * client authentication by default. The creating server may switch that requirement off through
 * the package-private setter before the driver is used. getSubject reads the peer identity from
 * the SSL session of the wrapped channel only when client authentication is required, and caches
 * it.
 */
package com.zalvavio.foundation.drivers.nio;

import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fSSLDriver;
import com.zalvavio.foundation.drivers.fSubjectHelper;
import com.zalvavio.foundation.drivers.jdk.fBufferManagement;
import com.zalvavio.foundation.drivers.nio.handlers.ChannelFactory;
import com.zalvavio.foundation.drivers.nio.io.SelectorThread;
import com.zalvavio.foundation.drivers.nio.ssl.SSLChannel;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.security.fSubject;

import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLSession;

/**
 * This class is a NIO implementation of an secure channel driver
 * 
 */
public class fSSLChannelDriver extends fChannelDriver implements fSSLDriver
{

    /**
     * Set to true in the constructor; read by getSubject to decide whether a peer subject is
     * extracted.
     */
    private boolean requireClientAuth;

    fSSLChannelDriver(SocketChannel aChannel, fLoginContext aContext, SelectorThread aSelectorThread, fBufferManagement aManagement,
                      ChannelFactory aFactory) throws Exception
    {
        super(aChannel, aContext, aSelectorThread, aManagement, aFactory);
        setProtocolIdentifier(fConnectionDetails.PROTOCOL_IDENTIFIER.nsps);
        requireClientAuth=true;
    }
    
    void setRequireClientAuth(boolean aAuth)
    {
        requireClientAuth = aAuth;
    }

    public boolean isRequireClientAuth()
    {
        return requireClientAuth;
    }

    public fSubject getSubject()
    {
        // A subject that is already held is returned as is, and extraction runs at most once while
        // it stays non-null.
        if (mySubject == null)
        {
            if(isRequireClientAuth())
            {
                // Casts the inner packet channel to SSLChannel, so the channel factory must have
                // produced SSL channels.
                mySubject = fSubjectHelper.extractSubject(myChannel.socket(),((SSLChannel)(myPacketChannel.getChannel())).getSession(), myAuthHandler);                
            }
        }
        return mySubject;
    }
    
    @Override
    public SSLSession getSSLSession()
    {
        return ((SSLChannel) getChannel()).getSession();
    }

    @Override
    public boolean isSecure()
    {
        return true;
    }    
    
}
