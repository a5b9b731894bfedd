package com.zalvavio.foundation.drivers.configuration;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * Writes interface configurations to, and reads them from, the event streams (as in
 * RealmSpecific/adapters.nst). Each configuration is written as an int naming its kind followed by
 * the configuration's own fields.
 */
public final class fStreamHelper
{
    private static final int sSocket = 1;
    private static final int sSSL = 2;
    private static final int sHTTP = 3;
    private static final int sHTTPS = 4;
    private static final int sSharedMemory = 5;
    private static final int sRDMA = 6;

    private fStreamHelper()
    {
    }

    /**
     * @param config the configuration to write
     * @param out the stream
     * @throws IOException if the stream fails, or the configuration is of an unknown kind
     */
    public static void write(fDriverConfig config, fEventOutputStream out) throws IOException
    {
        out.writeInt(kindOf(config));
        config.writeExternal(out);
    }

    /**
     * @param in the stream
     * @return the next configuration written by {@link #write}
     * @throws IOException if the stream fails or names an unknown kind of configuration
     */
    public static fDriverConfig read(fEventInputStream in) throws IOException
    {
        int kind = in.readInt();
        fDriverConfig config;
        switch (kind)
        {
        case sSocket:
            config = new fSocketConfig("", "", 0);
            break;
        case sSSL:
            config = new fSSLConfig("", "", 0);
            break;
        case sHTTP:
            config = new fHTTPConfig("", "", 0);
            break;
        case sHTTPS:
            config = new fHTTPSConfig("", "", 0);
            break;
        case sSharedMemory:
            config = new fSharedMemoryConfig("", "", 0, 0, false);
            break;
        case sRDMA:
            config = new fRDMAConfig("", "", 0, false);
            break;
        default:
            throw new IOException("Unknown interface configuration type " + kind);
        }
        config.readExternal(in);
        return config;
    }

    private static int kindOf(fDriverConfig config) throws IOException
    {
        // subclasses before their superclasses
        if (config instanceof fHTTPSConfig)
        {
            return sHTTPS;
        }
        if (config instanceof fHTTPConfig)
        {
            return sHTTP;
        }
        if (config instanceof fSSLConfig)
        {
            return sSSL;
        }
        if (config instanceof fSocketConfig)
        {
            return sSocket;
        }
        if (config instanceof fSharedMemoryConfig)
        {
            return sSharedMemory;
        }
        if (config instanceof fRDMAConfig)
        {
            return sRDMA;
        }
        throw new IOException("Unknown interface configuration type " + config.getClass().getName());
    }
}
