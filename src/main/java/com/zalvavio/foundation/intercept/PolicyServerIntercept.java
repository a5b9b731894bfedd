package com.zalvavio.foundation.intercept;

import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Answers the socket policy request that browser plug-ins send before opening a socket
 * ({@code <policy-file-request/>} followed by a NUL). The server login negotiator recognises the
 * request on a socket with the policy server enabled and passes the connection to the installed
 * {@link #myPolicyHandler}; with none installed it closes the connection.
 */
public abstract class PolicyServerIntercept {
    /**
     * The bytes that open a policy request.
     */
    public static final byte[] sPolicyRequest = "<policy-file-request/>".getBytes(StandardCharsets.US_ASCII);

    /**
     * The handler that serves policy requests, or null when none is installed.
     */
    public static volatile PolicyServerIntercept myPolicyHandler;

    /**
     * Serves the policy request that starts the given connection.
     *
     * @param driver the connection
     * @param in its input, positioned after the request bytes the negotiator has read
     * @param out its output
     * @throws IOException if the answer cannot be sent
     */
    public abstract void handlePolicyRequest(fDriver driver, fEventInputStream in, fEventOutputStream out) throws IOException;
}
