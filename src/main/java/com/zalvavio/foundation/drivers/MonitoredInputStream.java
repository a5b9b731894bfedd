package com.zalvavio.foundation.drivers;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Passes reads through to the driver's stream and reports the bytes read to the driver, for
 * bandwidth monitoring.
 */
public class MonitoredInputStream extends FilterInputStream
{
    private final fDriver myDriver;

    public MonitoredInputStream(InputStream in, fDriver driver)
    {
        super(in);
        myDriver = driver;
    }

    @Override
    public int read() throws IOException
    {
        int value = in.read();
        if (value != -1)
        {
            myDriver.updateReceived(1);
        }
        return value;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException
    {
        int read = in.read(buffer, offset, length);
        if (read > 0)
        {
            myDriver.updateReceived(read);
        }
        return read;
    }
}
