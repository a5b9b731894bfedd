// Stand-in for the realm admin API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.nirvana.base.wire.AdminOps;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;

import java.util.Arrays;
import java.util.Vector;

/**
 * The realm's interfaces: each call asks the realm, so what it returns is current.
 */
public class nInterfaceManager
{
    private final nSession mySession;

    nInterfaceManager(nSession session)
    {
        mySession = session;
    }

    /** Every interface with its status, ordered by name; IllegalStateException when the realm cannot be asked. */
    public Vector<nInterfaceStatus> getInterfaces()
    {
        try
        {
            return new Vector<>(Arrays.asList((nInterfaceStatus[]) AdminCalls.call(mySession, AdminOps.IFACE_LIST)));
        }
        catch (nBaseAdminException e)
        {
            throw new IllegalStateException("Cannot list the realm's interfaces: " + e.getMessage(), e);
        }
    }

    /** The interface of that name, or null. */
    public nInterfaceStatus findInterface(String name) throws nBaseAdminException
    {
        for (nInterfaceStatus status : getInterfaces())
        {
            if (status.getInterface().getName().equals(name))
            {
                return status;
            }
        }
        return null;
    }

    /**
     * Adds the interface (the realm names it) and starts it when it auto-starts; refused when
     * another interface has the same adapter and port or it cannot start.
     */
    public void addInterface(nInterface iface) throws nAdminIllegalArgumentException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException
    {
        change(AdminOps.IFACE_ADD, iface);
    }

    public void delInterface(nInterface iface) throws nBaseAdminException
    {
        AdminCalls.call(mySession, AdminOps.IFACE_DELETE, iface.getName());
    }

    /** Gives the named interface these settings; a running interface is restarted with them. */
    public void modInterface(nInterface iface) throws nAdminIllegalArgumentException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException
    {
        change(AdminOps.IFACE_MOD, iface);
    }

    /** Asks the realm for the change; its refusal, or the failure of the call, is thrown. */
    private void change(String op, nInterface iface) throws nAdminIllegalArgumentException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException
    {
        Object refusal;
        try
        {
            refusal = mySession.call(op, iface);
        }
        catch (nSessionNotConnectedException | nRequestTimedOutException | nUnexpectedResponseException e)
        {
            throw e;
        }
        catch (nBaseClientException e)
        {
            throw new nUnexpectedResponseException(e.getMessage());
        }
        if (refusal instanceof nAdminIllegalArgumentException)
        {
            throw (nAdminIllegalArgumentException) refusal;
        }
    }

    public void startInterface(nInterface iface) throws nBaseAdminException
    {
        AdminCalls.call(mySession, AdminOps.IFACE_START, iface.getName());
    }

    public void stopInterface(nInterface iface) throws nBaseAdminException
    {
        AdminCalls.call(mySession, AdminOps.IFACE_STOP, iface.getName());
    }
}
