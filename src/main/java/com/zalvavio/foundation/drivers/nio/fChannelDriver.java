/*
 * Implements a non-blocking socket driver that joins a SocketChannel, a PacketChannel registered
 * with a SelectorThread, a pooled-buffer input stream and a piped output stream. Outbound data
 * goes from fPipedOutputStream through write into the PacketChannel, and packetSent hands finished
 * buffers back to that stream. Inbound, packetArrived only notifies the registered listener; the
 * listener then reads through fBufferInputStream, which calls back into read. Closing runs
 * actualClose at most once, guarded by inClose: output is flushed unless the close is forced or
 * aborted, then the channel, socket, input stream and listener are torn down.
 */
package com.zalvavio.foundation.drivers.nio;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.collections.fCircularQueue;
import com.zalvavio.foundation.drivers.fAsyncReadListener;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fNIOManager;
import com.zalvavio.foundation.drivers.jdk.fBufferManagement;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.drivers.nio.handlers.Channel;
import com.zalvavio.foundation.drivers.nio.handlers.ChannelFactory;
import com.zalvavio.foundation.drivers.nio.handlers.PacketChannel;
import com.zalvavio.foundation.drivers.nio.handlers.PacketChannelListener;
import com.zalvavio.foundation.drivers.nio.io.SelectorThread;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.security.fLoginContext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * <p>
 * fChannelDriver provides NIO implementation of the fDriver class.
 * <pre>
 *
 * It provides 
 * 
 * - fDriver - input and output stream handlers
 * 
 * - fAsyncReadListener - drivers can push data asynchronously
 * 
 * - PacketChannelListener - enables a single thread to read from this connection
 * </pre>
 */
 

public class fChannelDriver extends fDriver implements PacketChannelListener, fBufferDriver
{
  /**
   * Shared by every driver built with the host/port constructor; it is created lazily under the
   * class lock on first use.
   */
  private static SelectorThread sClientMonitor;
  
  private static synchronized SelectorThread getClientMonitor() throws IOException
  {
    if(sClientMonitor == null)
    {
      sClientMonitor = new SelectorThread("Client NIO Selector thread");
    }
    return sClientMonitor;
  }
  
  protected final SocketChannel myChannel;
  private final fPipedOutputStream myOutputProcessor;
  final PacketChannel myPacketChannel;
  protected final SelectorThread myMonitor;
  private final fBufferManagement myBufferManager;
  
  private boolean isAborted = false;
  private int myTimeOut;
  /**
   * Volatile because notifyListener reads it from the selector's callback thread while another
   * thread may be closing.
   */
  private volatile boolean inClose=false;
  
  fChannelDriver(String host, int aPort, fLoginContext aCtx, ChannelFactory aFactory) throws Exception
  {
    super(aCtx);
    // SocketChannel.open with an address connects in blocking mode before returning.
    myChannel=SocketChannel.open(new InetSocketAddress(host,aPort));
    myMonitor=getClientMonitor();
    // Client drivers always use the first buffer manager that fNIOManager provides.
    myBufferManager=fNIOManager.getBufferManager()[0];

    setProtocolIdentifier(fConnectionDetails.PROTOCOL_IDENTIFIER.nsp);
        
    // Socket options are applied here only for client connections; the accepted-channel
    // constructor skips this call.
    fJDKHelper.setupSocket(myChannel.socket());
    socketSetup();
    
    // Both streams exist before this driver is handed to the PacketChannel as its listener, so
    // myOutputProcessor is assigned before any packetSent callback can use it.
    setInputStream(new fBufferInputStream(myBufferManager,this));
    myOutputProcessor= new fPipedOutputStream(this,myBufferManager);
    setOutputStream(myOutputProcessor);
    
    myPacketChannel = new PacketChannel(myChannel,
        myMonitor,
        myBufferManager,
        this,
        aFactory);
    
    setLastRead();
    setLastWrite();
  }

