package com.zalvavio.foundation.io;

/**
 * Reads events from an fConnection and hands them to its fConnectionHandler, on a thread of its
 * own or on a pool.
 */
public interface fConnectionReadHandler
{
    /**
     * Starts reading.
     */
    void open();

    /**
     * Stops reading.
     */
    void close();

    /**
     * Holds reading until unPauseStream; data stays unread on the connection.
     */
    void pauseStream();

    /**
     * Resumes reading after pauseStream.
     */
    void unPauseStream();
}
