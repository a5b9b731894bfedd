package com.zalvavio.foundation.security.login;

/**
 * The state a SASL server reports after each step: MORE (another challenge follows), PASS
 * (authenticated), FAIL, or REDIRECT_NOAUTH (the server does not authenticate: the client falls
 * back to the simple login). Any code this release does not know reads as FAIL.
 */
public enum Status {
    MORE(0),
    PASS(1),
    FAIL(2),
    REDIRECT_NOAUTH(3);

    private final int myCode;

    Status(int code) {
        myCode = code;
    }

    /**
     * @return the code that stands for this status on the wire
     */
    public int getCode() {
        return myCode;
    }

    /**
     * @return the status with the given wire code, or FAIL
     */
    public static Status fromCode(int code) {
        for (Status status : values()) {
            if (status.myCode == code) {
                return status;
            }
        }
        return FAIL;
    }
}
