/*
 * Provides an InputStream over an fBufferDriver channel, reading through one pooled ByteBuffer at
 * a time. Every read goes through allocateWorkingBuffer, which keeps a buffer that still has data
 * or returns an exhausted one to the buffer manager. It then allocates a fresh buffer and reads
 * from the channel, either returning at once (available) or polling with one-tick parks until data
 * arrives, the stream closes or the channel timeout passes. Reads refresh the channel's last-read
 * time and add to its received byte count, and close returns the working buffer to the manager.
 */
package com.zalvavio.foundation.drivers.nio;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.drivers.jdk.fBufferManagement;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * <p>Title fBufferInputStream</p>
 * <p>
 * fBufferInputStream represents an input stream for the NIO drivers. It will only read from the 
 * parent Channel, and will block reads until data becomes available for the socket.
 */


public class fBufferInputStream extends InputStream 
{
  private final fBufferDriver myChannel;
  private final fBufferManagement myBufferManager;
  /**
   * Holds data already read from the channel, flipped for draining; null when nothing is buffered.
   */
  private ByteBuffer myWorkingBuffer = null;
  private boolean isClosed = false;
  
  /**
   * Constructor
   * 
   * @param aBufferManager buffer manager from which we will allocate the buffers
   * @param aChannel the parent Channel
   */
  public fBufferInputStream( fBufferManagement aBufferManager, fBufferDriver aChannel)
  {
    myBufferManager = aBufferManager;
    myChannel = aChannel;
  } 
  
  /**
   * Returns the number of bytes in the working buffer. Data is polled from the
   * socket if the working buffer is empty. No blocking will occur
   * 
   * @return The number of bytes that can be read from this input stream without blocking,
   * or -1 if the stream is closed.
   * @throws IOException in case of permanent problem with the socket
   */
  @Override
  public synchronized int available() throws IOException 
  {
    if (isClosed)
      return -1;
    myChannel.setLastRead();
    // Non-blocking: at most one channel read is made, so the count is 0 when nothing has arrived.
    allocateWorkingBuffer(false);
    int iCount = 0;
    if(myWorkingBuffer != null && myWorkingBuffer.remaining() != 0)
      iCount = myWorkingBuffer.remaining();
    return iCount;
  }
  
  /**
   * Close the input stream
   * 
   * @throws IOException In case of problems closing the stream.
   */
  @Override
  public void close() throws IOException 
  {
    myChannel.setLastRead();
    // The flag is set before taking the lock, so a reader parked in allocateWorkingBuffer sees it
    // on its next wake and throws EOFException.
    isClosed=true;
    synchronized(this)
    {
      if(myWorkingBuffer != null)
      {
        myBufferManager.release(myWorkingBuffer);
        myWorkingBuffer=null;
      }
    }
  }

  /**
   * This method implements reading from the socket one byte at a time and may
   * be slow if there are a lot of one byte network reads
   */
  @Override
  public synchronized int read() throws IOException 
  {
    myChannel.setLastRead();
    allocateWorkingBuffer(true);
    if(isClosed && myWorkingBuffer == null)
    {
      return -1;
    }
    myChannel.updateReceived(1);
    // Masking turns the signed byte into 0–255; for example, byte -1 returns 255 rather than
    // signalling end of stream.
    return myWorkingBuffer.get() & 0xFF;
  }

  /**
   * Reads as much as possible from the socket to the array
   * 
   * @param b 
   *   The buffer into which the data is read. 
   *   
   * @return the number of bytes read, or -1 if the end 
   * has been reached.
   * @see com.zalvavio.foundation.drivers.nio.fBufferDriver#updateReceived(int)
   * @see com.zalvavio.foundation.drivers.nio.fBufferDriver#read(ByteBuffer)
   * 
   * @throws IOException In case of errors reading from the SocketChannel 
   */
  @Override
  public int read(byte[] b) throws IOException 
  {
    return read(b,0,b.length);
  }
  
  /**
   * Reads as much as possible from the socket to the array if the internal
   * ByteBuffer is empty
   * 
   * @param b 
   *   The buffer into which the data is read. 
   *   
   * @param off 
   * The start offset of the data.

   * @param len 
   * The maximum number of bytes read.
   *   
   * @return the number of bytes read, or -1 if the end 
   * has been reached.
   * 
   * @throws IOException In case of errors reading from the SocketChannel 
   */
  @Override
  public synchronized int read(byte[] b, int off, int len) throws IOException
  {
    myChannel.setLastRead();
    allocateWorkingBuffer(true);
    if(isClosed && myWorkingBuffer == null)
    {
      return -1;
    }
    if(myWorkingBuffer == null)
    {
      return 0;
    }
    
    // This copies only what is already buffered and never waits for more. For example, len 100
    // with 30 remaining returns 30, and the next call triggers a fresh channel read.
    int iLength= len;
    if(len > myWorkingBuffer.remaining())
      iLength=myWorkingBuffer.remaining();
    
    myWorkingBuffer.get(b,off,iLength);
    myChannel.updateReceived(iLength);
    return iLength;
  }
  
  /**
   * Ensures that there is a working buffer with remaining data by reading
   * from the parent channel if the current working buffer is empty.
   * 
   * @param aBlock 
   *   If true, waits until data arrives or the channel times out, otherwise
   *   returns immediately when no data is available.
   *    
   * @throws IOException In case of errors reading from the SocketChannel 
   */
  private void allocateWorkingBuffer(boolean aBlock) throws IOException
  {
    synchronized(this)
    {
      // A buffer with remaining bytes is reused as is; an exhausted one goes back to the manager
      // before a new one is allocated.
      if(myWorkingBuffer != null)
      {
        if(myWorkingBuffer.remaining() != 0)
          return;
          
        myBufferManager.release(myWorkingBuffer);
        myWorkingBuffer=null;
      }
    }
    
    // A timeout of zero or less means wait indefinitely. Otherwise the deadline is the current
    // tick count plus the timeout; for example, ticks 1000 and timeout 5000 give up once ticks
    // pass 6000.
    long iEnd = Long.MAX_VALUE;
    long iCurrent = fTimer.getTicks();
    if(myChannel.getTimeOut() > 0)
      iEnd=iCurrent + myChannel.getTimeOut();
    
    if (isClosed)
      throw new EOFException("Connection has been closed");
    
    ByteBuffer bb = myBufferManager.allocate();
    try
    {
      int iRead = myChannel.read(bb);
    
      if (iRead == 0)
      {
        // In non-blocking mode the unused buffer is released and myWorkingBuffer stays null, which
        // available reports as 0.
        if (!aBlock)
        {
          myBufferManager.release(bb);
          return;
        }
        while(iRead == 0)
        {
          // Polling parks one tick between attempts and checks isClosed each time, so close() ends
          // the wait with EOFException.
          fJDKHelper.getThreadWaiter().park(1);
          if (isClosed)
            throw new EOFException("Connection has been closed");
          iRead = myChannel.read(bb);
          if(iEnd < fTimer.getTicks())
            throw new EOFException("Connection has timed out");
        }
      }
    
      // End of stream from the channel becomes EOFException, so callers see an exception rather than
      // -1 from this path.
      if(iRead == -1)
      {
        throw new EOFException("Connection closed");
      }
    }
    catch(IOException e)
    {
      myBufferManager.release(bb);
      throw e;
    }
    // flip switches the buffer from filling to draining, limited to exactly the bytes just read.
    bb.flip();
    myWorkingBuffer=bb;
  }
  
}
