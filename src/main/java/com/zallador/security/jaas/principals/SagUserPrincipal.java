package com.zallador.security.jaas.principals;

import java.io.Serializable;
import java.security.Principal;
import java.util.Objects;

/**
 * The principal a JAAS login module adds to the subject for the authenticated user; the server
 * takes the user name from it.
 */
public class SagUserPrincipal implements Principal, Serializable {
    private static final long serialVersionUID = 1L;

    private final String myName;

    public SagUserPrincipal(String name) {
        myName = Objects.requireNonNull(name, "name");
    }

    @Override
    public String getName() {
        return myName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SagUserPrincipal && myName.equals(((SagUserPrincipal) o).myName);
    }

    @Override
    public int hashCode() {
        return myName.hashCode();
    }

    @Override
    public String toString() {
        return "SagUserPrincipal[" + myName + "]";
    }
}
