package com.zalvavio.foundation.drivers.nio.handlers;

import com.zalvavio.foundation.collections.fCircularQueue;
import com.zalvavio.foundation.drivers.jdk.fBufferManagement;
import com.zalvavio.foundation.drivers.nio.io.SelectorThread;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Moves a connection's data as buffers over its {@link Channel}.
 * <p>
 * Outbound, buffers are queued in order and written as far as the socket takes them, at once by
 * the sending thread and then, when the socket was full, each time the channel reports it
 * writable. Each buffer is handed back to the listener (packetSent) once written, or once dropped
 * because the channel closed or failed. Inbound, the listener is told (packetArrived) that data
 * can be read, and reads it from the channel itself; reading then stays paused until
 * {@link #reactivateReading()}.
 * </p>
 */
public class PacketChannel implements ChannelListener
{
    private final Channel myChannel;
    private final PacketChannelListener myListener;
    private final ArrayDeque<ByteBuffer> myOutbound = new ArrayDeque<ByteBuffer>();
    private boolean isClosed = false;

    /**
     * Creates the channel through the factory and registers it with the selector thread.
     *
     * @param socketChannel the connected, non-blocking socket channel
     * @param selectorThread the thread to serve it
     * @param bufferManager the manager of the buffers the listener sends (they are handed back
     *            to the listener, which releases them)
     * @param listener told of the channel's events
     * @param factory creates the plain or SSL channel
     * @throws Exception if the channel cannot be created
     */
    public PacketChannel(SocketChannel socketChannel, SelectorThread selectorThread, fBufferManagement bufferManager,
            PacketChannelListener listener, ChannelFactory factory) throws Exception
    {
        myListener = listener;
        myChannel = factory.createChannel(socketChannel, selectorThread, this);
        myChannel.complete();
    }

    public Channel getChannel()
    {
        return myChannel;
    }

    /**
     * Queues a buffer (flipped, ready for draining) and writes as much as the socket takes.
     *
     * @param flush unused by the channel, which always starts writing at once
     */
    public void sendBuffer(ByteBuffer buffer, boolean flush)
    {
        List<ByteBuffer> done = new ArrayList<ByteBuffer>();
        Exception failure;
        synchronized (this)
        {
            myOutbound.add(buffer);
            failure = drain(done);
        }
        completed(done, failure);
    }

    /**
     * Queues, in order, every buffer the queue holds (emptying it), and writes as much as the
     * socket takes.
     */
    public void sendVector(fCircularQueue<?> buffers, boolean flush)
    {
        List<ByteBuffer> done = new ArrayList<ByteBuffer>();
        Exception failure;
        synchronized (this)
        {
            Object buffer;
            while ((buffer = buffers.get()) != null)
            {
                myOutbound.add((ByteBuffer) buffer);
            }
            failure = drain(done);
        }
        completed(done, failure);
    }

    /**
     * Writes queued buffers until the queue is empty or the socket is full; in the second case
     * the channel is asked to report when it is writable. Called holding the lock.
     *
     * @param done collects the buffers finished with
     * @return the failure that ended writing, or null
     */
    private Exception drain(List<ByteBuffer> done)
    {
        if (isClosed)
        {
            done.addAll(myOutbound);
            myOutbound.clear();
            return null;
        }
        try
        {
            while (!myOutbound.isEmpty())
            {
                ByteBuffer head = myOutbound.peek();
                if (head.hasRemaining())
                {
                    myChannel.write(head);
                }
                if (head.hasRemaining())
                {
                    myChannel.registerForWrite();
                    return null;
                }
                done.add(myOutbound.poll());
            }
            return null;
        }
        catch (IOException | RuntimeException e)
        {
            // nothing more can be sent: hand every buffer back
            done.addAll(myOutbound);
            myOutbound.clear();
            return e;
        }
    }

    /**
     * Hands finished buffers back and reports a failure, outside the lock so the listener may
     * send again.
     */
    private void completed(List<ByteBuffer> done, Exception failure)
    {
        for (ByteBuffer buffer : done)
        {
            myListener.packetSent(this, buffer);
        }
        if (failure != null)
        {
            myListener.socketException(this, failure);
        }
    }

    /**
     * Asks the channel to report the next data that arrives.
     */
    public void reactivateReading() throws IOException
    {
        myChannel.registerForRead();
    }

    /**
     * Stops reporting arriving data.
     */
    public void disableReading() throws IOException
    {
        myChannel.unregisterForRead();
    }

    /**
     * Closes the channel. Buffers still queued are dropped and handed back.
     */
    public void close()
    {
        List<ByteBuffer> done = new ArrayList<ByteBuffer>();
        synchronized (this)
        {
            if (isClosed)
            {
                return;
            }
            isClosed = true;
            done.addAll(myOutbound);
            myOutbound.clear();
        }
        try
        {
            myChannel.close();
        }
        catch (IOException e)
        {
            // closing anyway
        }
        completed(done, null);
    }

    @Override
    public void handleRead()
    {
        myListener.packetArrived(this, null);
    }

    @Override
    public void handleWrite(boolean immediate)
    {
        List<ByteBuffer> done = new ArrayList<ByteBuffer>();
        Exception failure;
        synchronized (this)
        {
            failure = drain(done);
        }
        completed(done, failure);
    }

    @Override
    public void handleClose()
    {
        myListener.channelClosed();
    }
}
