package com.zalvavio.foundation.security.login.client;

import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.fLoginResponse;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zalvavio.foundation.security.login.ServerCompletedLoginResponse;
import com.zalvavio.foundation.security.login.events.ConnectHeader;

/**
 * Hands out the login context for a client connection. At first it negotiates the login with the
 * server ({@link ClientLoginContextNegotiator}). After {@link #reset()} it hands out plain
 * contexts that exchange nothing: the client side of a server whose login is bypassed
 * (ServerLoginContextFactory.bypassLoginContext), as the transport API sets up both.
 */
public final class ClientLoginContextFactory {
    private static volatile boolean sPlain = false;

    private ClientLoginContextFactory() {
    }

    /**
     * @param header the connect header to offer the server
     * @param username the user, or null/empty for the account running this process
     * @param password the password (which asks for SASL), or null
     * @param principals extra principals, or null
     * @return the context
     */
    public static AbstractClientLoginContext getInstance(ConnectHeader header, String username, String password, String[] principals) {
        if (sPlain) {
            return new PlainClientLoginContext(header, username, principals);
        }
        return new ClientLoginContextNegotiator(header, username, password, principals);
    }

    /**
     * Resets the factory to plain links: the contexts it hands out from now on do no login exchange.
     */
    public static void reset() {
        sPlain = true;
    }

    /**
     * A context that exchanges nothing: it sets the client's subject on the driver and takes the
     * link as logged in, speaking the first release of the header.
     */
    private static final class PlainClientLoginContext extends AbstractClientLoginContext {
        private final ConnectHeader myHeader;

        PlainClientLoginContext(ConnectHeader header, String username, String[] principals) {
            super(username, principals);
            myHeader = header;
        }

        @Override
        public fLoginResponse login(fDriver driver, fEventInputStream in, fEventOutputStream out) {
            updateSubject(driver);
            ReleaseIdentifiers release = myHeader.getSupportedReleases().isEmpty()
                    ? ReleaseIdentifiers.HIGHEST_SUPPORT_RELEASE
                    : myHeader.getSupportedReleases().get(0);
            return new ServerCompletedLoginResponse(release, myHeader.getConnectionMode(), release.getReleaseIdentifier());
        }
    }
}
