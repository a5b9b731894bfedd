package com.zalvavio.foundation.security.login.server;

import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.auth.fAuthenticationException;
import com.zalvavio.foundation.security.fLoginResponse;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.security.login.ConnectionMode;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zalvavio.foundation.security.login.ServerCompletedLoginResponse;

/**
 * Hands out the login context for each server driver. Normally every connection is negotiated
 * ({@link ServerLoginContextNegotiator}). Once {@link #bypassLoginContext()} is called, as the
 * transport API does, connections of the non-HTTP protocols exchange nothing and are taken as
 * logged in; HTTP drivers keep the negotiator, which is what recognises their HTTP requests.
 */
public final class ServerLoginContextFactory {
    private static volatile boolean sBypass = false;

    private ServerLoginContextFactory() {
    }

    /**
     * From now on, hand out contexts that bypass the login for every non-HTTP protocol.
     */
    public static void bypassLoginContext() {
        sBypass = true;
    }

    /**
     * @param protocol the protocol of the server driver
     * @param isPolicyServerEnabled whether a socket policy request may arrive on the driver
     * @return the context for the driver's connections
     */
    public static AbstractServerLoginContext getContext(fConnectionDetails.PROTOCOL_IDENTIFIER protocol, boolean isPolicyServerEnabled) {
        boolean http = protocol == fConnectionDetails.PROTOCOL_IDENTIFIER.nhp || protocol == fConnectionDetails.PROTOCOL_IDENTIFIER.nhps;
        if (sBypass && !http) {
            return new BypassServerLoginContext();
        }
        return new ServerLoginContextNegotiator(isPolicyServerEnabled);
    }

    /**
     * A context that exchanges nothing: the connection is authenticated as an anonymous subject at
     * its remote address, speaking this server's highest release.
     */
    private static final class BypassServerLoginContext extends AbstractServerLoginContext {
        @Override
        public fLoginResponse login(fDriver driver, fEventInputStream in, fEventOutputStream out) {
            String host;
            try {
                host = getRemoteAddress(driver);
            } catch (fAuthenticationException e) {
                host = driver.getId(); // an ID without a port is the address itself
            }
            driver.setSubject(new fSubject("anonymous", host, true));
            ReleaseIdentifiers release = ReleaseIdentifiers.HIGHEST_SUPPORT_RELEASE;
            return new ServerCompletedLoginResponse(release, ConnectionMode.NATIVE_CLIENT, release.getReleaseIdentifier());
        }
    }
}
