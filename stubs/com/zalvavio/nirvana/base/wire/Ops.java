// Stand-in wire format between the realm client API and the stand-in realm server (own code).
package com.zalvavio.nirvana.base.wire;

/**
 * Names of the operations a client connection can ask the realm for. Each name is registered
 * with the server's dispatcher by the handler class that implements it; the comment gives the
 * arguments and the value of the reply.
 */
public final class Ops
{
    private Ops()
    {
    }

    /** (String subject) -> SessionInfo */
    public static final String SESSION_OPEN = "session.open";
    /** () -> Long, epoch ms */
    public static final String SERVER_TIME = "session.time";
    /** () -> Boolean, whether the realm is a cluster member */
    public static final String CLUSTERED = "session.clustered";

    /** (String name) -> nRealm; nRealmNotFoundException for an unknown name */
    public static final String REALM_GET = "realm.get";
    /** (nRealm) -> null; makes a remote realm known */
    public static final String REALM_ADD = "realm.add";
    /** () -> nRealm[], the remote realms known */
    public static final String REALM_LIST = "realm.list";

    /** (nChannelAttributes, Boolean queue, ArrayList of nStorePermission) -> StoreRef */
    public static final String STORE_CREATE = "store.create";
    /** (String name, Boolean queue) -> null */
    public static final String STORE_DELETE = "store.delete";
    /** (String name) -> StoreRef; nChannelNotFoundException */
    public static final String STORE_FIND = "store.find";
    /** () -> StoreRef[] of every channel and queue */
    public static final String STORE_LIST = "store.list";
    /** (String name, Long start, Long end, String selector, Boolean purgeJoins) -> Integer purged */
    public static final String STORE_PURGE = "store.purge";
    /** (String name) -> Long, events held */
    public static final String STORE_COUNT = "store.count";
    /** (String name, nConsumeEvent[]) -> long[] EIDs; all events are stored at once */
    public static final String STORE_PUBLISH = "store.publish";

    /** (String source, JoinSpec) -> null */
    public static final String JOIN_CREATE = "join.create";
    /** (String source, String destination, String destinationRealm or null) -> null */
    public static final String JOIN_DELETE = "join.delete";
    /** (String destination, nJoinInformation, Boolean add) -> null; a remote realm's join into a store here was made or removed */
    public static final String JOIN_INCOMING = "join.incoming";
    /** (String name) -> nJoinInformation[] (outgoing and incoming) */
    public static final String JOIN_LIST = "join.list";

    /** (String store, String kind, String durable, String selector, Long startEID, Boolean autoAck) -> Long id */
    public static final String CONSUMER_OPEN = "consumer.open";
    /** (Long id, Integer max, Long timeoutMs, String selector or null) -> nConsumeEvent[] (empty on timeout) */
    public static final String CONSUMER_NEXT = "consumer.next";
    /** (Long id, Long eid) -> null; acknowledges (durables) or commits (transactional queue readers) */
    public static final String CONSUMER_ACK = "consumer.ack";
    /** (Long id) -> null */
    public static final String CONSUMER_CLOSE = "consumer.close";
    /** (String queue, Long afterEID, Integer window, String selector) -> PeekResult */
    public static final String QUEUE_PEEK = "queue.peek";

    /** (String channel, String name, String type, Long startEID) -> DurableStatus; nNameAlreadyBoundException */
    public static final String DURABLE_ADD = "durable.add";
    /** (String channel, String name) -> DurableStatus; nNameDoesNotExistException */
    public static final String DURABLE_GET = "durable.get";
    /** (String channel) -> DurableStatus[] */
    public static final String DURABLE_LIST = "durable.list";
    /** (String channel, String name) -> null */
    public static final String DURABLE_DELETE = "durable.delete";
    /** (String channel, String name, Long afterEID, Integer max) -> nConsumeEvent[] of outstanding events */
    public static final String DURABLE_VIEW = "durable.view";

    /** (String name, Integer confAction or null, Integer confInterval, Boolean multicast, Boolean dropExpired, Integer priority) -> null */
    public static final String DATAGROUP_CREATE = "datagroup.create";
    /** (String prefix) -> String[] names beginning with it */
    public static final String DATAGROUP_LIST = "datagroup.list";
    /** (String name) -> null */
    public static final String DATAGROUP_DELETE = "datagroup.delete";
    /** (String parent, String child) -> null */
    public static final String DATAGROUP_ADD = "datagroup.add";
    /** (String name, nConsumeEvent) -> null */
    public static final String DATAGROUP_WRITE = "datagroup.write";
    /** () -> null; this connection becomes a data stream */
    public static final String DATASTREAM_OPEN = "datastream.open";
    /** (Long timeoutMs) -> nConsumeEvent[] written to data groups since the last poll */
    public static final String DATASTREAM_POLL = "datastream.poll";

    /** () -> Boolean, whether the session's subject may administer the realm */
    public static final String ADMIN_AUTHORISED = "admin.authorised";
    /** () -> StoreStatus[] with statistics, durables and joins of every store */
    public static final String ADMIN_NAMESPACE = "admin.namespace";
}
