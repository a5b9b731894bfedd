/*
 * Listens on a TCP server socket and turns each accepted socket into an fSocketDriver for the
 * accept loop in fServerDriver. The constructor builds the protocol's login context, binds the
 * socket to the configured adapter, port and backlog, and only then starts the accept thread. Each
 * accepted socket gets its buffer sizes set, and the authentication timeout as its read timeout,
 * before it is wrapped.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.drivers.configuration.fBaseDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fSocketConfig;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.security.login.server.AbstractServerLoginContext;
import com.zalvavio.foundation.security.login.server.ServerLoginContextFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class fServerSocketDriver extends fServerDriver
{
	private final ServerSocket myServerSocket;
	private final int myTimeout;
	final AbstractServerLoginContext myContext;
	private final int myRecvBufferSize, mySendBufferSize;

	public fServerSocketDriver(fBaseDriverConfig aConfig, fAcceptHandler aAcceptHandler, fConnectionDetails.PROTOCOL_IDENTIFIER aProtocolIdentifier) throws IOException
	{
        super(aAcceptHandler, aConfig, aProtocolIdentifier, false);
        
        // The policy server flag is read only from socket configs; other config types pass false.
        myContext = ServerLoginContextFactory.getContext(getProtocolIdentifier(), aConfig instanceof fSocketConfig ? ((fSocketConfig)aConfig).isEnablePolicyServer(): false);
        
		myRecvBufferSize = aConfig.getReadBufferSize();
		mySendBufferSize = aConfig.getWriteBufferSize();
		
		myServerSocket = createServerSocket(aConfig);
		
		myTimeout = aConfig.getAuthTimeOut();
		
		// Called last because the accept thread calls performAccept at once, and that needs the
		// server socket and timeout set above.
		start();
	}
	
    ServerSocket createServerSocket(fBaseDriverConfig aConfig) throws IOException
    {
        ServerSocket socket = new ServerSocket();
        InetSocketAddress address = null;
        try
        {
            socket.setReceiveBufferSize(aConfig.getReadBufferSize());
            if (aConfig.getAdapter().equals("0.0.0.0"))
            {
                address = new InetSocketAddress(aConfig.getPort());
            }
            else
            {
                address = new InetSocketAddress(InetAddress.getByName(aConfig.getAdapter()), aConfig.getPort());
            }
            socket.bind(address, aConfig.getBacklog());
            return socket;
        }
        catch(IOException e)
        {
            // A socket that fails to bind is closed before the error is rethrown, so it is not
            // left open.
            try
            {
                socket.close();
            }
            catch (IOException e1)
            {
            }
            throw e;
        }
    }
	
	protected fDriver createDriver(Socket aSocket) throws Exception
	{
		return new fSocketDriver(aSocket, myContext);
	}
	
	public fDriver performAccept() throws IOException
	{
        Socket socket = myServerSocket.accept();
        try
        {
            fJDKHelper.setupSocket(socket, myRecvBufferSize, mySendBufferSize);
            // The authentication timeout becomes the socket read timeout, so a client that stays
            // silent makes reads fail instead of blocking forever.
            socket.setSoTimeout(myTimeout);
            return createDriver(socket);
        }
        catch (Exception e)
        {
            // Any setup or driver creation failure closes the socket and is rethrown as an
            // IOException, which the accept loop logs and then continues.
            try
            {
                socket.close();
            }
            catch (IOException e1)
            {
            }
            throw new IOException(e.toString());
        }
	}
	
	public void close() throws IOException
	{
		super.close();
		// super.close clears the accept loop's running flag first, so the exception that closing
		// the socket causes in a blocked accept is not logged as an error.
		myServerSocket.close();
		awaitAcceptThread();
	}
	
	public String getName() throws IOException
	{
		return InetAddress.getLocalHost().getHostAddress();
	}
}
