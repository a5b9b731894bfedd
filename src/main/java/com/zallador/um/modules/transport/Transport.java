package com.zallador.um.modules.transport;

import java.io.Closeable;

/**
 * An open transport interface that is common to both synchronous and asynchronous transport types.
 *
 * @see AsynchronousTransport
 * @see SynchronousTransport
 * @see TransportFactory
 */
public interface Transport extends Closeable, AutoCloseable
{

    boolean isClosed();

    /**
     * Closes the transport, disconnecting any connected host and freeing any system resources.
     */
    @Override
    void close();
}
