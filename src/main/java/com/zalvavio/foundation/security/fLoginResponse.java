package com.zalvavio.foundation.security;

import com.zalvavio.foundation.security.login.ReleaseIdentifier;

/**
 * The outcome of a login exchange on a driver, as returned by {@link fLoginContext#login}.
 */
public interface fLoginResponse {

    /**
     * @return true if the remote side was authenticated
     */
    boolean authenticated();

    /**
     * @return the release the remote side runs, or the UNKNOWN release when the exchange did not tell it
     */
    ReleaseIdentifier getRemoteRelease();

    /**
     * @return true if the connection was taken over by an interceptor (or a policy request) instead of
     *         logging in, so it must not be handed to the accept handler
     */
    boolean isIntercepted();
}
