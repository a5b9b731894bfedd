// Stand-in for the realm admin API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.nirvana.base.wire.ConnectionInfo;
import com.zalvavio.nirvana.base.wire.DiagOps;
import com.zalvavio.nirvana.client.nBaseClientException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows a realm's connections for the connection listeners of a realm node and its stores: each
 * listener is told of the connections there are when it is added, then every update interval of
 * those that came and went.
 */
final class ConnectionWatch implements Runnable
{
    private final nRealmNode myRealm;
    private final List<Watcher> myWatchers = new CopyOnWriteArrayList<>();
    private Thread myThread;

    /** A listener and the connections (or a store's consumers) it knows of, by key. */
    private static final class Watcher
    {
        final String store;
        final nConnectionListener listener;
        final Map<String, nConnectionDetails> known = new LinkedHashMap<>();

        Watcher(String store, nConnectionListener listener)
        {
            this.store = store;
            this.listener = listener;
        }
    }

    ConnectionWatch(nRealmNode realm)
    {
        myRealm = realm;
    }

    /** The store's consumers (store null: the realm's connections) go to listener from now on. */
    void add(String store, nConnectionListener listener) throws nBaseAdminException
    {
        Watcher watcher = new Watcher(store, listener);
        ConnectionInfo[] connections;
        try
        {
            connections = connections(myRealm);
        }
        catch (nBaseClientException e)
        {
            throw new nBaseAdminException("Cannot list the connections of " + myRealm.getName() + ": " + e.getMessage(), e);
        }
        synchronized (this)
        {
            report(watcher, connections);
            myWatchers.add(watcher);
            if (myThread == null)
            {
                myThread = new Thread(this, "nRealmNode connections " + myRealm.getName());
                myThread.setDaemon(true);
                myThread.start();
            }
        }
    }

    @Override
    public void run()
    {
        while (myRealm.isConnected())
        {
            try
            {
                Thread.sleep(myRealm.getUpdateInterval());
                ConnectionInfo[] connections = connections(myRealm);
                synchronized (this)
                {
                    for (Watcher watcher : myWatchers)
                    {
                        report(watcher, connections);
                    }
                }
            }
            catch (InterruptedException e)
            {
                return;
            }
            catch (nBaseClientException e)
            {
                // the realm went: the loop ends when the node is no longer connected
            }
        }
    }

    /** Tells the watcher's listener of the connections it does not know yet and of those that went. */
    private static void report(Watcher watcher, ConnectionInfo[] connections)
    {
        Map<String, nConnectionDetails> now = new LinkedHashMap<>();
        for (ConnectionInfo connection : connections)
        {
            if (watcher.store == null)
            {
                now.put(connection.id, new nConnectionDetails(connection));
                continue;
            }
            for (ConnectionInfo.Consumer consumer : connection.consumers)
            {
                if (consumer.store.equals(watcher.store))
                {
                    now.put(connection.id + "/" + consumer.id, new nChannelConnectionDetails(connection, consumer));
                }
            }
        }
        for (Iterator<Map.Entry<String, nConnectionDetails>> it = watcher.known.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry<String, nConnectionDetails> gone = it.next();
            if (!now.containsKey(gone.getKey()))
            {
                it.remove();
                watcher.listener.del(gone.getValue());
            }
        }
        for (Map.Entry<String, nConnectionDetails> entry : now.entrySet())
        {
            if (watcher.known.putIfAbsent(entry.getKey(), entry.getValue()) == null)
            {
                watcher.listener.add(entry.getValue());
            }
        }
    }

    static ConnectionInfo[] connections(nRealmNode realm) throws nBaseClientException
    {
        if (realm.getSession() == null)
        {
            return new ConnectionInfo[0];
        }
        return (ConnectionInfo[]) realm.getSession().call(DiagOps.CONNECTIONS);
    }

    /** The readers of a queue (durable null) or the consumers of a channel's durable, now; none when the realm cannot be asked. */
    static List<nConnectionNode> readers(nRealmNode realm, String store, String durable)
    {
        List<nConnectionNode> readers = new ArrayList<>();
        ConnectionInfo[] connections;
        try
        {
            connections = realm == null ? new ConnectionInfo[0] : connections(realm);
        }
        catch (nBaseClientException e)
        {
            return readers;
        }
        for (ConnectionInfo connection : connections)
        {
            for (ConnectionInfo.Consumer consumer : connection.consumers)
            {
                if (!consumer.store.equals(store))
                {
                    continue;
                }
                if (durable == null && consumer.queue)
                {
                    readers.add(new nConnectionNode(connection.id, consumer));
                }
                else if (durable != null && durable.equals(consumer.durable))
                {
                    readers.add(new nDurableConnectionNode(connection.id, consumer));
                }
            }
        }
        return readers;
    }
}