  /**
   * Used for already-accepted channels: the caller supplies the selector and buffer manager
   * instead of the shared client monitor.
   */
  fChannelDriver(SocketChannel aChannel,
                 fLoginContext aCtx,
                 SelectorThread aSelector,
                 fBufferManagement aBufferManager,
                 ChannelFactory aFactory) throws Exception
  {
    super(aCtx);
    myChannel = aChannel;
    myMonitor=aSelector;
    myBufferManager=aBufferManager;
    
    setProtocolIdentifier(fConnectionDetails.PROTOCOL_IDENTIFIER.nsp);
    
    socketSetup();
    
    setInputStream(new fBufferInputStream(myBufferManager,this));
    myOutputProcessor= new fPipedOutputStream(this,myBufferManager);
    setOutputStream(myOutputProcessor);
    
    myPacketChannel = new PacketChannel(myChannel,
        myMonitor,
        myBufferManager,
        this,
        aFactory);
    
    setLastRead();
    setLastWrite();
  }

  /**
   * Return the Channel that represent this connection.
   * 
   * @return - Channel
   */
  public Channel getChannel()
  {
    return myPacketChannel.getChannel();
  }
  
  /**
   * Return the output stream used to write to this connection.
   * 
   * @return - the output stream
   */
  @Override
  public fPipedOutputStream getNIOOutputStream()
  {
    return myOutputProcessor;
  }

  // =======================================================================
  // ============================ SOCKET SETUP =============================
  // =======================================================================
  private void socketSetup() throws Exception
  {
    // On an already-connected channel finishConnect returns at once. Switching to non-blocking
    // lets channel reads return 0 when nothing is waiting, which fBufferInputStream relies on.
    myChannel.finishConnect();
    myChannel.configureBlocking(false);
  }

  // =======================================================================
  // ============================= IO methods ==============================
  // =======================================================================

  /**
   * The callback of the processor in the case of a batch write
   * 
   * @param aBuffer
   *            the buffers to write
   * @param aFlush
   *            passed on to the packet channel
   * @throws IOException
   *             in the case of errors writing to the channel
   */
  @Override
  public synchronized void write(fCircularQueue aBuffer, boolean aFlush) throws IOException
  {
    // Both write methods synchronize on the driver, so batch and single-buffer sends cannot
    // interleave in the PacketChannel.
    myPacketChannel.sendVector(aBuffer, aFlush);
    setLastWrite();
  }

  @Override
  public synchronized void write(ByteBuffer aBuffer, boolean aFlush)throws IOException
  {
    myPacketChannel.sendBuffer(aBuffer, aFlush);
    setLastWrite();
  }

  @Override
  public int read(ByteBuffer aBuffer) throws IOException
  {
    // fBufferInputStream treats a result of 0 as no data yet and -1 as end of stream.
    return myPacketChannel.getChannel().read(aBuffer);
  }

  @Override
  public int getTimeOut()
  {
    // Returns the cached value that fBufferInputStream uses as its wait limit, unlike getTimeout,
    // which queries the socket.
    return myTimeOut;
  }
  
  /**
   * set the socket timeout for this connection
   * 
   * @param aTimeOutInMilliseconds the timeout value
   */
  @Override
  public void setTimeout(int aTimeOutInMilliseconds)
  {
    try
    {
      if(myChannel.socket()!=null)
        myChannel.socket().setSoTimeout(aTimeOutInMilliseconds);
      // The value is cached only if setSoTimeout succeeded; any failure is ignored and the
      // previous value is kept.
      myTimeOut=aTimeOutInMilliseconds;
    }
    catch(Exception e)
    {
    }
  }

  /**
   * get the socket timeout for this connection
   * 
   * @return the timeout value
   */
  @Override
  public int getTimeout()
  {
    try
    {
      return myChannel.socket().getSoTimeout();
    }
    catch(Exception e)
    {
      // -1 tells the caller the socket could not be queried.
      return -1;
    }
  }

