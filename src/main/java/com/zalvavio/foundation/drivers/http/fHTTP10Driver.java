/*
 * Serves one HTTP/1.0 request per connection. The constructor wraps the lower driver's input and
 * hands the request straight to the parent server. The parent's handlers then answer through the
 * send methods, which write prebuilt header blocks plus per-request parts. Allocation is only a
 * flag, and deallocating closes the connection, so an allocated (streaming) connection lives until
 * its session deallocates it.
 */
package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.fConstants;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

/**
 * An HTTP/1.0 connection: it carries one request, handled as soon as the driver is made (the
 * server reuses the request header afterwards). A streamed response keeps the connection while
 * its session holds it; any other response ends the connection.
 */
public class fHTTP10Driver extends fBaseHTTPDriver
{
    /**
     * The Date in each prebuilt block is formatted once, when the class loads, and that same text
     * goes out in every response.
     */
    private static final byte[] sResetString = ("HTTP/1.0 205 reset\r\nDate: " + new Date()
            + "\r\nCache-Control: no-store,no-cache\r\nNrvResp: Invalid\r\nContent-Length: 0\r\n\r\n").getBytes();
    /**
     * The block stops before the closing blank line so that origin headers can follow;
     * sendOKHeaders finishes it with sEnd.
     */
    private static final byte[] sOKHeaders = ("HTTP/1.0 200 OK\r\nDate: " + new Date() + "\r\n" + sMyServerString
            + "Cache-Control: no-store,no-cache\r\nContent-Length: 0\r\nConnection: close\r\n").getBytes();
    /**
     * Ends mid-line at "Content-Type: "; sendInitOKHeaders writes the value next.
     */
    private static final byte[] sOKHeaderInit = ("HTTP/1.0 200 OK\r\nDate: " + new Date() + "\r\n" + sMyServerString
            + "Content-Type: ").getBytes();
    private static final byte[] sNoCacheHeader = "Cache-Control: no-cache\r\nPragma: no-cache\r\n".getBytes();

    /**
     * Handling happens inside the constructor, so the request is processed on the thread that
     * creates the driver.
     */
    fHTTP10Driver(fServerHTTPBaseDriver parent, fHTTPHeader header, fDriver base) throws Exception
    {
        super(parent, header, base);
        // The input stream is set before processRequest so that request handling already sees the
        // wrapped stream.
        setInputStream(createInputStream(myBase.getInputStream()));
        myParent.processRequest(header, this, myBase.getInputStream());
    }

    @Override
    public void allocate()
    {
        // Only sets the flag; the connection stays open until deallocate.
        isAllocated = true;
    }

    /**
     * The response is complete: an HTTP/1.0 connection ends with it.
     */
    @Override
    public void deallocate()
    {
        // The flag is cleared before closing, so it reads false even if close fails; that failure
        // is only debug-logged.
        isAllocated = false;
        try
        {
            close();
        }
        catch (IOException e)
        {
            fConstants.logger.debug(e);
        }
    }

    @Override
    public boolean isAllocated()
    {
        return isAllocated;
    }

    /**
     * closeConnection is not consulted: the prebuilt block always says Connection: close.
     */
    @Override
    public void sendOKHeaders(fHTTPHeader header, boolean closeConnection)
    {
        try
        {
            // Write failures are logged, not thrown, so the caller cannot tell whether the client
            // got the response.
            OutputStream out = getOutputStream();
            out.write(sOKHeaders);
            writeOrigin(out, header);
            out.write(sEnd);
            out.flush();
        }
        catch (Exception e)
        {
            fConstants.logger.error(e);
        }
    }

    @Override
    public void sendInitOKHeaders(fHTTPHeader header)
    {
        try
        {
            OutputStream out = getOutputStream();
            out.write(sOKHeaderInit);
            // Native clients take precedence; then SSE; any other request gets the JavaScript
            // content type.
            if (header.isNativeNirvana())
            {
                out.write(myParent.getContentEncoding());
            }
            else if (header.isCometSSE())
            {
                out.write(myParent.getContentEncodingJavascriptSSE());
            }
            else
            {
                out.write(myParent.getContentEncodingJavascript());
            }
            out.write(sEnd);
            // Only non-JavaScript clients receive the session cookie as a header line.
            if (!header.isJavascript())
            {
                out.write(sCookieHeader);
                out.write(header.getCookie());
                out.write(sEnd);
            }
            writeOrigin(out, header);
            // Custom headers are asked for only when some are configured, and are skipped if none
            // come back.
            if (myParent.getHeaderFactory().getSize() > 0)
            {
                String headers = myParent.getHeaderFactory().getHeaders(header.UserAgent());
                if (headers != null)
                {
                    out.write(headers.getBytes());
                }
            }
            if (header.isJavascript() || header.isForwarded())
            {
                out.write(sNoCacheHeader);
            }
            // This sEnd ends the header block; any padding after it is body.
            out.write(sEnd);
            if (!header.isJavascript())
            {
                // Non-JavaScript clients get sNonWebPadding as the start of the body.
                out.write(sNonWebPadding);
            }
            out.flush();
        }
        catch (Exception e)
        {
            fConstants.logger.error(e);
        }
    }

    @Override
    public void sendNotOKHeaders()
    {
        try
        {
            // Failures are ignored, because the caller closes the connection right after this.
            getOutputStream().write(sResetString);
            getOutputStream().flush();
        }
        catch (Exception e)
        {
            // the client has gone
        }
    }
}
