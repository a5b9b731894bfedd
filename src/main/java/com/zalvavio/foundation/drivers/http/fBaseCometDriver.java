/*
 * Turns the payloads of successive HTTP requests into one framed byte stream that the driver's
 * reader consumes from a PipedInputStream. pushData accepts a request whose comet request number
 * passes the ordering check and writes a record into the paired PipedOutputStream: a 4-byte
 * big-endian length, the parameter bytes, then an '&' and the body when one is present. A
 * registered listener is signalled through dataReady, including for data queued before it
 * registered. Identity and security answers come from the wrapped HTTP driver's lower driver.
 */
package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.drivers.fAsyncReadListener;
import com.zalvavio.foundation.drivers.fHTTPInstanceDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.PipedInputStream;
import com.zalvavio.foundation.io.PipedOutputStream;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.security.fSubject;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicLong;

public abstract class fBaseCometDriver extends fHTTPInstanceDriver
{
    private static final byte[] packing = "&".getBytes();
    /**
     * Shared by all comet drivers; the first generated id suffix is 10, and each id containing ':'
     * takes the next value.
     */
    private static final AtomicLong sUniqueId = new AtomicLong(10);

    /**
     * Read only when a driver is constructed, so a new size affects only drivers created
     * afterwards.
     */
    static int sPipedBufferSize = 5 * 1024;

    protected final long myKey;
    final fServerHTTPBaseDriver myBase;
    final boolean corsSupport;

    private final PipedOutputStream myPos;
    private final byte[] myCookie;
    private final fHTTPDriver myDriver;
    private volatile String myId;
    /**
     * Not assigned in this class; while it is 0, pushData accepts every request.
     */
    int myNextRequestNumber;

    public static void setBufferSize(int aSize)
    {
        // Both bounds are exclusive: 1024 and 102400 are silently ignored, while 1025 is accepted.
        if (aSize > 1024 && aSize < 100 * 1024)
            sPipedBufferSize = aSize;
    }

    public static int getBufferSize()
    {
        return sPipedBufferSize;
    }

    private static String generateId(String prefix)
    {
        // replace everything after the first ':' with a unique id
        int s = prefix.indexOf(":");
        if (s != -1)
        {
            // For a lower id "host:7" with the counter at 10, this yields "host:10"; an id without
            // ':' is returned unchanged.
            prefix = prefix.substring(0, s) + ":" + sUniqueId.getAndIncrement();
        }

        return prefix;
    }

    /**
     * Creates a comet driver whose input stream is fed from the data pushed by HTTP requests.
     */
    fBaseCometDriver(fHTTPDriver aDriver, fLoginContext aCtx, fSubject aSubject, fHTTPHeader aHeader, fServerHTTPBaseDriver aBase)
    {
        super(aCtx);
        myBase = aBase;
        myKey = aHeader.getLongCookie();
        myCookie = aHeader.getCookie();
        // The input stream must be set first, because the piped output stream is connected to it
        // through getInputStream().
        setInputStream(new PipedInputStream(sPipedBufferSize));
        myPos = new PipedOutputStream((PipedInputStream) getInputStream());
        mySubject = aSubject;
        myDriver = aDriver;
        corsSupport = aHeader.isCORSSupport();
    }

    public boolean sendTimeOutEvent()
    {
        return false;
    }

    @Override
    public boolean isSecure()
    {
        return myDriver.isSecure();
    }

    @Override
    public boolean isRequireClientAuth()
    {
        return false;
    }

    @Override
    public boolean isNative()
    {
        return false;
    }

    public void setTimeout(int aTimeout)
    {
    }

    public void registerListener(fAsyncReadListener aListener) throws Exception
    {
        super.registerListener(aListener);
        // pushData signals only a listener that is already registered, so bytes pushed earlier are
        // announced here or the listener would never learn of them.
        if (getInputStream().available() != 0)
        {
            myListener.dataReady();
        }
    }

