package com.zallador.security.jaas.login;

import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

/**
 * The credentials a client presented, handed to a JAAS login through {@link SagCallbackHandler}:
 * the user name and password, the client's certificate chain (two-way SSL), the extra connect
 * headers of an HTTP connection and named extended properties (such as a SASL authorisation-ID).
 */
public class SagCredentials {
    private String myUserName;
    private char[] myPassword;
    private X509Certificate[] myCertChain;
    private final Map<String, String> myHeaderFields = new HashMap<>();
    private final Map<String, String> myExtendedProperties = new HashMap<>();

    public String getUserName() {
        return myUserName;
    }

    public void setUserName(String userName) {
        myUserName = userName;
    }

    /**
     * @return a copy of the password, or null when none was set
     */
    public char[] getPassword() {
        return myPassword == null ? null : myPassword.clone();
    }

    /**
     * Keeps a copy of the given password, so the caller may clear its own array.
     *
     * @param password the password, or null for none
     */
    public void setPassword(char[] password) {
        myPassword = password == null ? null : password.clone();
    }

    public void setX509CertChain(X509Certificate[] chain) {
        myCertChain = chain;
    }

    public void setHeaderFields(Map<String, String> headers) {
        myHeaderFields.clear();
        myHeaderFields.putAll(headers);
    }

    public void setExtendedProperty(String name, String value) {
        myExtendedProperties.put(name, value);
    }

    @Override
    public String toString() {
        // the password is never shown
        return "SagCredentials[user=" + myUserName + ", password=" + (myPassword == null ? "none" : "<set>")
                + ", certs=" + (myCertChain == null ? 0 : myCertChain.length) + ", headers=" + myHeaderFields.keySet()
                + ", extended=" + myExtendedProperties.keySet() + "]";
    }
}
