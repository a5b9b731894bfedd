package com.zalvavio.foundation.security;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.login.ReleaseIdentifier;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;

import java.io.IOException;

/**
 * The plain login response: whether the remote side was authenticated, and whether the connection
 * was intercepted. The server writes it to the client at the end of a simple login; only the
 * authenticated flag travels, the interception is a local matter.
 */
public class fDefaultResponse implements fLoginResponse, fExternalable {
    private boolean isAuthenticated;
    private final boolean isIntercepted;

    /**
     * An unauthenticated response, to be filled by {@link #readExternal}.
     */
    public fDefaultResponse() {
        this(false, false);
    }

    public fDefaultResponse(boolean authenticated) {
        this(authenticated, false);
    }

    public fDefaultResponse(boolean authenticated, boolean intercepted) {
        isAuthenticated = authenticated;
        isIntercepted = intercepted;
    }

    @Override
    public boolean authenticated() {
        return isAuthenticated;
    }

    @Override
    public ReleaseIdentifier getRemoteRelease() {
        return ReleaseIdentifiers.UNKNOWN.getReleaseIdentifier();
    }

    @Override
    public boolean isIntercepted() {
        return isIntercepted;
    }

    @Override
    public void writeExternal(fEventOutputStream out) throws IOException {
        out.writeBoolean(isAuthenticated);
    }

    @Override
    public void readExternal(fEventInputStream in) throws IOException {
        isAuthenticated = in.readBoolean();
    }

    @Override
    public String toString() {
        return "fDefaultResponse[authenticated=" + isAuthenticated + ", intercepted=" + isIntercepted + "]";
    }
}
