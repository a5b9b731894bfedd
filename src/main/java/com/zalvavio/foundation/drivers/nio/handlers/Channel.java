package com.zalvavio.foundation.drivers.nio.handlers;

import com.zalvavio.foundation.drivers.nio.io.SelectorThread;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/**
 * A socket channel served by a selector thread: the thread calls {@link #handleRead()} and
 * {@link #handleWrite()} when the socket is ready, and the channel passes the events on to its
 * listener. Interest is one-shot (see SelectorThread): the listener asks for the next event with
 * {@link #registerForRead()} / {@link #registerForWrite()}.
 */
public abstract class Channel
{
    protected final SelectorThread mySelectorThread;
    protected final SocketChannel mySocketChannel;
    protected final ChannelListener myListener;
    /** Queued change of the read interest, for calls from other threads than the selector's */
    protected final SelectorThread.InterestModifier myReadMod;
    /** Queued change of the write interest, for calls from other threads than the selector's */
    protected final SelectorThread.InterestModifier myWriteMod;

    protected Channel(SelectorThread selectorThread, SocketChannel socketChannel, ChannelListener listener)
    {
        mySelectorThread = selectorThread;
        mySocketChannel = socketChannel;
        myListener = listener;
        myReadMod = new SelectorThread.InterestModifier(selectorThread, socketChannel, SelectionKey.OP_READ);
        myWriteMod = new SelectorThread.InterestModifier(selectorThread, socketChannel, SelectionKey.OP_WRITE);
    }

    /**
     * Registers the channel with its selector thread, once the channel is set up.
     */
    public abstract void complete() throws IOException;

    /**
     * Reads what is waiting without blocking.
     *
     * @return the bytes read, 0 if none, -1 at the end of the stream
     */
    public abstract int read(ByteBuffer buffer) throws IOException;

    /**
     * Writes what the socket takes now without blocking.
     *
     * @return the bytes taken from the buffer, possibly 0
     */
    public abstract int write(ByteBuffer buffer) throws IOException;

    public abstract void registerForRead() throws IOException;

    public abstract void unregisterForRead() throws IOException;

    public abstract void registerForWrite() throws IOException;

    public abstract void unregisterForWrite() throws IOException;

    /**
     * Called by the selector thread when the socket is readable.
     */
    public abstract void handleRead();

    /**
     * Called by the selector thread when the socket is writable.
     */
    public abstract void handleWrite();

    public abstract void close() throws IOException;
}
