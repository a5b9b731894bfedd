package com.zalvavio.foundation.security.login;

/**
 * What kind of endpoint a side of a connection is: a client session, an admin session, or a UM
 * server. A server answers UM_SERVER when it can serve the client, UNKNOWN when it cannot (no
 * common release); UNKNOWN also stands for any code this release does not know.
 */
public enum ConnectionMode {
    UNKNOWN(0),
    NATIVE_CLIENT(1),
    NATIVE_ADMIN(2),
    UM_SERVER(3);

    private final int myCode;

    ConnectionMode(int code) {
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
    public static ConnectionMode fromCode(int code) {
        for (ConnectionMode mode : values()) {
            if (mode.myCode == code) {
                return mode;
            }
        }
        return UNKNOWN;
    }
}
