// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zalvavio.nirvana.base.wire.Ops;
import com.zalvavio.nirvana.base.wire.RealmConnection;
import com.zalvavio.nirvana.base.wire.SessionInfo;
import com.zalvavio.nirvana.base.wire.StoreRef;
import com.zalvavio.nirvana.nAdminAPI.nBaseAdminException;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A client's session with a realm: made by nSessionFactory, connected by init, ended by close.
 * Everything the client does on the realm (stores, events, durables, joins, data groups) goes
 * through its session's connection.
 */
public class nSession
{
    private final nSessionAttributes myAttributes;
    private final String mySubject;
    private final nDataStreamListener myStreamListener;
    private final List<Delivery> myDeliveries = new CopyOnWriteArrayList<>();
    private volatile RealmConnection myConnection;
    private SessionInfo myInfo;
    private volatile boolean isClosed;

    /**
     * A session for the given user (null: the operating system user). With a stream listener the
     * session is a data stream: the events written to data groups reach that listener.
     */
    protected nSession(nSessionAttributes attributes, String user, nDataStreamListener streamListener)
    {
        myAttributes = attributes;
        myStreamListener = streamListener;
        String name = user == null || user.isEmpty() ? System.getProperty("user.name", "unknown") : user;
        String host;
        try
        {
            host = InetAddress.getLocalHost().getHostName();
        }
        catch (Exception e)
        {
            host = "localhost";
        }
        mySubject = name + "@" + host;
    }

    /** Connects to the first realm address that answers and opens the session there. */
    public void init() throws nBaseClientException
    {
        if (myConnection != null)
        {
            throw new nSessionAlreadyInitialisedException("The session is already initialised");
        }
        if (isClosed)
        {
            throw new nSessionNotConnectedException("The session has been closed");
        }
        myConnection = RealmConnection.open(myAttributes.getAddresses());
        try
        {
            myInfo = (SessionInfo) call(Ops.SESSION_OPEN, mySubject);
        }
        catch (nSessionNotConnectedException e)
        {
            throw new nRealmUnreachableException("The realm at " + myConnection.getAddress() + " closed the connection", e);
        }
        String address = myConnection.getAddress();
        call(com.zalvavio.nirvana.base.wire.DiagOps.CLIENT_DETAILS, new com.zalvavio.nirvana.base.wire.ClientDetails(
                address.substring(0, address.indexOf("://")).toLowerCase(), "Java " + System.getProperty("java.version"),
                System.getProperty("os.name"), String.valueOf(ReleaseIdentifier.of(ReleaseIdentifiers.HIGHEST_SUPPORT_RELEASE).getProtocol()),
                myAttributes.getSessionName()));
        if (myStreamListener != null)
        {
            enableDataStream(myStreamListener);
        }
    }

    /** Ends the session: stops its subscriptions and readers and closes the connection. */
    public void close()
    {
        if (isClosed)
        {
            return;
        }
        isClosed = true;
        for (Delivery delivery : myDeliveries)
        {
            delivery.abandon();
        }
        myDeliveries.clear();
        if (myConnection != null)
        {
            myConnection.close();
        }
    }

    public nSessionAttributes getAttributes()
    {
        return myAttributes;
    }

    /** The name of the realm the session is connected to (null before init). */
    public String getServerRealmName()
    {
        return myInfo == null ? null : myInfo.realmName;
    }

    /** The realm of that name: this session's realm or a remote realm it knows. */
    public nRealm getRealm(String name) throws nBaseClientException
    {
        return (nRealm) call(Ops.REALM_GET, name);
    }

    /** Makes a remote realm known to this session's realm (e.g. for joins to its stores). */
    public void addRealm(nRealm realm) throws nBaseClientException
    {
        call(Ops.REALM_ADD, realm);
    }

    /** Makes the realm forget a remote realm made known with addRealm; nRealmNotFoundException when it knows none of that name. */
    public void deleteRealm(nRealm realm) throws nBaseClientException
    {
        call(com.zalvavio.nirvana.base.wire.ClusterOps.REALM_DELETE, realm.getName());
    }

    /** The session's rnames, comma separated. */
    public String getConnectionList()
    {
        return String.join(",", getAttributes().getAddresses());
    }

    public boolean isMemberOfCluster() throws nBaseAdminException
    {
        try
        {
            return (Boolean) call(Ops.CLUSTERED);
        }
        catch (nBaseClientException e)
        {
            throw new nBaseAdminException("Cannot ask the realm: " + e.getMessage(), e);
        }
    }

