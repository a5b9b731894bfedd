/*
 * Shared base for transport contexts, providing URL error message fragments and a port range check
 * while leaving validation and async support to subclasses.
 */
package com.zallador.um.modules.transport;

public abstract class TransportContext
{
    protected static final String URL_PARSE_ERROR = "Error parsing URL. ";
    protected static final String URL_USAGE = "Please supply url in the form <protocol>://<adapter/host>:<port>. ";


    /**
     * Accepts ports 1 through 65535 inclusive, so 0 or 65536 throws.
     */
    protected static void checkPort(final int port) throws IllegalArgumentException {
        if (port < 1 || port > 65535) {
            throw new IllegalStateException(URL_PARSE_ERROR + " Invalid port supplied. " + URL_USAGE);
        }
    }

    protected abstract void validate();

    public abstract boolean supportsAsync();
}
