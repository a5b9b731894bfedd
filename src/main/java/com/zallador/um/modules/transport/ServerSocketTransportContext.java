/*
 * Holds the settings for a plain socket server transport: the nested builder gathers port,
 * adapter, buffer sizes and an auth timeout, either through chained setters or from a URL's host,
 * port and query, and build() copies them into an fSocketConfig. The constructor validates port
 * and adapter straight after copying, so bad values surface at build time. getConfig hands that
 * same config object to the driver layer. enableAsync changes it in place, and
 * TransportFactory.bind calls enableAsync before passing getConfig to the server driver factory.
 */
package com.zallador.um.modules.transport;

import com.zalvavio.foundation.drivers.configuration.fBaseDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fSocketConfig;
import com.zalvavio.foundation.drivers.fConnectionDetails;

import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A server context for creating server sockets. Server socket transport supports a number of configuration options.
 */
public class ServerSocketTransportContext extends ServerTransportContext
{
    protected final fSocketConfig config;

    private ServerSocketTransportContext(Builder builder)
    {
        // Supplies a fresh config with the NSP protocol identifier, an empty adapter and port 0;
        // the builder's values then overwrite adapter and port.
        this(builder, new fSocketConfig("NSP", fConnectionDetails.PROTOCOL_IDENTIFIER.nsp, "", 0, false));
    }

    protected ServerSocketTransportContext(Builder builder, fSocketConfig config)
    {
        // A subclass passing its own fSocketConfig gets the same builder values and the raw
        // adapter alias written into it.
        this.config = config;
        this.config.setAdapterAlias("raw");
        this.config.setPort(builder.getPort());
        this.config.setAdapter(builder.getAdapter());
        this.config.setReadBufferSize(builder.getReadBufferSize());
        this.config.setWriteBufferSize(builder.getWriteBufferSize());
        this.config.setAuthTimeOut(builder.getTimeout());

        // Runs last so it checks the builder's port and adapter rather than the placeholder
        // values. Because validate is overridable, a subclass override runs here before that
        // subclass's constructor body.
        validate();
    }

    public final String getAdapter()
    {
        return config.getAdapter();
    }

    public final int getPort()
    {
        return config.getPort();
    }

    public final int getReadBufferSize()
    {
        return config.getReadBufferSize();
    }

    public final int getWriteBufferSize()
    {
        return config.getWriteBufferSize();
    }

    @Override
    public void enableAsync() {
        // Only switches NIO on; nothing in this class switches it back off.
        config.setAllowNIO(true);
    }

    @Override
    protected void validate() {
        ServerSocketTransportContext.checkPort(config.getPort());
        ServerSocketTransportContext.checkAdapter(config.getAdapter());
    }

    @Override
    public boolean supportsAsync()
    {
        return true;
    }

    @Override
    public final fBaseDriverConfig getConfig()
    {
        return config;
    }

    /**
     * Builder class for ServerSocketTransportContext.
     *
     * @see ServerSocketTransportContext
     */
    public static class Builder extends ServerContextBuilder
    {

        private int myPort;
        private String myAdapter;
        /**
         * Both buffer defaults are 1310720, that is 1280 × 1024, unless a withReadBufferSize or
         * withWriteBufferSize call replaces them.
         */
        private int readBufferSize = 1310720;
        private int writeBufferSize = 1310720;
        /**
         * Copied into the config as the auth timeout.
         */
        private int timeout = 0;

        protected Builder(URL url)
                throws InvocationTargetException, IllegalAccessException, MalformedURLException
        {
            parseQuery(url.getQuery());
            myAdapter = url.getHost();
            // java.net.URL returns -1 here when the URL names no port, and that value then reaches
            // checkPort during build.
            myPort = url.getPort();
        }

        public Builder() { }

        public Builder withPort(int port)
        {
            myPort = port;
            return this;
        }

        public int getPort() {
            return myPort;
        }


        public Builder withTimeout(int timeout)
        {
            this.timeout = timeout;
            return this;
        }

        public int getTimeout() {
            return timeout;
        }

        public Builder withAdapter(String host)
        {
            myAdapter = host;
            return this;
        }

        public String getAdapter() {
            return myAdapter;
        }

        public Builder withReadBufferSize(int size)
        {
            readBufferSize = size;
            return this;
        }

        public int getReadBufferSize() {
            return readBufferSize;
        }

        public int getWriteBufferSize() { return writeBufferSize; }

        public Builder withWriteBufferSize(int size)
        {
            writeBufferSize = size;
            return this;
        }

        @Override
        public ServerSocketTransportContext build()
        {
            return new ServerSocketTransportContext(this);
        }

    }
}
