package com.zalvavio.foundation.drivers;

import javax.net.ssl.SSLSession;

/**
 * A driver whose connection runs over SSL.
 */
public interface fSSLDriver
{
    /**
     * @return the SSL session of the connection, with the peer's certificates
     */
    SSLSession getSSLSession();
}
