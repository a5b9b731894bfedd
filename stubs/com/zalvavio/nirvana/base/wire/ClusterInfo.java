// Stand-in wire format between the realm admin API and the stand-in realm server (own code).
package com.zalvavio.nirvana.base.wire;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A cluster as each member realm keeps it in RealmSpecific/cluster.nst: its name and its members
 * in the order they were given (the first reachable one is the master).
 */
public final class ClusterInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** A member realm: its name, its rname, its site (null: none) and that site's prime flag. */
    public static final class Member implements Serializable
    {
        private static final long serialVersionUID = 1L;
        public String name;
        public String rname;
        public String site;
        public boolean prime;

        public Member(String name, String rname)
        {
            this.name = name;
            this.rname = rname;
        }
    }

    public final String name;
    public final List<Member> members = new ArrayList<>();

    public ClusterInfo(String name)
    {
        this.name = name;
    }

    public Member member(String realmName)
    {
        for (Member m : members)
        {
            if (m.name.equals(realmName))
            {
                return m;
            }
        }
        return null;
    }
}
