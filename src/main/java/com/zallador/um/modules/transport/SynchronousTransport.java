package com.zallador.um.modules.transport;

import com.zalvavio.foundation.drivers.fDriver;
import com.zallador.um.modules.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SynchronousTransport implements Transport
{

    private final fDriver driver;

    protected SynchronousTransport(fDriver driver)
    {
        this.driver = driver;
    }

    @Override
    public boolean isClosed()
    {
        return driver.isClosed();
    }

    @Override
    public void close()
    {
        try {
            driver.close();
        }
        catch (IOException e) {
            Logger.getLogger().log(e);
        }
    }

    /**
     * The InputStream for blocking reads on the transport. This is not synchronized meaning other concurrent operations
     * can occur on other threads.
     *
     * @return The InputStream for reading.
     */
    public InputStream getInputStream()
    {
        return driver.getInputStream();
    }

    /**
     * The OutputStream for blocking writes on the transport. This is not synchronized meaning other concurrent
     * operations can occur on other threads.
     *
     * @return The OutputStream for writing.
     */
    public OutputStream getOutputStream()
    {
        return driver.getOutputStream();
    }
}
