/*
 * Decides how a newly accepted connection is handled by reading its first bytes, then runs the
 * matching login and reports the negotiated release and connection mode. login reads one byte and
 * passes it, with any bytes already available, to a chain of checks for HTTP, a web policy
 * request, a registered connection interceptor and the native header. Each check reads ahead
 * through readInMore and pushes unmatched bytes back so the next check sees the same data. Native
 * clients exchange ConnectHeader objects to agree on authentication mode and release, and other
 * clients use a one-byte legacy handshake. The chosen mode picks a SASL or simple login context
 * that performs the authentication.
 */
package com.zalvavio.foundation.security.login.server;

import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.http.HttpHeaderDefinitions;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.intercept.InterceptHandlers;
import com.zalvavio.foundation.intercept.PolicyServerIntercept;
import com.zalvavio.foundation.io.fConnectionInterception;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.auth.fAuthentication;
import com.zalvavio.foundation.security.auth.fAuthenticationException;
import com.zalvavio.foundation.security.fDefaultResponse;
import com.zalvavio.foundation.security.fLoginResponse;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.security.login.AuthenticationMode;
import com.zalvavio.foundation.security.login.ConnectionMode;
import com.zalvavio.foundation.security.login.Constants;
import com.zalvavio.foundation.security.login.ReleaseIdentifier;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zalvavio.foundation.security.login.ServerCompletedLoginResponse;
import com.zalvavio.foundation.security.login.events.ConnectHeader;
import com.zalvavio.foundation.security.login.events.HeaderMap;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;

public class ServerLoginContextNegotiator extends AbstractServerLoginContext {
    /**
     * When false, checkForPolicyRequest returns at once, so the policy header is never tested and
     * the bytes go straight on to the interceptor and native checks.
     */
    private final boolean isPolicyServerEnabled;

    public ServerLoginContextNegotiator(boolean isPolicyServerEnabled) {
        this.isPolicyServerEnabled = isPolicyServerEnabled;
    }

