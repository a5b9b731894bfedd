// Stand-in for the realm admin API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.nirvana.base.wire.ClusterInfo;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nIllegalArgumentException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A site of a cluster: the members that carry its name. At most one site is prime; making one
 * prime makes the others not. Changes go to every member of the cluster.
 */
public class nClusterSite
{
    private final nClusterNode myCluster;
    private final String myName;

    nClusterSite(nClusterNode cluster, String name)
    {
        myCluster = cluster;
        myName = name;
    }

    public String getName()
    {
        return myName;
    }

    public boolean isPrime()
    {
        ClusterInfo info = myCluster.info();
        if (info != null)
        {
            for (ClusterInfo.Member member : info.members)
            {
                if (myName.equals(member.site))
                {
                    return member.prime;
                }
            }
        }
        return false;
    }

    public void setPrime(boolean prime) throws nBaseAdminException
    {
        ClusterInfo info = current();
        for (ClusterInfo.Member member : info.members)
        {
            if (myName.equals(member.site))
            {
                member.prime = prime;
            }
            else if (prime)
            {
                member.prime = false;
            }
        }
        myCluster.give(info, info);
    }

    /** Makes the cluster member realm of that name a member of this site. */
    public void addMember(String realmName) throws nBaseClientException
    {
        try
        {
            ClusterInfo info = current();
            ClusterInfo.Member member = info.member(realmName);
            if (member == null)
            {
                throw new nIllegalArgumentException("Realm " + realmName + " is not a member of cluster " + myCluster.getName());
            }
            member.site = myName;
            member.prime = isPrime(info);
            myCluster.give(info, info);
        }
        catch (nBaseAdminException e)
        {
            throw new nIllegalArgumentException(e.getMessage());
        }
    }

    /** The member realm names (toString); remove() takes the last one returned out of the site. */
    public Iterator<String> getIterator()
    {
        List<String> names = new ArrayList<>();
        ClusterInfo info = myCluster.info();
        if (info != null)
        {
            for (ClusterInfo.Member member : info.members)
            {
                if (myName.equals(member.site))
                {
                    names.add(member.name);
                }
            }
        }
        Iterator<String> it = names.iterator();
        return new Iterator<String>()
        {
            private String myLast;

            public boolean hasNext()
            {
                return it.hasNext();
            }

            public String next()
            {
                myLast = it.next();
                return myLast;
            }

            public void remove()
            {
                if (myLast == null)
                {
                    throw new IllegalStateException("next() not called");
                }
                try
                {
                    ClusterInfo current = current();
                    ClusterInfo.Member member = current.member(myLast);
                    if (member != null)
                    {
                        member.site = null;
                        member.prime = false;
                        myCluster.give(current, current);
                    }
                }
                catch (nBaseAdminException e)
                {
                    throw new IllegalStateException(e.getMessage(), e);
                }
                myLast = null;
            }
        };
    }

    private boolean isPrime(ClusterInfo info)
    {
        for (ClusterInfo.Member member : info.members)
        {
            if (myName.equals(member.site))
            {
                return member.prime;
            }
        }
        return false;
    }

    private ClusterInfo current() throws nBaseAdminException
    {
        ClusterInfo info = myCluster.info();
        if (info == null)
        {
            throw new nAdminIllegalArgumentException("The realm is no longer in cluster " + myCluster.getName());
        }
        return info;
    }
}
