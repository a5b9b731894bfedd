/*
 * Wraps one non-null name as a serializable principal whose equality ignores case, so differently
 * cased names match as set or map keys.
 */
package com.zalvavio.foundation.security;

import java.io.Serializable;
import java.security.Principal;
import java.util.Locale;
import java.util.Objects;

/**
 * One identity of a subject, written {@code user@host}. Principals compare without regard to case.
 */
public class fPrincipal implements Principal, Serializable {
    private static final long serialVersionUID = 1L;

    private final String myName;

    public fPrincipal(String name) {
        myName = Objects.requireNonNull(name, "name");
    }

    @Override
    public String getName() {
        return myName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof fPrincipal && myName.equalsIgnoreCase(((fPrincipal) o).myName);
    }

    @Override
    public int hashCode() {
        // Lower-casing with Locale.ROOT keeps the hash free of the default locale, so BOB@HOST and
        // bob@host hash alike, as equals requires.
        return myName.toLowerCase(Locale.ROOT).hashCode();
    }

    @Override
    public String toString() {
        return myName;
    }
}
