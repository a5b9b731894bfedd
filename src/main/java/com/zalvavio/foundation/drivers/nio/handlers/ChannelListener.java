package com.zalvavio.foundation.drivers.nio.handlers;

/**
 * Told of the events of a {@link Channel}.
 */
public interface ChannelListener
{
    /**
     * Data can be read from the channel.
     */
    void handleRead();

    /**
     * The channel can take more data.
     *
     * @param immediate true if called directly by a writer rather than by the selector thread
     */
    void handleWrite(boolean immediate);

    /**
     * The channel's socket has closed.
     */
    void handleClose();
}