    /** The channel of that name; nIllegalChannelMode when the name is a queue. */
    public nChannel findChannel(nChannelAttributes attributes) throws nBaseClientException
    {
        StoreRef ref = find(attributes);
        if (ref.queue)
        {
            throw new nIllegalChannelMode(attributes.getName() + " is a queue, not a channel");
        }
        return new nChannel(this, ref.attributes);
    }

    /** The queue of that name; nIllegalChannelMode when the name is a channel. */
    public nQueue findQueue(nChannelAttributes attributes) throws nChannelNotFoundException, nSessionPausedException,
            nUnknownRemoteRealmException, nSecurityException, nSessionNotConnectedException, nUnexpectedResponseException,
            nRequestTimedOutException, nIllegalChannelMode, nIllegalArgumentException
    {
        StoreRef ref;
        try
        {
            ref = find(attributes);
        }
        catch (nChannelNotFoundException | nSessionPausedException | nUnknownRemoteRealmException | nSecurityException
                | nSessionNotConnectedException | nUnexpectedResponseException | nRequestTimedOutException
                | nIllegalChannelMode | nIllegalArgumentException e)
        {
            throw e;
        }
        catch (nBaseClientException e)
        {
            // the callers expect only the failures above; any other is an unexpected response
            nUnexpectedResponseException failure = new nUnexpectedResponseException(e.getMessage());
            failure.initCause(e);
            throw failure;
        }
        if (!ref.queue)
        {
            throw new nIllegalChannelMode(attributes.getName() + " is a channel, not a queue");
        }
        return new nQueue(this, ref.attributes);
    }

    /** Looks up each store, channel or queue; one result per name, failures included. */
    public nFindResult[] find(nChannelAttributes[] attributes) throws nBaseClientException
    {
        nFindResult[] results = new nFindResult[attributes.length];
        for (int i = 0; i < attributes.length; i++)
        {
            try
            {
                StoreRef ref = find(attributes[i]);
                results[i] = new nFindResult(ref.attributes,
                        ref.queue ? new nQueue(this, ref.attributes) : new nChannel(this, ref.attributes), null);
            }
            catch (nChannelNotFoundException e)
            {
                results[i] = new nFindResult(attributes[i], null, e);
            }
        }
        return results;
    }

    private StoreRef find(nChannelAttributes attributes) throws nBaseClientException
    {
        StoreRef ref = (StoreRef) call(Ops.STORE_FIND, attributes.getName());
        ref.attributes.setChannelMode(ref.queue);
        return ref;
    }

    public nChannel createChannel(nChannelAttributes attributes) throws nBaseClientException
    {
        return createChannel(attributes, 0L, null);
    }

    /**
     * Creates a channel with the given permission entries. The stand-in realm starts every store
     * at EID 0, so initialEID must be 0.
     */
    public nChannel createChannel(nChannelAttributes attributes, long initialEID, List<nStorePermission> permissions) throws nBaseClientException
    {
        if (initialEID != 0)
        {
            throw new nIllegalArgumentException("The stand-in realm starts every channel at EID 0");
        }
        return new nChannel(this, create(attributes, false, permissions));
    }

    public nQueue createQueue(nChannelAttributes attributes) throws nBaseClientException
    {
        return createQueue(attributes, null);
    }

    public nQueue createQueue(nChannelAttributes attributes, List<nStorePermission> permissions) throws nBaseClientException
    {
        return new nQueue(this, create(attributes, true, permissions));
    }

    private nChannelAttributes create(nChannelAttributes attributes, boolean queue, List<nStorePermission> permissions) throws nBaseClientException
    {
        StoreRef ref = (StoreRef) call(Ops.STORE_CREATE, attributes, queue,
                permissions == null ? new ArrayList<nStorePermission>() : new ArrayList<>(permissions));
        ref.attributes.setChannelMode(ref.queue);
        return ref.attributes;
    }

    public void deleteChannel(nChannelAttributes attributes) throws nBaseClientException
    {
        call(Ops.STORE_DELETE, attributes.getName(), false);
    }

    public void deleteQueue(nChannelAttributes attributes) throws nBaseClientException
    {
        call(Ops.STORE_DELETE, attributes.getName(), true);
    }

