package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.drivers.configuration.fHTTPConfig;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.drivers.http.fBaseHTTPDriver;
import com.zalvavio.foundation.drivers.http.fHTTPDriver;
import com.zalvavio.foundation.drivers.http.fHTTPHeader;
import com.zalvavio.foundation.drivers.http.fServerHTTPBaseDriver;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;

/**
 * The HTTP(S) server driver. A connect request opens a session (an fHTTPDSession) under a new
 * cookie, which is handed to the accept handler like any accepted driver; each later request
 * that carries the cookie pushes its body into that session. It parses the connections of the
 * socket driver it binds for its configuration.
 */
public class fServerHTTPDriver extends fServerHTTPBaseDriver
{
    private static final SecureRandom sRandom = new SecureRandom();

    public fServerHTTPDriver(fAcceptHandler handler, fHTTPConfig config, fStatusHandler statusHandler) throws IOException
    {
        super(handler, config);
        setStatusHandler(statusHandler);
        myServerDriver = fServerDriverFactory.getServerDriver(config, this, null);
    }

    protected void handleConnectPacket(fHTTPHeader header, fHTTPDriver driver) throws Exception
    {
        byte[] cookie = fStringByteConverter.convert(myCookieId + Long.toHexString(sRandom.nextLong()));
        header.setCookie(cookie);
        long key = header.getLongCookie();
        fHTTPDSession session = new fHTTPDSession((fBaseHTTPDriver) driver, myLoginCtx, null, key, header.ClientHostName(), this, cookie);
        mySessions.put(key, session);
        driver.allocate();
        driver.sendInitOKHeaders(header);
        myAcceptHandler.accept(session, this);
    }

    protected void handleRequestPacket(fHTTPHeader header, fHTTPDriver driver, InputStream eventInput) throws Exception
    {
        fDriver session = header.hasCookie() ? mySessions.get(header.getLongCookie()) : null;
        if (!(session instanceof fHTTPInstanceDriver) || !((fHTTPInstanceDriver) session).pushData(eventInput, driver, header))
        {
            driver.sendNotOKHeaders();
            driver.close();
        }
    }
}
