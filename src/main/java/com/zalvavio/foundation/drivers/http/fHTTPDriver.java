package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.drivers.fDriver;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An HTTP connection as the server's request handling sees it: it answers requests with status
 * headers and is allocated to a session while that session streams a response through it.
 */
public interface fHTTPDriver
{
    /**
     * Marks the connection as in use by a session: it stops reading further requests.
     */
    void allocate();

    /**
     * Releases the connection after a response; it may then read the next request.
     */
    void deallocate();

    boolean isAllocated();

    void close() throws IOException;

    String getId();

    /**
     * @return the socket (or other) driver carrying the HTTP traffic
     */
    fDriver getLowerDriver();

    OutputStream getOutputStream();

    boolean isSecure();

    /**
     * Starts a streamed response to a session's connect request.
     */
    void sendInitOKHeaders(fHTTPHeader header);

    /**
     * Sends a complete, empty OK response.
     *
     * @param closeConnection whether the connection closes after the response
     */
    void sendOKHeaders(fHTTPHeader header, boolean closeConnection);

    /**
     * Refuses the request.
     */
    void sendNotOKHeaders();
}
