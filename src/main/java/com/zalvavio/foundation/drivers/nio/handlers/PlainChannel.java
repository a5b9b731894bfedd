/*
 * Unencrypted channel over a SocketChannel: read and write go straight to the socket, and selector
 * events are passed on to the listener. Interest changes made on the selector thread apply at
 * once, while changes from other threads are queued as delayed changes through the shared read and
 * write modifiers, for the selector thread to apply.
 */
package com.zalvavio.foundation.drivers.nio.handlers;

import com.zalvavio.foundation.drivers.nio.io.SelectorThread;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

public class PlainChannel extends Channel {
  public PlainChannel(SelectorThread selectorThread, SocketChannel socketChannel, ChannelListener chanListener) throws IOException {
    super(selectorThread, socketChannel, chanListener);
  }

  public void complete() throws IOException {
    // Registers with no interest ops, so no events arrive until registerForRead or
    // registerForWrite is called.
    mySelectorThread.RegisterDelayedChannelInterest(mySocketChannel, 0, this);
  }

  public int read(ByteBuffer readBuffer) throws IOException {
    return mySocketChannel.read(readBuffer);
  }

  /**
   * Returns the count written, which can be smaller than the bytes remaining; the unwritten rest
   * stays in the buffer.
   */
  public int write(ByteBuffer writeBuffer) throws IOException {
    return mySocketChannel.write(writeBuffer);
  }

  public void registerForRead() throws IOException {   

    if (mySelectorThread.isThread(Thread.currentThread())) {
      mySelectorThread.RegisterImmediateChannelInterest(mySocketChannel, SelectionKey.OP_READ);
    }
    else {
          
      myReadMod.setAdd(true);
      mySelectorThread.RegisterDelayedChannelInterest(myReadMod);
    }
  }

  public void registerForWrite() throws IOException {
    if (mySelectorThread.isThread(Thread.currentThread())) {
 
      mySelectorThread.RegisterImmediateChannelInterest(mySocketChannel, SelectionKey.OP_WRITE);
    }
    else {
      
      myWriteMod.setAdd(true);
      mySelectorThread.RegisterDelayedChannelInterest(myWriteMod);
    }
  }

  public void unregisterForRead() throws IOException {
    // Removal always goes through the delayed queue, even when called on the selector thread.
    myReadMod.setAdd(false);
    mySelectorThread.UnRegisterDelayedChannelInterest(myReadMod);
  }

  public void unregisterForWrite() throws IOException {
    myWriteMod.setAdd(false);
    mySelectorThread.UnRegisterDelayedChannelInterest(myWriteMod);
  }

  public void close() throws IOException {
    unregisterForWrite();
    unregisterForRead();
    mySocketChannel.close();
  }

  public void handleRead() {
    myListener.handleRead();
  }

  public void handleWrite() {
    myListener.handleWrite(false);
  }

}
