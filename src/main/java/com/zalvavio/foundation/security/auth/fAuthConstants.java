package com.zalvavio.foundation.security.auth;

import com.zalvavio.foundation.utils.fEnvironment;

/**
 * Settings shared by the authentication classes.
 */
public final class fAuthConstants {
    /**
     * True when debugging of "auth" is enabled: the login contexts and directory adapters then log
     * each step of an authentication (never passwords).
     */
    public static final boolean sDebug = fEnvironment.isDebugEnabled("auth");

    private fAuthConstants() {
    }
}
