package com.zalvavio.foundation.drivers.http;

import java.util.Map;
import java.util.TreeMap;

/**
 * The extra headers an HTTP interface is configured to add to its responses, kept ready as one
 * block of header lines.
 */
public class fHTTPHeaderFactory
{
    private final int mySize;
    private final String myHeaders;

    /**
     * @param customHeaders header name to value
     */
    public fHTTPHeaderFactory(Map<String, String> customHeaders)
    {
        StringBuilder sb = new StringBuilder();
        int size = 0;
        if (customHeaders != null)
        {
            for (Map.Entry<String, String> header : new TreeMap<String, String>(customHeaders).entrySet())
            {
                sb.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
                size++;
            }
        }
        mySize = size;
        myHeaders = size == 0 ? null : sb.toString();
    }

    /**
     * @return how many headers are configured
     */
    public int getSize()
    {
        return mySize;
    }

    /**
     * @param userAgent the client's user agent; every agent gets the same headers
     * @return the header lines, each ending in CRLF, or null if none are configured
     */
    public String getHeaders(String userAgent)
    {
        return myHeaders;
    }
}
