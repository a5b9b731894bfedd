package com.zalvavio.foundation.security.login.events;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.login.AuthenticationMode;
import com.zalvavio.foundation.security.login.ConnectionMode;
import com.zalvavio.foundation.security.login.ReleaseIdentifier;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The header each side sends at the start of the UM handshake. The client offers the
 * authentication mode it wants, the releases it can speak and what it is; the server answers with
 * the mode it chose, the one release selected (UNKNOWN if there is none in common) and UM_SERVER
 * (UNKNOWN if it cannot serve the client). Each header also carries the release its writer runs
 * and a map of extra fields.
 * <p>
 * Releases travel as full release identifiers and are matched on reading by protocol and fix, so
 * a release this side does not know reads as UNKNOWN.
 */
public class ConnectHeader implements fExternalable {
    private AuthenticationMode myAuthenticationMode;
    private List<ReleaseIdentifiers> mySupportedReleases;
    private ConnectionMode myConnectionMode;
    private HeaderMap myHeaderMap;
    private ReleaseIdentifier myRemoteReleaseVersion;

    /**
     * An empty header, to be filled by {@link #readExternal}.
     */
    public ConnectHeader() {
        this(AuthenticationMode.UNKNOWN, Collections.emptyList(), ConnectionMode.UNKNOWN, new HeaderMap());
    }

    /**
     * A header to send.
     *
     * @param authenticationMode the authentication mode asked for (client) or chosen (server)
     * @param supportedReleases the releases offered (client) or selected (server)
     * @param connectionMode what the writer is (client) or whether it serves the client (server)
     * @param headerMap extra fields
     */
    public ConnectHeader(AuthenticationMode authenticationMode, List<ReleaseIdentifiers> supportedReleases,
            ConnectionMode connectionMode, HeaderMap headerMap) {
        myAuthenticationMode = authenticationMode;
        mySupportedReleases = new ArrayList<>(supportedReleases);
        myConnectionMode = connectionMode;
        myHeaderMap = headerMap;
        myRemoteReleaseVersion = ReleaseIdentifiers.UNKNOWN.getReleaseIdentifier();
    }

    public AuthenticationMode getAuthenticationMode() {
        return myAuthenticationMode;
    }

    public ConnectionMode getConnectionMode() {
        return myConnectionMode;
    }

    /**
     * @return the releases offered or selected, in the writer's order
     */
    public List<ReleaseIdentifiers> getSupportedReleases() {
        return Collections.unmodifiableList(mySupportedReleases);
    }

    /**
     * @return the release the writer of a header that was read runs (UNKNOWN before reading)
     */
    public ReleaseIdentifier getRemoteReleaseVersion() {
        return myRemoteReleaseVersion;
    }

    @Override
    public void writeExternal(fEventOutputStream out) throws IOException {
        out.writeInt(myAuthenticationMode.getCode());
        out.writeInt(myConnectionMode.getCode());
        ReleaseIdentifiers.HIGHEST_SUPPORT_RELEASE.getReleaseIdentifier().writeExternal(out);
        out.writeInt(mySupportedReleases.size());
        for (ReleaseIdentifiers release : mySupportedReleases) {
            release.getReleaseIdentifier().writeExternal(out);
        }
        myHeaderMap.writeExternal(out);
    }

    @Override
    public void readExternal(fEventInputStream in) throws IOException {
        myAuthenticationMode = AuthenticationMode.fromCode(in.readInt());
        myConnectionMode = ConnectionMode.fromCode(in.readInt());
        ReleaseIdentifier remote = new ReleaseIdentifier();
        remote.readExternal(in);
        myRemoteReleaseVersion = remote;
        int count = in.readInt();
        if (count < 0) {
            throw new IOException("Invalid release count " + count);
        }
        List<ReleaseIdentifiers> releases = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            ReleaseIdentifier release = new ReleaseIdentifier();
            release.readExternal(in);
            releases.add(resolve(release));
        }
        mySupportedReleases = releases;
        HeaderMap headerMap = new HeaderMap();
        headerMap.readExternal(in);
        myHeaderMap = headerMap;
    }

    private static ReleaseIdentifiers resolve(ReleaseIdentifier release) {
        if (release.getFix() < 0) {
            return ReleaseIdentifiers.UNKNOWN;
        }
        ReleaseIdentifiers known = ReleaseIdentifiers.lookup(release.getProtocol(), release.getFix());
        return known == null ? ReleaseIdentifiers.UNKNOWN : known;
    }

    @Override
    public String toString() {
        return "ConnectHeader[auth=" + myAuthenticationMode + ", mode=" + myConnectionMode + ", releases=" + mySupportedReleases
                + ", remote=" + myRemoteReleaseVersion + ", headers=" + myHeaderMap + "]";
    }
}
