// Stand-in for the realm admin API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdmin;

import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * A member realm of a cluster as RealmSpecific/cluster.nst keeps it. External form: the realm
 * name (string), its rname (string), whether it belongs to a site (boolean), the site name
 * (string, only when it does) and the site's prime flag (boolean). Members sort by realm name.
 */
public class nClusterMember implements SortedObject
{
    private String myName;
    private String myRName;
    private String mySiteName;
    private boolean isPrime;

    public nClusterMember()
    {
    }

    public String getName()
    {
        return myName;
    }

    /** The member's site, or null when it belongs to none. */
    public String getSiteName()
    {
        return mySiteName;
    }

    public boolean isPrimeSite()
    {
        return isPrime;
    }

    public void setPrimeSite(boolean prime)
    {
        isPrime = prime;
    }

    public void writeExternal(fEventOutputStream out) throws IOException
    {
        out.writeString(myName);
        out.writeString(myRName);
        out.writeBoolean(mySiteName != null);
        if (mySiteName != null)
        {
            out.writeString(mySiteName);
        }
        out.writeBoolean(isPrime);
    }

    public void readExternal(fEventInputStream in) throws IOException
    {
        myName = in.readString();
        myRName = in.readString();
        mySiteName = in.readBoolean() ? in.readString() : null;
        isPrime = in.readBoolean();
    }

    @Override
    public boolean lessThan(Object other)
    {
        String name = other instanceof nClusterMember ? ((nClusterMember) other).myName : String.valueOf(other);
        return myName.compareTo(name) < 0;
    }

    /** Members have no numeric id: they sort by name only. */
    @Override
    public boolean lessThan(long id)
    {
        return false;
    }

    /** Members have no numeric id: they sort by name only. */
    @Override
    public boolean equals(long id)
    {
        return false;
    }
}
