package com.zalvavio.foundation.security.login;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.logger.fLogging;

/**
 * Constants of the login handshake.
 */
public final class Constants {
    /**
     * The bytes a client sends first to open the connect-header handshake. The first byte differs
     * from those of the legacy handshake (0x00, 0xFD, 0xFE), of HTTP request lines and of policy
     * requests, so the server can tell them apart.
     */
    public static final byte[] UM_HEADER_START = {(byte) 0xFC, 'U', 'M', 'H'};

    /**
     * The logger of the login classes.
     */
    public static final fLogging logger = fConstants.logger;

    private Constants() {
    }
}
