package com.zallador.um.modules.transport;

/**
 * An open server transport. Every server transport context instance should be used to create only one server
 * transport. Two server transport should not bind to the same adapter.
 */
public interface ServerTransport
{

    /**
     * Closes the server transport, disconnecting all connected clients and freeing any system resources.
     */
    void close();
}
