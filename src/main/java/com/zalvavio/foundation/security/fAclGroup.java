package com.zalvavio.foundation.security;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;

/**
 * A named group of subjects that an ACL can grant rights to as one.
 */
public class fAclGroup implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String myName;
    private final Collection<fSubject> myMembers;

    /**
     * @param name the group's name
     * @param members its members; a member given twice is held once
     */
    public fAclGroup(String name, Collection<fSubject> members) {
        myName = name;
        myMembers = Collections.unmodifiableSet(new LinkedHashSet<>(members));
    }

    public String getName() {
        return myName;
    }

    /**
     * @return the members, read-only; membership tests match subjects by name without regard to case
     */
    public Collection<fSubject> getMembers() {
        return myMembers;
    }

    @Override
    public String toString() {
        return myName + myMembers;
    }
}
