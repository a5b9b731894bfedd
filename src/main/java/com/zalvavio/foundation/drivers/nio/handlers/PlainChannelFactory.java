/*
 * Implements ChannelFactory by wrapping the socket channel, its selector thread and its listener
 * in a PlainChannel, with no encryption layer.
 */
package com.zalvavio.foundation.drivers.nio.handlers;

import com.zalvavio.foundation.drivers.nio.io.SelectorThread;

import java.nio.channels.SocketChannel;

/**
 * Creates unencrypted channels.
 */
public class PlainChannelFactory implements ChannelFactory
{
    @Override
    public Channel createChannel(SocketChannel channel, SelectorThread thread, ChannelListener listener) throws Exception
    {
        return new PlainChannel(thread, channel, listener);
    }
}
