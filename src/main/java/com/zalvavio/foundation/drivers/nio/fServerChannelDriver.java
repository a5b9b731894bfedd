package com.zalvavio.foundation.drivers.nio;

import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.drivers.configuration.fBaseDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fSocketConfig;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fNIOManager;
import com.zalvavio.foundation.drivers.fServerDriver;
import com.zalvavio.foundation.drivers.fSubjectHelper;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.drivers.jdk.fBufferManagement;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.drivers.nio.handlers.ChannelFactory;
import com.zalvavio.foundation.drivers.nio.handlers.PlainChannelFactory;
import com.zalvavio.foundation.drivers.nio.io.SelectorThread;
import com.zalvavio.foundation.security.login.server.AbstractServerLoginContext;
import com.zalvavio.foundation.security.login.server.ServerLoginContextFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * This class is a NIO implementation of an Server channel driver
 * 
 */
public class fServerChannelDriver extends fServerDriver
{
    private ServerSocketChannel myServerSocket;
    protected int myTimeout;
    protected final AbstractServerLoginContext myContext;
    
    /**
     * NIO selector threads that accepted channels are assigned to in turn
     */
    protected SelectorThread[] myMonitor;
    fBufferManagement[] myBufferManager;
    int mySelectorIdx = 0;
    int myBufferIdx = 0;
    protected ChannelFactory myFactory;
    private final int myRecvBufferSize;
    private final int mySendBufferSize;
    /**
     * Create a fServerChannelDriver instance.
     *
     *@param    aConfig                 The driver configuration used by the driver.
     *@param    aHandler                The connection handler that handles and assigns client connections.
     *@exception    IOException         Thrown if there is a problem binding to the port.
     */
    public fServerChannelDriver(fBaseDriverConfig aConfig, fAcceptHandler aHandler, final fConnectionDetails.PROTOCOL_IDENTIFIER aIdentifier) throws IOException
    {
        super(aHandler, aConfig, aIdentifier, false);
        myContext = ServerLoginContextFactory.getContext(getProtocolIdentifier(), ((aConfig instanceof fSocketConfig) ? ((fSocketConfig)aConfig).isEnablePolicyServer() : false));
        myContext.setConnectionValidator(fSubjectHelper.loadValidator(aConfig));
        
        myRecvBufferSize = aConfig.getReadBufferSize();
        mySendBufferSize = aConfig.getWriteBufferSize();

        setupSelectors(aConfig);
        createServerSocket(aConfig);
        myTimeout = aConfig.getAuthTimeOut();
        start();
    }

    private void createServerSocket(fBaseDriverConfig aConfig) throws IOException 
    {
        try
        {
        myServerSocket = ServerSocketChannel.open();
        myServerSocket.socket().setReceiveBufferSize(myRecvBufferSize);
        }
        catch(IOException aE)
        {
            fFile.checkException(aE);
        }

        //Depending upon what adapter they're trying to use we'll bind in different ways
        InetSocketAddress tmpAddress = null;
        if (aConfig.getAdapter().equalsIgnoreCase("0.0.0.0"))
        {
            tmpAddress = new InetSocketAddress(aConfig.getPort());
        }
        else
        {
            tmpAddress = new InetSocketAddress(aConfig.getAdapter(), aConfig.getPort());
        }
        try
        {
            myServerSocket.socket().bind(tmpAddress, aConfig.getBacklog());
        }
        catch (IOException aE)
        {
            try
            {
                myServerSocket.close();
            }
            catch (IOException ignore)
            {
            }
            for (SelectorThread aMyMonitor : myMonitor)
            {
                aMyMonitor.signalClose();
            }
            throw aE;
        }
    }

    protected void setupSelectors(fBaseDriverConfig aConfig) throws IOException
    {
        //Setup the nio selector threads
        myMonitor = new SelectorThread[aConfig.getSelectorPoolSize()];
        for (int i = 0; i < myMonitor.length; i++)
        {
            myMonitor[i] = new SelectorThread(aConfig.getName() + " NIO Selector thread:" + i);
        }
        myFactory = new PlainChannelFactory();
        myBufferManager = fNIOManager.getBufferManager();
    }

    /**
     * Close and unbinds from the server socket.
     *
     * @exception IOException
     */
    public void close() throws IOException
    {
        super.close();
        for (SelectorThread aMyMonitor : myMonitor)
        {
            aMyMonitor.signalClose();
        }
        myServerSocket.close();
    }

    /**
     *  Waits for the next connection and then return a new fChannelDriver.
     *  The fChannelDriver returned is currently in an unauthenticated state,
     *  it needs to be authenticated by the socket owner at a later point.
     *
     *@return                   The next new channel driver, or null if an error has occured.
     *@exception  IOException   If there is a IO error acquiring a new connection.
     */
    public fDriver performAccept() throws IOException
    {
        SocketChannel newSocket = myServerSocket.accept();
        String tmpString = "";
        try
        {
            if (newSocket.isOpen())
            {
                tmpString = newSocket.socket().getInetAddress().getHostAddress();
            }
        }
        catch (Throwable th)
        {
        }
        try
        {
            fJDKHelper.setupSocket(newSocket.socket(), myRecvBufferSize,mySendBufferSize);
            newSocket.socket().setSoTimeout(myTimeout);
            return createDriver(newSocket);
        }
        catch (Exception e)
        {
            try
            {
                newSocket.close();
            }
            catch (Throwable t)
            {
            }
            if (isActive) {
                final IOException ex = new IOException(e.toString() + "< " + tmpString + " >");
                ex.setStackTrace(e.getStackTrace());
                throw ex;
            }
            return null;
        }
    }

    /**
     *  Get the name of the listener being used as part of the <nsp://> URLs
     *
     *@return                   The address of the local host.
     *@exception  IOException   If the local host address cannot be resolved.
     */
    public String getName() throws IOException
    {
        return InetAddress.getLocalHost().getHostAddress();
    }
    
    /**
     * Used by performAccept to create a fChannelDriver instance
     * derived classes should over ride this to return
     * a fDriver instance
     * 
     * @param aChannel
     * @return a fDriver instance
     * @throws Exception on error
     */
    protected fDriver createDriver(SocketChannel aChannel) throws Exception
    {
        fChannelDriver driver = new fChannelDriver(aChannel, myContext, myMonitor[mySelectorIdx], myBufferManager[myBufferIdx], myFactory);
        setupNewDriver(driver);
        return driver;
    }

    void setupNewDriver(fDriver aDriver)
    {
        mySelectorIdx++;

        if (mySelectorIdx == myMonitor.length)
        {
            mySelectorIdx = 0;
        }

        myBufferIdx++;
        if (myBufferIdx == myBufferManager.length)
        {
            myBufferIdx = 0;
        }

        aDriver.setTimeout(myTimeout);
    }

    
}
