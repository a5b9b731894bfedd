// Stand-in for the realm admin API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.nirvana.base.wire.ClusterOps;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;

/** A realm's zone membership (a realm is in at most one zone, kept by the realm). */
public class nZoneManager
{
    private final nSession mySession;

    nZoneManager(nSession session)
    {
        mySession = session;
    }

    /** A zone of that name; realms are in it once they join it. */
    public static nZone createZone(String name) throws nAdminIllegalArgumentException
    {
        if (name == null || name.trim().isEmpty())
        {
            throw new nAdminIllegalArgumentException("No zone name given");
        }
        return new nZone(name);
    }

    /** The realm's zone, or null when it is in none. */
    public nZone getZone() throws nSessionNotConnectedException
    {
        try
        {
            String name = (String) mySession.call(ClusterOps.ZONE_GET);
            return name == null ? null : new nZone(name);
        }
        catch (nBaseClientException e)
        {
            throw new nSessionNotConnectedException("Cannot ask the realm for its zone: " + e.getMessage());
        }
    }

    /** Puts the realm in the zone; refused when there is no zone or the realm is in another one. */
    public void joinZone(nZone zone) throws nBaseAdminException
    {
        if (zone == null)
        {
            throw new nAdminIllegalArgumentException("No zone given");
        }
        nZone current = current();
        if (current != null && !current.equals(zone))
        {
            throw new nAdminIllegalArgumentException("The realm is in zone " + current.getName());
        }
        AdminCalls.call(mySession, ClusterOps.ZONE_SET, zone.getName());
    }

    /** Takes the realm out of the zone; nAdminIllegalArgumentException when it is not in it. */
    public void leaveZone(nZone zone) throws nBaseAdminException
    {
        if (zone == null || !zone.equals(current()))
        {
            throw new nAdminIllegalArgumentException("The realm is not in that zone");
        }
        AdminCalls.call(mySession, ClusterOps.ZONE_SET, (Object) null);
    }

    private nZone current() throws nBaseAdminException
    {
        try
        {
            return getZone();
        }
        catch (nSessionNotConnectedException e)
        {
            throw new nBaseAdminException(e.getMessage(), e);
        }
    }
}
