package com.zalvavio.foundation.drivers.http;

/**
 * Told of the WebSocket control frames that a {@link fWebSocketInputStream} reads.
 */
public interface fWebSocketProtocol
{
    void closeReceived();

    void pingReceived();

    void pongReceived();
}
