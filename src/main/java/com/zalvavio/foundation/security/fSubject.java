package com.zalvavio.foundation.security;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The identity of a connection: a name {@code user@host} (the host part may be absent), the
 * principals it holds (the name is the first of them) and whether the server authenticated it.
 * The name {@code *@*} stands for everyone in ACLs. Subjects are equal when their names are,
 * without regard to case.
 */
public class fSubject implements fExternalable, Serializable {
    private static final long serialVersionUID = 1L;

    private String myUser;
    private String myHost;
    private boolean isAuthenticated;
    private final List<fPrincipal> myPrincipals = new ArrayList<>();

    /**
     * An empty subject, to be filled by {@link #readExternal}.
     */
    public fSubject() {
        myUser = "";
    }

    /**
     * @param name the name, {@code user@host} or just {@code user}
     */
    public fSubject(String name) {
        this(name, false);
    }

    /**
     * @param name the name, {@code user@host} or just {@code user}
     * @param authenticated whether the server authenticated it
     */
    public fSubject(String name, boolean authenticated) {
        setName(name);
        isAuthenticated = authenticated;
        myPrincipals.add(new fPrincipal(getName()));
    }

    public fSubject(String user, String host) {
        this(user, host, false);
    }

    public fSubject(String user, String host, boolean authenticated) {
        myUser = user;
        myHost = host;
        isAuthenticated = authenticated;
        myPrincipals.add(new fPrincipal(getName()));
    }

    /**
     * A subject holding the given principals, named after the first of them (an empty name when
     * there are none).
     *
     * @param principals the principals, each an {@link fPrincipal}
     * @param authenticated whether the server authenticated it
     */
    public fSubject(Vector<?> principals, boolean authenticated) {
        for (int i = 0; i < principals.size(); i++) {
            myPrincipals.add((fPrincipal) principals.elementAt(i));
        }
        setName(myPrincipals.isEmpty() ? "" : myPrincipals.get(0).getName());
        isAuthenticated = authenticated;
    }

    /**
     * A copy of the given subject.
     */
    public fSubject(fSubject other) {
        myUser = other.myUser;
        myHost = other.myHost;
        isAuthenticated = other.isAuthenticated;
        myPrincipals.addAll(other.myPrincipals);
    }

    private void setName(String name) {
        int at = name.indexOf('@');
        if (at < 0) {
            myUser = name;
            myHost = null;
        } else {
            myUser = name.substring(0, at);
            myHost = name.substring(at + 1);
        }
    }

    /**
     * @return {@code user@host}, or the user alone when there is no host part
     */
    public String getName() {
        return myHost == null ? myUser : myUser + "@" + myHost;
    }

    /**
     * @return the user part of the name
     */
    public String getUser() {
        return myUser;
    }

    /**
     * @return a new vector of the subject's principals, which the caller may change freely
     */
    public Vector<fPrincipal> getPrincipals() {
        Vector<fPrincipal> principals = new Vector<>();
        for (fPrincipal principal : myPrincipals) {
            principals.add(principal);
        }
        return principals;
    }

    public boolean isAuthenticated() {
        return isAuthenticated;
    }

    @Override
    public void writeExternal(fEventOutputStream out) throws IOException {
        out.writeString(getName());
        out.writeBoolean(isAuthenticated);
        out.writeInt(myPrincipals.size());
        for (fPrincipal principal : myPrincipals) {
            out.writeString(principal.getName());
        }
    }

    @Override
    public void readExternal(fEventInputStream in) throws IOException {
        setName(in.readString());
        isAuthenticated = in.readBoolean();
        int count = in.readInt();
        if (count < 0) {
            throw new IOException("Invalid principal count " + count);
        }
        myPrincipals.clear();
        for (int i = 0; i < count; i++) {
            myPrincipals.add(new fPrincipal(in.readString()));
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof fSubject && getName().equalsIgnoreCase(((fSubject) o).getName());
    }

    @Override
    public int hashCode() {
        return getName().toLowerCase(Locale.ROOT).hashCode();
    }

    @Override
    public String toString() {
        return getName();
    }
}
