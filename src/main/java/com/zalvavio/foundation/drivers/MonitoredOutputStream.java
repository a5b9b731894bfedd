package com.zalvavio.foundation.drivers;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes writes through to the driver's stream and reports the bytes written to the driver, for
 * bandwidth monitoring.
 */
public class MonitoredOutputStream extends FilterOutputStream
{
    private final fDriver myDriver;

    public MonitoredOutputStream(OutputStream out, fDriver driver)
    {
        super(out);
        myDriver = driver;
    }

    @Override
    public void write(int value) throws IOException
    {
        out.write(value);
        myDriver.updateSent(1);
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException
    {
        out.write(buffer, offset, length);
        myDriver.updateSent(length);
    }
}
