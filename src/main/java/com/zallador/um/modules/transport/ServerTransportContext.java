/*
 * Abstract base for server transport contexts: async is refused unless a subclass overrides
 * enableAsync, and subclasses supply the driver config and validation.
 */
package com.zallador.um.modules.transport;

import com.zalvavio.foundation.drivers.configuration.fDriverConfig;

public abstract class ServerTransportContext extends TransportContext
{

    public void enableAsync() {
        throw new IllegalStateException("Async is not supported on this transport");
    }

    /**
     * Rejects a null or empty adapter, for example "", with IllegalStateException.
     */
    protected static void checkAdapter(final String adapter)
    {
        if (adapter == null || adapter.isEmpty()) {
            throw new IllegalStateException(URL_PARSE_ERROR + " No adapter supplied. " + URL_USAGE);
        }
    }

    public abstract fDriverConfig getConfig();

    @Override
    protected abstract void validate() throws IllegalArgumentException;
}
