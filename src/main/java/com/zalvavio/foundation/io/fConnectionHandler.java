package com.zalvavio.foundation.io;

/**
 * Receives what an fConnection reads. Registered once with fConnection.registerHandler, which picks
 * the read handler that calls it.
 */
public interface fConnectionHandler
{
    /**
     * Called for each event read from the connection.
     */
    void readEventHandler(fBaseEvent event);

    /**
     * Called once the connection has closed, after a read failure or a close.
     */
    void closeHandler();

    /**
     * @return the name given to a thread reading for this handler.
     */
    String getName();

    /**
     * @return true to have asynchronous connections read on a dedicated spinning thread instead of
     * the shared read pool.
     */
    boolean requestPriorityRead();
}
