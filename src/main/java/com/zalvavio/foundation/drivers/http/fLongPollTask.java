package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.fConstants;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A parked long-poll flush request: when it falls due (or its driver closes) the driver answers
 * the request with whatever it has buffered. A task answers its request once only.
 */
public class fLongPollTask implements Runnable
{
    private final fLongPollDriver myDriver;
    private final fHTTPDriver myBase;
    private final fHTTPHeader myRequest;
    private final AtomicBoolean hasRun = new AtomicBoolean(false);
    private volatile long myTimeout;

    public fLongPollTask(fLongPollDriver driver, fHTTPDriver base, fHTTPHeader request)
    {
        myDriver = driver;
        myBase = base;
        myRequest = request;
    }

    /**
     * @param timeout when the task falls due, in ms since the epoch
     */
    public void setTimeout(long timeout)
    {
        myTimeout = timeout;
    }

    long getTimeout()
    {
        return myTimeout;
    }

    @Override
    public void run()
    {
        if (!hasRun.compareAndSet(false, true))
        {
            return;
        }
        try
        {
            myDriver.flushIO(myBase, myRequest);
        }
        catch (IOException e)
        {
            fConstants.logger.debug(e);
        }
    }
}
