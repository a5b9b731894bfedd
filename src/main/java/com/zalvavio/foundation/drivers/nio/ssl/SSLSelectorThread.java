package com.zalvavio.foundation.drivers.nio.ssl;

import com.zalvavio.foundation.drivers.nio.io.SelectorThread;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A selector thread for SSL channels. Besides socket readiness it delivers the events an
 * SSLChannel raises itself: "readable" when decrypted data is already buffered (the socket may
 * have nothing more), and "writable" when the channel can take more data. These are run on this
 * thread, like socket events, unless withdrawn before they run.
 */
public class SSLSelectorThread extends SelectorThread
{
    private final Set<SSLChannel> myReadPending = ConcurrentHashMap.newKeySet();
    private final Set<SSLChannel> myWritePending = ConcurrentHashMap.newKeySet();

    public SSLSelectorThread(String name) throws IOException
    {
        super(name);
    }

    /**
     * Tells the channel's listener, on this thread, that the channel is readable.
     */
    public void registerForRead(SSLChannel channel)
    {
        if (myReadPending.add(channel))
        {
            invoke(() -> {
                if (myReadPending.remove(channel))
                {
                    channel.fireReadEvent();
                }
            });
        }
    }

    /**
     * Withdraws a readable event not yet delivered.
     */
    public void unregisterForRead(SSLChannel channel)
    {
        myReadPending.remove(channel);
    }

    /**
     * Tells the channel's listener, on this thread, that the channel is writable.
     */
    public void registerForWrite(SSLChannel channel)
    {
        if (myWritePending.add(channel))
        {
            invoke(() -> {
                if (myWritePending.remove(channel))
                {
                    channel.fireWriteEvent();
                }
            });
        }
    }

    /**
     * Withdraws a writable event not yet delivered.
     */
    public void unregisterForWrite(SSLChannel channel)
    {
        myWritePending.remove(channel);
    }
}
