package com.zalvavio.foundation.drivers.jdk.URLHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;

/**
 * One HTTP request of the HTTP client driver: set up the request, write its body, connect and
 * read the response.
 */
public interface fURLHandler
{
    void setRequestProperty(String key, String value);

    void setDoInput(boolean doInput);

    void setDoOutput(boolean doOutput);

    void setUseCaches(boolean useCaches);

    /**
     * @param time the connect timeout in milliseconds; 0 waits for ever
     */
    void setConnectTimeOut(int time);

    /**
     * @param time the read timeout in milliseconds; 0 waits for ever
     */
    void setReadTimeOut(int time);

    /**
     * @return the stream the request body is written to
     */
    OutputStream getOutputStream() throws IOException, ConnectException;

    /**
     * Marks the start of a request body written in several parts.
     */
    void startFlush();

    /**
     * Marks the end of a request body written in several parts.
     */
    void endFlush();

    /**
     * Sends the request.
     */
    void connect() throws IOException;

    /**
     * @return the response status
     */
    fHTTPResponse isResponseOK() throws IOException;

    String getHeaderField(String key);

    /**
     * @param index the header's position; 0 is the status line
     */
    String getHeaderField(int index);

    /**
     * @return the stream of the response body
     */
    InputStream getInputStream() throws IOException;

    /**
     * Drops the connection at once.
     */
    void abort();

    void close();
}
