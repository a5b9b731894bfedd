package com.zalvavio.foundation.security;

import java.net.SocketAddress;
import java.security.cert.Certificate;

/**
 * Decides whether a connecting client may proceed, from its address and the certificate chain it
 * presented (for example by checking the chain against a certificate revocation list).
 */
public interface fConnectionValidator {

    /**
     * @param connectingClient the client's address
     * @param certs the client's certificate chain, leaf first
     * @return true if the client may connect
     */
    boolean isValid(SocketAddress connectingClient, Certificate[] certs);
}
