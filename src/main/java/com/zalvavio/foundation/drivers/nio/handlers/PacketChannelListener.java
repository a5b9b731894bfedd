package com.zalvavio.foundation.drivers.nio.handlers;

import java.nio.ByteBuffer;

/**
 * Told of the events of a {@link PacketChannel}.
 */
public interface PacketChannelListener
{
    /**
     * Data has arrived and can be read from the channel.
     *
     * @param data the data already read, or null when it is left on the channel
     * @return true if the data is being taken (reading resumes when the reader asks for it)
     */
    boolean packetArrived(PacketChannel channel, ByteBuffer data);

    /**
     * A buffer given to {@link PacketChannel#sendBuffer} is done with: sent, or dropped because
     * the channel closed.
     */
    void packetSent(PacketChannel channel, ByteBuffer data);

    /**
     * Writing to the channel failed.
     */
    void socketException(PacketChannel channel, Exception reason);

    /**
     * The channel's socket has closed.
     */
    void channelClosed();
}
