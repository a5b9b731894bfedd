package com.zallador.security.jaas.login;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Answers the callbacks of JAAS login modules from a set of {@link SagCredentials}: the name
 * callback gets the user name and the password callback the password. Any other callback is
 * refused with {@link UnsupportedCallbackException}, as JAAS expects.
 */
public class SagCallbackHandler implements CallbackHandler {
    private final SagCredentials myCredentials;

    public SagCallbackHandler(SagCredentials credentials) {
        myCredentials = credentials;
    }

    @Override
    public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
        for (Callback callback : callbacks) {
            if (callback instanceof NameCallback) {
                ((NameCallback) callback).setName(myCredentials.getUserName());
            } else if (callback instanceof PasswordCallback) {
                ((PasswordCallback) callback).setPassword(myCredentials.getPassword());
            } else {
                throw new UnsupportedCallbackException(callback, "Unsupported callback " + callback.getClass().getName());
            }
        }
    }
}
