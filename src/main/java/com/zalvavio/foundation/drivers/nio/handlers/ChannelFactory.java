package com.zalvavio.foundation.drivers.nio.handlers;

import com.zalvavio.foundation.drivers.nio.io.SelectorThread;

import java.nio.channels.SocketChannel;

/**
 * Creates the {@link Channel} (plain or SSL) a connection's socket channel is served through.
 */
public interface ChannelFactory
{
    /**
     * @param channel the connected, non-blocking socket channel
     * @param thread the selector thread to serve it
     * @param listener told of the channel's events
     * @return the channel, not yet registered (see {@link Channel#complete()})
     * @throws Exception if the channel cannot be created
     */
    Channel createChannel(SocketChannel channel, SelectorThread thread, ChannelListener listener) throws Exception;
}
