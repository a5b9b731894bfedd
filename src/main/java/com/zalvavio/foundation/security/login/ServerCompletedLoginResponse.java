package com.zalvavio.foundation.security.login;

import com.zalvavio.foundation.security.fLoginResponse;

/**
 * The response of a completed UM login: the remote side is authenticated, and the release both
 * sides speak, the remote's connection mode and the remote's own release are known.
 */
public class ServerCompletedLoginResponse implements fLoginResponse {
    private final ReleaseIdentifiers myRelease;
    private final ConnectionMode myConnectionMode;
    private final ReleaseIdentifier myRemoteRelease;

    /**
     * @param release the release negotiated for the connection
     * @param connectionMode the kind of endpoint the remote is
     * @param remoteRelease the release the remote runs
     */
    public ServerCompletedLoginResponse(ReleaseIdentifiers release, ConnectionMode connectionMode, ReleaseIdentifier remoteRelease) {
        myRelease = release;
        myConnectionMode = connectionMode;
        myRemoteRelease = remoteRelease;
    }

    @Override
    public boolean authenticated() {
        return true;
    }

    @Override
    public ReleaseIdentifier getRemoteRelease() {
        return myRemoteRelease;
    }

    @Override
    public boolean isIntercepted() {
        return false;
    }

    @Override
    public String toString() {
        return "ServerCompletedLoginResponse[release=" + myRelease + ", mode=" + myConnectionMode + ", remote=" + myRemoteRelease + "]";
    }
}
