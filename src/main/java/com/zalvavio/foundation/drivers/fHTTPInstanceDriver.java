package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.drivers.http.fHTTPDriver;
import com.zalvavio.foundation.drivers.http.fHTTPHeader;
import com.zalvavio.foundation.security.fLoginContext;

import java.io.IOException;
import java.io.InputStream;

/**
 * A client session of an HTTP interface. A session outlives the HTTP requests that carry it: the
 * server finds it by the key of the session cookie each request presents, and pushes the data a
 * request carries into the session's input stream.
 */
public abstract class fHTTPInstanceDriver extends fDriver
{
    protected fHTTPInstanceDriver(fLoginContext context)
    {
        super(context);
    }

    /**
     * @return the key of the session, taken from its cookie
     */
    public abstract long getKey();

    /**
     * @return the session cookie as sent to the client
     */
    public abstract byte[] getCookieAsBytes();

    /**
     * Feeds the data of one request to the session.
     *
     * @param in the stream of the connection the request arrived on, holding the request body
     * @param driver the HTTP driver of that connection
     * @param header the request's header
     * @return true if the request has been dealt with
     * @throws IOException if reading the request fails
     */
    public abstract boolean pushData(InputStream in, fHTTPDriver driver, fHTTPHeader header) throws IOException;
}