  /**
   * return a unique ID that represents this driver. This is constructed
   * as <RemoteHost>:<RemotePort>.
   *
   * @return the id as a string
   * @see com.zalvavio.foundation.drivers.fDriver#getId()
   */
  @Override
  public String getId()
  {
    // The id is computed once and cached as "address:port" of the peer. When no address is
    // available, the placeholder text is cached instead and never recomputed.
    if (myID == null)
    {
      myID = "NIO:Socket closed";
      if (myChannel != null)
      {
        if (myChannel.socket() != null && myChannel.socket().getInetAddress() != null)
        {
          myID = myChannel.socket().getInetAddress().getHostAddress() + ":" + myChannel.socket().getPort();
        }
      }
      else
        myID = "NIO:Channel Closed";
    }
    return myID;
  }
  
  private boolean notifyListener() throws IOException
  {
    // Returns whether the listener was told. Notifications are suppressed once closing has begun,
    // so a listener being torn down is not woken.
    if (myListener != null && !inClose)
    {
      myListener.dataReady();
      return true;
    }
    
    return false;
  }
  
  /**
   * register a listener that will be used to push data to the client.
   *
   */
  @Override
  public void registerListener(fAsyncReadListener aCallback) throws Exception
  {
    registerListener(aCallback, true);
  }
  /**
   * register a listener that will be used to push data to the client.
   *
   */
  @Override
  public void registerListener(fAsyncReadListener aCallback, boolean aNotify) throws Exception
  {
    // A closed driver ignores registration entirely.
    if(super.isClosed())
      return;
    super.registerListener(aCallback);
    if(aCallback != null)
    {
      // Data that was buffered before registration would otherwise never produce a callback, so
      // the new listener is notified at once.
      if((aNotify) && (this.getInputStream().available() != 0))
        notifyListener();

      // Reading is re-enabled on the packet channel so that later arrivals reach packetArrived.
      myPacketChannel.reactivateReading();
    }
  }

  
  @Override
  public String getLocalId(){
    if (myLocalID == null)
    {
      // The local "address:port" is cached after the first call.
      myLocalID =  myChannel.socket().getLocalAddress().getHostAddress() + ":" + myChannel.socket().getLocalPort();       
    }

    return myLocalID;
  }
  
  @Override
  public int getLocalPort(){
    return myChannel.socket().getLocalPort();  
  }

    
  // == ifc methods

  /**
   * @return true - This driver support the fAsyncReadInterface
   * @see com.zalvavio.foundation.drivers.fDriver#supportAsyncReading()
   */
  @Override
  public boolean supportAsyncReading()
  {
    return true;
  }
  
  /**
   * @return true - This driver supports asynchronous writing
   * @see com.zalvavio.foundation.drivers.fDriver#supportAsyncWriting()
   */
  @Override
  public boolean supportAsyncWriting()
  {
    return true;
  }

