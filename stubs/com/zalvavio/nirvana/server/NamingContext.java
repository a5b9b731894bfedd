// Stand-in realm server (not the product's server): own code written from the tools' calls.
package com.zalvavio.nirvana.server;

import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.wire.RealmConnection;
import com.zalvavio.nirvana.client.EventConverter;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.nJMS.JndiReferences;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * The realm's naming context channel, /naming/defaultContext: one event per JMS object bound in the
 * JNDI namespace (NamingService), tagged with its name and carrying the binding's properties
 * (JndiReferences: alias, class, address type and address). It is rebuilt from the bindings when
 * the realm starts and on every change, and is there only while a JMS object is bound. The XML
 * export lists it from the bindings itself (RealmXmlState.namingContext).
 */
final class NamingContext
{
    static final String CHANNEL = "naming/defaultContext";

    private NamingContext()
    {
    }

    /**
     * Makes the channel hold exactly the given bindings (name to serialised object). A failure is
     * reported on the server's error output: it does not undo the binding.
     */
    static synchronized void show(Realm realm, Supplier<Map<String, byte[]>> bindings)
    {
        try
        {
            rebuild(realm, bindings.get());
        }
        catch (Exception e)
        {
            System.err.println("Realm: the naming context channel was not updated: " + e);
        }
    }

    private static void rebuild(Realm realm, Map<String, byte[]> bindings) throws Exception
    {
        List<nConsumeEvent> events = new ArrayList<>();
        for (Map.Entry<String, byte[]> binding : bindings.entrySet())
        {
            Object bound;
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(binding.getValue())))
            {
                in.setObjectInputFilter(RealmConnection.WIRE_FILTER);
                bound = in.readObject();
            }
            Map<String, String> described = JndiReferences.describe(binding.getKey(), bound);
            if (described == null)
            {
                continue;
            }
            nEventProperties properties = new nEventProperties();
            described.forEach(properties::put);
            nConsumeEvent event = new nConsumeEvent(binding.getKey(), new byte[0]);
            event.setProperties(properties);
            events.add(event);
        }
        Store store;
        try
        {
            store = realm.find(CHANNEL);
        }
        catch (nChannelNotFoundException e)
        {
            store = null;
        }
        if (events.isEmpty())
        {
            if (store != null)
            {
                realm.delete(CHANNEL, false);
            }
            return;
        }
        if (store == null)
        {
            store = realm.create(new nChannelAttributes(CHANNEL), false, new ArrayList<>(), null);
        }
        else
        {
            realm.purge(store, 0, Long.MAX_VALUE, Selector.parse(null), false);
        }
        List<nPublished> published = new ArrayList<>();
        for (nConsumeEvent event : events)
        {
            published.add(EventConverter.nConsumeEventTonPublished(event, store.def.id, false, realm.name));
        }
        Set<String> visited = new HashSet<>();
        visited.add(store.name);
        realm.publish(store, published, Integer.MAX_VALUE, visited);
    }
}