    @Override
    public fLoginResponse login(fDriver driver, fEventInputStream in, fEventOutputStream out) throws IOException, fAuthenticationException {
        fSubject clientCertifiedSubject=null;
        AuthenticationMode mode = AuthenticationMode.UNKNOWN;
        ConnectionMode connectionMode = ConnectionMode.UNKNOWN;
        ReleaseIdentifier remoteReleaseVersion = ReleaseIdentifiers.UNKNOWN.getReleaseIdentifier();
        ReleaseIdentifiers releaseIdentifiers = ReleaseIdentifiers.UNKNOWN;
        boolean useLegacyHandshake = false;
        // This first byte is consumed here and passed by value to every check; a check that does
        // not match pushes back only the bytes after it, so it stays consumed unless the legacy
        // path pushes it back.
        byte readByte = in.readByte();

        // Taken before any login runs, from the subject the driver built during client
        // authentication, so it can be compared with the logged-in user once login succeeds.
        if (driver.isRequireClientAuth()) clientCertifiedSubject = driver.getSubject();
        // An HTTP request comes back as an unauthenticated response, with all of its bytes, the
        // first included, pushed back onto the stream.
        if (checkForHTTPHeader(readByte, in))
            return new fDefaultResponse(false);

        // Policy and interceptor matches return a response whose second flag is true; the check
        // has already dealt with the connection, so no login runs.
        if (checkForPolicyRequest(readByte, driver, in, out))
            return new fDefaultResponse(false, true);
        if (checkForDriverIntercept(readByte, driver, in, out))
            return new fDefaultResponse(false, true);

        // On a match the native header bytes stay consumed, so ConnectHeader.readExternal starts
        // right after them.
        boolean nativeUM = checkForNativeUM(readByte, in);
        if (nativeUM) {
            final ConnectHeader clientConnectHeader = new ConnectHeader();
            clientConnectHeader.readExternal(in);
            mode = clientConnectHeader.getAuthenticationMode();
            connectionMode = clientConnectHeader.getConnectionMode();
            remoteReleaseVersion  = clientConnectHeader.getRemoteReleaseVersion();

            // Picks the highest release both sides support: the client's list is filtered to the
            // server's set and the greatest by enum order wins. For example, if the client offers
            // three releases and the server supports only the lower two, the higher of those two
            // is chosen; with no overlap the result is UNKNOWN.
            releaseIdentifiers = clientConnectHeader.getSupportedReleases().stream()
                    .filter(ReleaseIdentifiers.getServerSupportedReleases()::contains)
                    .max(Comparator.naturalOrder())
                    .orElse(ReleaseIdentifiers.UNKNOWN);
            // A client that states no mode gets SASL when authentication is mandatory and NONE
            // otherwise, so the switch below never sees UNKNOWN on this path.
            if (mode == AuthenticationMode.UNKNOWN) {
                if (fAuthentication.authenticationMandatory) {
                    mode = AuthenticationMode.SASL;
                } else {
                    mode = AuthenticationMode.NONE;
                }
            }
            // The reply is written and flushed even when no release matched, with UNKNOWN as the
            // connection mode, so the client gets the server's answer before the exception ends
            // the login.
            final ConnectionMode serverConnectionMode = (releaseIdentifiers == ReleaseIdentifiers.UNKNOWN)
                    ? ConnectionMode.UNKNOWN
                    : ConnectionMode.UM_SERVER;
            final ConnectHeader serverConnectHeader = new ConnectHeader(
                    mode, // Selected auth mode
                    Collections.singletonList(releaseIdentifiers), // Only one available release
                    serverConnectionMode, // Preliminary connection mode sent to the client.
                    new HeaderMap()); // An empty header map
            serverConnectHeader.writeExternal(out);
            out.flush();
            if (releaseIdentifiers == ReleaseIdentifiers.UNKNOWN) {
                throwUnsupportedMessagingVersionRequested(clientConnectHeader.getSupportedReleases().toString());
            }
        } else {
            // Legacy handshake, only enums
            useLegacyHandshake = true; // In any case this is legacy
            // Compression is switched off on both streams for legacy peers before any further data
            // is read or written.
            in.setCanCompressBinary(false);
            out.setCanCompressBinary(false);
            // In the legacy handshake the first byte itself selects the mode: 0xFE means SASL and
            // stays consumed, and 0xFD is refused outright.
            if (readByte == (byte) 0xFE) {
                mode = AuthenticationMode.SASL;
            } else if (readByte == (byte) 0xFD) {
                // Legacy client JAAS handshake is rejected
                throw new fAuthenticationException("Legacy client JAAS authentication is not supported since v10.11");
            } else {
                // Any other byte is pushed back so the login context reads it as part of its own
                // data. Only 0x00 selects NONE; any other value leaves the mode UNKNOWN, which the
                // switch below rejects.
                in.rollback(readByte);
                if (readByte == 0x00) {
                    mode = AuthenticationMode.NONE;
                }
            }
        }

        AbstractServerLoginContext loginContext;
        switch(mode) {
            case SASL:
                loginContext = new SASLServerLoginContext();
                break;
            case NONE:
                loginContext = new SimpleServerLoginContext();
                break;
            default:
                throw new fAuthenticationException("Unsupported authentication mode requested");
        }
        // The checks below read the driver's subject, so they see whatever subject this login left
        // on the driver.
        final fLoginResponse resp = loginContext.login(driver, in, out);
        // The place where resp can be or client or server logged in.
        if (driver.getSubject().getName().contains("realm-")) {
            // I am the server
            connectionMode = ConnectionMode.UM_SERVER;
        } else {
            // Peers whose subject name does not contain realm- are treated as clients. Only legacy
            // clients send their release, as a single byte after login; native clients keep the
            // values negotiated earlier.
            if (useLegacyHandshake) {
                // Legacy handshake
                connectionMode = ConnectionMode.NATIVE_CLIENT;
                final int encodedReleaseVersion = in.read();
                releaseIdentifiers = ReleaseIdentifiers.lookup(encodedReleaseVersion, 0);
                remoteReleaseVersion = releaseIdentifiers.getReleaseIdentifier();
                if (!ReleaseIdentifiers.getServerSupportedReleases().contains(releaseIdentifiers)) {
                    // When the lookup yields UNKNOWN, the raw byte value is reported instead of a
                    // release name, e.g. [Unknown Release: 7].
                    final String r = (releaseIdentifiers == ReleaseIdentifiers.UNKNOWN) ?
                            "[Unknown Release: " + encodedReleaseVersion + "]"  : releaseIdentifiers.toString();
                    throwUnsupportedMessagingVersionRequested(r);
                }
            }
        }

        // A successful login is replaced by a ServerCompletedLoginResponse carrying the negotiated
        // release and connection mode; a failed one is returned as the delegate produced it.
        if (resp.authenticated()) {
            // With client-certificate authentication and JAAS disabled, the logged-in user must
            // match the certificate's user, compared case-insensitively. A mismatch fails the
            // login even though the delegate accepted it.
            if (clientCertifiedSubject != null && !fAuthentication.isJAASEnabled()) {
                fSubject loginSub=driver.getSubject();
                if(loginSub != null && !clientCertifiedSubject.getUser().equalsIgnoreCase(loginSub.getUser())) {
                    throw new fAuthenticationException("Login subject="+loginSub + " conflicts with certified subject="+clientCertifiedSubject);
                }
            }
            return new ServerCompletedLoginResponse(releaseIdentifiers, connectionMode, remoteReleaseVersion);
        } else {
            return resp;
        }
    }

