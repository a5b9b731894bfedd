package com.zalvavio.foundation.security.login;

/**
 * How a connection authenticates, as agreed in the connect headers: NONE sends the subject only,
 * SASL runs a SASL exchange. UNKNOWN is a client's "no preference" (the server then picks) and any
 * code this release does not know.
 */
public enum AuthenticationMode {
    UNKNOWN(0),
    NONE(1),
    SASL(2);

    private final int myCode;

    AuthenticationMode(int code) {
        myCode = code;
    }

    /**
     * @return the code that stands for this mode on the wire
     */
    public int getCode() {
        return myCode;
    }

    /**
     * @return the mode with the given wire code, or UNKNOWN
     */
    public static AuthenticationMode fromCode(int code) {
        for (AuthenticationMode mode : values()) {
            if (mode.myCode == code) {
                return mode;
            }
        }
        return UNKNOWN;
    }
}