    @Override
    public void close() throws IOException
    {
        // Returns early once the driver is marked closed; the mark is set before any teardown
        // starts.
        if (isClosed())
        {
            return;
        }
        if (fConstants.logger.isDebugEnabled())
        {
            fConstants.logger.debug("Protocol: " + this.getProtocolIdentifier() + ": " + getId() + " disconnected.");
        }
        
        setClosed(true);
        myBase.closeDriver(this);
        getInputStream().close();
        super.close();
        myPos.close();
        getOutputStream().close();
        if (myListener != null)
            myListener.close();
        setOutputStream(null);
    }
    @Override
    public fSubject getSubject()
    {
        return mySubject;

    }
    @Override
    public void setSubject(fSubject aSubject)
    {
        mySubject = aSubject;
    }

    @Override
    public boolean pushData(InputStream aIS, fHTTPDriver aDriver, fHTTPHeader aHeader) throws IOException
    {
        // A request is accepted when its number exceeds myNextRequestNumber or when
        // myNextRequestNumber is 0; with myNextRequestNumber 3, request 3 is skipped and request 4
        // is pushed. Skipped requests still return true.
        boolean ret = (aHeader.cometRequestNumber() > myNextRequestNumber || myNextRequestNumber == 0);

        if (aHeader.getParametersEndIndex() == -1)
        {
            throw new IOException("Received request but no parameters found in request");
        }
        // loadRemaining runs before the acceptance flag is consulted, so skipped requests go
        // through it too.
        aHeader.loadRemaining(aIS);
        if (ret)
        {
            if (aHeader.ContentLength() > 0)
            {
                pushData(aHeader.getBuffer(), aHeader.getParametersStartIndex(), aHeader.getParametersEndIndex() - aHeader.getParametersStartIndex(),
                         aHeader.getEndoOfHeaderLocation(), aHeader.ContentLength());
            } else
            {
                // A body start of -1 with length 0 tells the framing method that no '&' and no
                // body follow.
                pushData(aHeader.getBuffer(), aHeader.getParametersStartIndex(), aHeader.getParametersEndIndex() - aHeader.getParametersStartIndex(), -1,
                         0);
            }
        }
        return true;
    }

    /**
     * Synchronized so that records from concurrent requests go into the pipe whole and never
     * interleave.
     */
    synchronized void pushData(byte[] aBuffer, int aParmStart, int aParmLen, int aBPStart, int aBPLen) throws IOException
    {
        // The length counts the parameters plus, when a body is present, the '&' separator and the
        // body: 10 parameter bytes and a 20-byte body give 31, while with aBPStart -1 it is just
        // aParmLen.
        int ret = aParmLen + (aBPStart > 0 ? aBPLen + 1 : 0);
        pushSize(ret);
        // The listener is signalled once the length prefix is in the pipe, before the payload
        // bytes are written.
        if (myListener != null)
            myListener.dataReady();
        pushAll(aBuffer, aParmStart, aParmLen);
        if (aBPStart > -1)
        {
            pushAll(packing, 0, 1);
            pushAll(aBuffer, aBPStart, aBPLen);
        }
    }

    private void pushSize(int anInt) throws IOException
    {
        // Big-endian order: a length of 31 goes out as 0x00 0x00 0x00 0x1F.
        myPos.write(((anInt >> 24) & 0xFF));
        myPos.write(((anInt >> 16) & 0xFF));
        myPos.write(((anInt >> 8) & 0xFF));
        myPos.write((anInt & 0xFF));
        myPos.flush();
    }

    private void pushAll(byte[] aBuffer, int aStart, int aLen) throws IOException
    {
        myPos.write(aBuffer, aStart, aLen);
        myPos.flush();
    }

    @Override
    public long getKey()
    {
        return myKey;
    }

    @Override
    public byte[] getCookieAsBytes()
    {
        return myCookie;
    }

    @Override
    public String getId()
    {
        // The volatile field is read once into a local; the id is derived from the lower driver's
        // id on first use and then cached.
        String id = myId;
        if (id == null)
        {
            id = generateId(myDriver.getLowerDriver().getId());
            myId = id;
        }
        return id;
    }

    @Override
    public String getLocalId()
    {
        return myDriver.getLowerDriver().getLocalId();
    }

    @Override
    public int getLocalPort()
    {
        return myDriver.getLowerDriver().getLocalPort();
    }

    public boolean isCORSSupport()
    {
        return corsSupport;
    }

}
