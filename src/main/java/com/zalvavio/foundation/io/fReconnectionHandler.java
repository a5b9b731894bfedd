package com.zalvavio.foundation.io;

/**
 * Added to an fConnection to be told when it can take writes again: called at once when the
 * connection's queue is not suspended, otherwise kept on the connection's disconnected list.
 */
public interface fReconnectionHandler
{
    void reconnect(fConnection connection);
}