    /**
     * Logs the supported range and the offending release, then always throws, so callers never
     * continue past it.
     */
    private static void throwUnsupportedMessagingVersionRequested(String offending) throws fAuthenticationException {
        Constants.logger.log("Unsupported release requested, Currently supported releases are from " +
                ReleaseIdentifiers.LOWEST_SUPPORT_RELEASE + " to " + ReleaseIdentifiers.HIGHEST_SUPPORT_RELEASE +
                ", Client requested " + offending + ", closing connection");
        throw new fAuthenticationException("Unsupported messaging version requested");
    }

    /**
     * Returns true only when at least UM_HEADER_START.length bytes were read and they equal that
     * header, and in that case nothing is pushed back. Otherwise the bytes after the first are
     * pushed back.
     */
    private boolean checkForNativeUM(byte readByte, fEventInputStream in) throws IOException {
        byte[] inputBytes = new byte[Math.min(in.available() + 1, Constants.UM_HEADER_START.length)];
        int read = readInMore(in, inputBytes, readByte);

        if ((read >= Constants.UM_HEADER_START.length) && (HttpHeaderDefinitions.checkCharacterArray(inputBytes, 0, Constants.UM_HEADER_START))){
            return true;
        } else {
            in.rollback(inputBytes, 1, read - 1);
            return false;
        }
    }

    /**
     * The buffer is capped by the options verb length and by the first byte plus the bytes
     * available. For example, if only two more bytes are available, read is 3 and only verbs of at
     * most three bytes can match.
     */
    private boolean checkForHTTPHeader(byte readByte, fEventInputStream in) throws IOException {
        //Check that we have enough bytes to test against the different request methods
        byte[] inputBytes = new byte[Math.min(in.available() + 1, HttpHeaderDefinitions.RequestMethods.options.getVerbBytes().length)];
        int read = readInMore(in, inputBytes, readByte);

        //Test the buffer against the different request methods, using the shortest possible length
        for (HttpHeaderDefinitions.RequestMethods met : HttpHeaderDefinitions.RequestMethods.values()) {
            // unknown is skipped, and a verb longer than what was read is not compared, so
            // unfilled buffer slots are never tested.
            if ( (met != HttpHeaderDefinitions.RequestMethods.unknown) && (read >= met.getVerbBytes().length) ) {
                if (HttpHeaderDefinitions.checkCharacterArray(inputBytes, 0, met.getVerbBytes())){
                    in.rollback(inputBytes, 0, read);
                    return true;
                }
            }
        }

        in.rollback(inputBytes, 1, read - 1);
        return false;
    }