    /** The attributes of every channel and queue on the realm. */
    public nChannelAttributes[] getChannels() throws nBaseClientException
    {
        StoreRef[] refs = (StoreRef[]) call(Ops.STORE_LIST);
        nChannelAttributes[] result = new nChannelAttributes[refs.length];
        for (int i = 0; i < refs.length; i++)
        {
            refs[i].attributes.setChannelMode(refs[i].queue);
            result[i] = refs[i].attributes;
        }
        return result;
    }

    /** The data groups whose names begin with prefix. */
    public nDataGroup[] getDataGroups(String prefix) throws nBaseClientException
    {
        String[] names = (String[]) call(Ops.DATAGROUP_LIST, prefix == null ? "" : prefix);
        nDataGroup[] groups = new nDataGroup[names.length];
        for (int i = 0; i < names.length; i++)
        {
            groups[i] = new nDataGroup(this, names[i]);
        }
        return groups;
    }

    /**
     * Creates a data group. A non-null listener makes this session a data stream that receives
     * the events written to data groups.
     */
    public nDataGroup createDataGroup(String name, nDataStreamListener listener, nConflationAttributes conflation,
            boolean multicast, boolean dropExpired, int priority) throws nBaseClientException
    {
        call(Ops.DATAGROUP_CREATE, name, conflation == null ? null : conflation.getAction(),
                conflation == null ? 0 : conflation.getInterval(), multicast, dropExpired, priority);
        if (listener != null)
        {
            enableDataStream(listener);
        }
        return new nDataGroup(this, name);
    }

    public void deleteDataGroup(String name) throws nBaseClientException
    {
        call(Ops.DATAGROUP_DELETE, name);
    }

    /** Sends the event to the data streams of the group. */
    public void writeDataGroup(nConsumeEvent event, nDataGroup group) throws nBaseClientException
    {
        call(Ops.DATAGROUP_WRITE, group.getName(), event);
    }

    /** The realm's clock, epoch ms. */
    public long getServerTime() throws nBaseClientException
    {
        return (Long) call(Ops.SERVER_TIME);
    }

    /** The release of the realm server (after init). */
    public ReleaseDetails getServerReleaseIdentifier() throws nBaseClientException
    {
        requireConnected();
        return new ReleaseDetails(new ReleaseIdentifier(myInfo.releaseVersion, myInfo.protocol));
    }

    /** The release of this client library. */
    public ReleaseDetails getClientReleaseIdentifier()
    {
        ReleaseIdentifiers newest = null;
        for (ReleaseIdentifiers release : ReleaseIdentifiers.getClientSupportedReleases())
        {
            if (newest == null || release.compareTo(newest) > 0)
            {
                newest = release;
            }
        }
        if (newest == null)
        {
            newest = ReleaseIdentifiers.HIGHEST_SUPPORT_RELEASE;
        }
        return new ReleaseDetails(ReleaseIdentifier.of(newest));
    }

    /** Bytes sent to the realm so far. */
    public long getOutputByteCount()
    {
        return myConnection == null ? 0 : myConnection.getOutputByteCount();
    }

    /** Bytes received from the realm so far. */
    public long getInputByteCount()
    {
        return myConnection == null ? 0 : myConnection.getInputByteCount();
    }

    /** Whether init succeeded and neither close nor a lost connection ended the session. */
    public boolean isConnected()
    {
        return myConnection != null && !myConnection.isClosed() && !isClosed;
    }

    boolean isClosed()
    {
        return isClosed || (myConnection != null && myConnection.isClosed());
    }

    private void enableDataStream(nDataStreamListener listener) throws nBaseClientException
    {
        call(Ops.DATASTREAM_OPEN);
        new Delivery(this, -1, listener::onMessage, null, "Data stream of " + mySubject);
    }

    /** Sends a request to the realm and returns the value of its reply (stand-in plumbing). */
    public Object call(String op, Object... args) throws nBaseClientException
    {
        return callWaiting(op, 0, args);
    }

    /** As call, for an operation that may wait up to waitMs on the realm. */
    public Object callWaiting(String op, long waitMs, Object... args) throws nBaseClientException
    {
        requireConnected();
        return myConnection.call(op, waitMs, args);
    }

    private void requireConnected() throws nSessionNotConnectedException
    {
        if (myConnection == null || isClosed)
        {
            throw new nSessionNotConnectedException(myConnection == null ? "The session is not initialised" : "The session has been closed");
        }
    }

    void addDelivery(Delivery delivery)
    {
        myDeliveries.add(delivery);
    }

    void removeDelivery(Delivery delivery)
    {
        myDeliveries.remove(delivery);
    }
}
