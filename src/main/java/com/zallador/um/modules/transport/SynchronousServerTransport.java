package com.zallador.um.modules.transport;

import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fServerDriver;
import com.zallador.um.modules.log.Logger;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * An open server transport that exposes synchronous IO streams.
 */
public class SynchronousServerTransport implements ServerTransport
{

    private final fServerDriver driver;
    private final BlockingQueue<fDriver> acceptQueue;

    private volatile boolean isClosed = false;

    public SynchronousServerTransport(fServerDriver driver, BlockingQueue<fDriver> acceptQueue)
    {
        this.driver = driver;
        this.acceptQueue = acceptQueue;
    }

    @Override
    public void close()
    {
        try {
            isClosed = true;
            driver.close();
        }
        catch (IOException e) {
            Logger.getLogger().log(e);
        }
    }

    /**
     * Accept the next client connection. This method blocks until a connection has been established or the
     * transport is closed.
     *
     * @return The next connected client.
     */
    public SynchronousTransport accept() throws IOException
    {
        fDriver driver = null;
        while (driver == null && !isClosed) {
            try {
                driver = acceptQueue.poll(1, TimeUnit.SECONDS);
            }
            catch (InterruptedException e) {
                //should not be interrupted, go round again
            }
        }
        if (driver == null) {
            throw new IOException("Transport closed");
        }
        return new SynchronousTransport(driver);
    }
}