  @Override
  public fConnectionDetails getConnectionDetails()
  {
    String host;
    // Reverse DNS lookups run only when globally enabled; if the lookup throws, the numeric
    // address is used.
    if(fConnectionDetails.sEnableReverseDNSLookups)
    {    
      try
      {
        host=myChannel.socket().getInetAddress().getHostName();
      }
      catch(Exception e)
      {
        host=myChannel.socket().getInetAddress().getHostAddress();
      }
    }
    else
    {
      host=myChannel.socket().getInetAddress().getHostAddress();
    }
    int port=0;
    // The local port is reported; any failure leaves it at 0.
    try{port = myChannel.socket().getLocalPort();} catch (Exception e){};
    
    return new fConnectionDetails(this.getProtocolIdentifier(), host, port,"");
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
  
  @Override
  public boolean packetArrived(PacketChannel aChannel, ByteBuffer aData)
  {
    try
    {
      // Runs on the PacketChannel callback; true means a listener was notified.
      return notifyListener();
    }
    catch(Exception e)
    {
      fConstants.logger.info(e);
      // A listener that fails while being notified causes the whole driver to close.
      try{close();}catch(Exception ex){};
    }
    return false;
  }
  
  @Override
  public void resumeReading()
  {
    if(super.isClosed())
      return;

      try
      {
        if(myPacketChannel != null)
          myPacketChannel.reactivateReading();
      }
      catch (IOException e)
      {
        fConstants.logger.warn(e);
      }
  }

  @Override
  public void packetSent(PacketChannel aChannel, ByteBuffer aData)
  {
    // Each sent buffer goes back to the output stream so it can complete its pending send.
    myOutputProcessor.sendComplete(aData);
  }

  @Override
  public boolean isClosed()
  {
    // Reports closed if the socket is closed or not connected, or if the base driver is already
    // marked closed.
    return (myChannel!=null 
        && myChannel.socket() != null 
        && (myChannel.socket().isClosed()
            || !myChannel.socket().isConnected())) || super.isClosed();
  }

  @Override
  public void abortAllIO()
  {
    // Setting isAborted makes actualClose skip preparing and flushing pending output.
    isAborted = true;
  }
  
  /**
   * Close the client.
   * 1.Flush and close the output
   * 2.close the channel and the input stream
   * 3.close the listener.
   */
  @Override
  public void close() throws IOException
  {
    try
    {
      actualClose(false);
    }
    catch(Exception e)
    {
      return; // not interested!
    }
    finally
    {
      // super.close always runs, even when actualClose throws; that exception is swallowed.
      super.close();
    }
  }

  /**
   * Close the client without flushing pending output.
   */
  private void forceClose() throws IOException, fException
  {
    try
    {
      actualClose(true);
    }
    catch(Exception e)
    {
      return; // not interested!
    }
    finally
    {
      super.close();
    }
  }

  private void actualClose(boolean forceClose) throws Exception
  {
    // Repeated or concurrent close calls return here, so teardown runs once.
    if(inClose || super.isClosed())
      return;
    inClose = true;
    
    // Pending output is handled only while the channel is open and IO is not aborted; a forced
    // close calls clearForClose but skips the flush.
    try
    {
      if(!isAborted && myChannel.isOpen())
      {
        myOutputProcessor.clearForClose();
        if (forceClose == false)
        {
           myOutputProcessor.flush();
        }
      }
    }
    catch(Exception e)
    {
      fConstants.logger.warn(e);
    }
    myOutputProcessor.close();
    
    myPacketChannel.close();
    try
    {
      // Each shutdown step has its own try, so a failure in one does not skip the rest of the
      // teardown.
      try
      {
        myChannel.socket().shutdownOutput();
      }
      catch(IOException ioe){}
      try
      {
        myChannel.socket().shutdownInput();
      }
      catch(IOException ioe){}
      try
      {
        myPacketChannel.disableReading();
      }
      catch(IOException ioe){}
      
      // Closing the input stream releases its working buffer and makes any parked reader throw
      // EOFException.
      getInputStream().close();
      myChannel.socket().close();
      myChannel.close();
      
      if (myListener != null)
        myListener.close();
      // Clearing the listener stops notifyListener from using it after close.
      myListener=null;
    } catch (IOException e)
    {
      fConstants.logger.warn(e);
    }
    // The driver is marked closed even if an IOException during teardown was only logged.
    setClosed(true);
  }
  
  @Override
  public void socketException(PacketChannel channel, Exception aReason)
  {
    try{
      // Socket errors take the forced path, so pending output is not flushed.
      forceClose();
    } catch (Exception e)
    {
      // do not care, closing already
    }
  }

  @Override
  public void channelClosed()
  {
    // Any Throwable from close is swallowed, so the packet channel's closed callback never fails.
    try{close();}catch(Throwable e){}
  }
  
  /**
   * Return a string so that this can be identified in logs.
   * 
   * @return the id of this driver
   */
  @Override
  public String toString()
  {
    return getId();
  }
}