    /**
     * A matching request returns true whether or not a policy handler is set; without a handler,
     * the streams and the driver are closed and any errors from closing are ignored.
     */
    private boolean checkForPolicyRequest(byte readByte, fDriver r, fEventInputStream in, fEventOutputStream out) throws IOException {
        if(!isPolicyServerEnabled) {
            return false;
        }

        //Check that we have enough bytes to check the header
        byte[] inputBytes = new byte[Math.min(in.available() + 1, PolicyServerIntercept.sPolicyRequest.length)];
        int read = readInMore(in, inputBytes, readByte);

        if( (read >= PolicyServerIntercept.sPolicyRequest.length) &&
            (HttpHeaderDefinitions.checkCharacterArray(inputBytes, 0, PolicyServerIntercept.sPolicyRequest)))
        {
            if (PolicyServerIntercept.myPolicyHandler != null) {
                fConstants.logger.info("Web policy request received for " + r.getId());
                PolicyServerIntercept.myPolicyHandler.handlePolicyRequest(r, in, out);
            } else {
                fConstants.logger.info("Web policy request received for " + r.getId() + " but no policy server configured");

                try {
                    in.close();
                    out.close();
                } catch (Exception e) {
                    // ignored
                }
                try {
                    r.close();
                } catch (IOException ignored) {}
            }
            in.rollback(inputBytes, 0, read);
            return true;
        } else {
            in.rollback(inputBytes, 1, read - 1);
            return false;
        }
    }

    /**
     * Each interceptor declares a header expected at its own stream offset, so a match needs
     * offset plus header length bytes; e.g. offset 4 with a 4-byte header needs read of at least
     * 8.
     */
    private boolean checkForDriverIntercept(byte readByte, fDriver driver, fEventInputStream in, fEventOutputStream out) throws IOException, fAuthenticationException {
        if (!InterceptHandlers.myInterceptors.isEmpty()) {
            byte[] inputBytes = new byte[Math.min(in.available() + 1, InterceptHandlers.myInterceptorDetectionSize)];
            int read = readInMore(in, inputBytes, readByte);

            for (int ictr = 0; ictr < InterceptHandlers.myInterceptors.size(); ictr++) {
                fConnectionInterception fInt = InterceptHandlers.myInterceptors.elementAt(ictr);
                int headerLen = fInt.getStreamOffset() + fInt.getUniqueHeader().length;
                if (headerLen <= read) {
                    if (HttpHeaderDefinitions.checkCharacterArray(inputBytes, fInt.getStreamOffset(), fInt.getUniqueHeader())) {
                        //rollback the number of bytes we have read
                        in.rollback(inputBytes, 0, read);
                        fConstants.logger.info("Found connection for interceptor " + fInt.getName());
                        // A restricted interceptor fails the login with an exception instead of
                        // accepting the connection.
                        if (fInt.isRestricted()) {
                            fConstants.logger.error("License does not permit creating an AMQP, MQTT or STOMP connection");
                            throw new fAuthenticationException("License does not permit creating an AMQP, MQTT or STOMP connection");
                        } else {
                            // Any failure inside acceptDriver, errors included, is logged and
                            // rethrown as an authentication exception with the same message; if
                            // acceptDriver returns false, the loop goes on to the next
                            // interceptor.
                            try {
                                if (fInt.acceptDriver(driver, in, out, inputBytes)) {
                                    return true;
                                }
                            } catch (Throwable thr) {
                                fConstants.logger.info("Failed to intercept connection correctly, see following stack trace for details");
                                fConstants.logger.warn(thr);
                                throw new fAuthenticationException(thr.getMessage());
                            }
                        }
                    }
                }
            }

            in.rollback(inputBytes, 1, read - 1);
        }
        return false;
    }

    /**
     * Puts firstByte at index 0 and fills the rest with no more bytes than available reports. It
     * returns the number of bytes in the buffer, which is one plus what in.read reports.
     */
    private int readInMore(fEventInputStream in, byte[] buffer, byte firstByte) throws IOException {
        final int availableBytes = in.available();
        final int numberRequired = buffer.length - 1;
        final int toRead = Math.min(availableBytes, numberRequired);

        buffer[0] = firstByte;
        return 1 + in.read(buffer, 1, toRead);
    }
}
