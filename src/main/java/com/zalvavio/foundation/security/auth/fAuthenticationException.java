package com.zalvavio.foundation.security.auth;

import com.zalvavio.foundation.base.fException;

/**
 * Thrown when a login fails. Some failures carry a reason code that tells the client what to do
 * next:
 * <ul>
 * <li>1: the server does not authenticate and wants the
 * client to connect again without credentials (an HTTP client cannot fall back within the same
 * exchange);</li>
 * <li>2: the server closed an HTTP session that asked to
 * authenticate, since authentication is not enabled there.</li>
 * </ul>
 */
public class fAuthenticationException extends fException {
    private static final long serialVersionUID = 1L;

    private static final int REASON_RETRY_WITHOUT_CREDENTIALS = 1;
    private static final int REASON_AUTHENTICATION_DISABLED = 2;

    private final int myReason;

    public fAuthenticationException(String message) {
        super(message);
        myReason = 0;
    }

    public fAuthenticationException(String message, Exception cause) {
        super(message, cause);
        myReason = 0;
    }

    public fAuthenticationException(Exception cause) {
        super(String.valueOf(cause), cause);
        myReason = 0;
    }

    /**
     * @param reason the reason code
     */
    public fAuthenticationException(int reason) {
        super(describe(reason));
        myReason = reason;
    }

    private static String describe(int reason) {
        switch (reason) {
            case REASON_RETRY_WITHOUT_CREDENTIALS:
                return "Server does not require authentication, retry without credentials";
            case REASON_AUTHENTICATION_DISABLED:
                return "Authentication is not enabled on the server, session closed";
            default:
                return "Authentication failed, reason=" + reason;
        }
    }

    /**
     * Tells whether an exception, or any exception in its chain of causes, is an
     * fAuthenticationException with the given reason.
     */
    public static boolean isReason(Exception e, int reason) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof fAuthenticationException && ((fAuthenticationException) t).myReason == reason) {
                return true;
            }
        }
        return false;
    }
}
