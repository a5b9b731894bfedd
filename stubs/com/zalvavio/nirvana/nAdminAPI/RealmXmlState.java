// Stand-in for the realm admin API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.nirvana.base.wire.DataGroupStatus;
import com.zalvavio.nirvana.base.wire.DurableStatus;
import com.zalvavio.nirvana.base.wire.ExportOps;
import com.zalvavio.nirvana.base.wire.JoinSpec;
import com.zalvavio.nirvana.base.wire.NamingOps;
import com.zalvavio.nirvana.base.wire.Ops;
import com.zalvavio.nirvana.base.wire.RealmConnection;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nConflationAttributes;
import com.zalvavio.nirvana.client.nJoinInformation;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nStoreProperties;
import com.zalvavio.nirvana.nAdminAPI.xml.ChannelAttributesEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.ChannelEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.ChannelJoinEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.ChannelJoinSet;
import com.zalvavio.nirvana.nAdminAPI.xml.ConflationAttributesEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.DataGroupAttributesEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.DataGroupEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.DataGroupSet;
import com.zalvavio.nirvana.nAdminAPI.xml.DurableEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.DurableSet;
import com.zalvavio.nirvana.nAdminAPI.xml.Event;
import com.zalvavio.nirvana.nAdminAPI.xml.EventProp;
import com.zalvavio.nirvana.nAdminAPI.xml.EventPropSet;
import com.zalvavio.nirvana.nAdminAPI.xml.EventsSet;
import com.zalvavio.nirvana.nAdminAPI.xml.StorePropertiesEntry;
import com.zalvavio.nirvana.nJMS.JndiReferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parts of a realm's XML beyond stores and ACLs: store properties, joins, durables, data groups
 * and the JNDI bindings (listed as the events of the naming context channel, /naming/defaultContext).
 */
final class RealmXmlState
{
    /** The channel whose events are the realm's JNDI bindings. */
    static final String NAMING_CONTEXT = "/naming/defaultContext";

    private static final String[] CONFLATION = { "DROP", "MERGE" };

    private RealmXmlState()
    {
    }

    // ---- export

    static StorePropertiesEntry properties(nStoreProperties p)
    {
        StorePropertiesEntry e = new StorePropertiesEntry();
        e.setPerformAutomaticMaintenance(p.getPerformAutomaticMaintenance());
        e.setHonorCapacityWhenFull(p.getHonorCapacityWhenFull());
        e.setEnableCaching(p.getEnableCaching());
        e.setCacheOnReload(p.getCacheOnReload());
        e.setEnableMulticast(p.enableMulticast());
        e.setSyncOnEachWrite(p.canSyncOnEachWrite());
        e.setSyncMaxBatchSize(p.getSyncMaxBatchSize());
        e.setSyncBatchTime(p.getSyncBatchTime());
        e.setPriority(p.getPriority());
        e.setStampDictionary(p.getStampDictionary());
        e.setMultiFileEventsPerSpindle(p.getMultiFileEventsPerSpindle());
        return e;
    }

    /** The channel's outgoing joins (to "name", or "name@realm" on a remote realm). */
    static ChannelJoinSet joins(nSession session, String channel) throws nBaseAdminException
    {
        ChannelJoinSet set = new ChannelJoinSet();
        for (nJoinInformation join : (nJoinInformation[]) AdminCalls.call(session, Ops.JOIN_LIST, channel))
        {
            if (join.getDestination() != null)
            {
                ChannelJoinEntry e = new ChannelJoinEntry();
                e.setFrom(join.getSource());
                e.setTo(join.getDestination());
                e.setHopcount(join.getHopCount());
                e.setAllowPurge(join.allowPurgeRequests());
                e.setArchival(join.isArchival());
                set.getChannelJoinEntry().add(e);
            }
        }
        return set;
    }

    static DurableSet durables(nSession session, String channel) throws nBaseAdminException
    {
        DurableSet set = new DurableSet();
        for (DurableStatus d : (DurableStatus[]) AdminCalls.call(session, Ops.DURABLE_LIST, channel))
        {
            DurableEntry e = new DurableEntry();
            e.setName(d.name);
            e.setSelector(d.selector);
            e.setID(d.uniqueId);
            e.setEID(d.lastEID);
            e.setOutstandingEvents(d.outstanding);
            e.setShared("Shared".equals(d.type));
            e.setSerial("Serial".equals(d.type));
            set.getDurableEntry().add(e);
        }
        return set;
    }

    static DataGroupSet dataGroups(nSession session) throws nBaseAdminException
    {
        DataGroupSet set = new DataGroupSet();
        for (DataGroupStatus g : (DataGroupStatus[]) AdminCalls.call(session, ExportOps.DATAGROUPS))
        {
            DataGroupAttributesEntry a = new DataGroupAttributesEntry();
            a.setName(g.name);
            a.setMulticastenabled(g.multicast);
            a.setPriority(g.priority);
            ConflationAttributesEntry c = new ConflationAttributesEntry();
            c.setType(g.confAction == null ? "NONE" : CONFLATION[g.confAction]);
            c.setInterval(g.confAction == null ? 0 : g.confInterval);
            DataGroupEntry e = new DataGroupEntry();
            e.setDataGroupAttributesEntry(a);
            e.setConflationAttributesEntry(c);
            set.getDataGroupEntry().add(e);
        }
        return set;
    }

    /** The naming context channel with one event per JMS object bound in the realm's JNDI namespace; null when none is bound. */
    static ChannelEntry namingContext(nSession session) throws Exception
    {
        @SuppressWarnings("unchecked")
        Map<String, byte[]> bindings = (Map<String, byte[]>) AdminCalls.call(session, NamingOps.LIST);
        EventsSet events = new EventsSet();
        for (Map.Entry<String, byte[]> binding : bindings.entrySet())
        {
            Object bound;
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(binding.getValue())))
            {
                in.setObjectInputFilter(RealmConnection.WIRE_FILTER);
                bound = in.readObject();
            }
            Map<String, String> props = JndiReferences.describe(binding.getKey(), bound);
            if (props == null)
            {
                continue;
            }
            EventPropSet set = new EventPropSet();
            for (Map.Entry<String, String> p : props.entrySet())
            {
                EventProp prop = new EventProp();
                prop.setName(p.getKey());
                prop.setValue(p.getValue());
                set.getEventProp().add(prop);
            }
            Event event = new Event();
            event.setEventPropSet(set);
            events.getEvent().add(event);
        }
        if (events.getEvent().isEmpty())
        {
            return null;
        }
        ChannelAttributesEntry a = new ChannelAttributesEntry();
        a.setName(NAMING_CONTEXT);
        a.setType("PERSISTENT_TYPE");
        a.setEID(events.getEvent().size() - 1L);
        ChannelEntry ce = new ChannelEntry();
        ce.setChannelAttributesEntry(a);
        ce.setStorePropertiesEntry(properties(new nStoreProperties()));
        ce.setEventsSet(events);
        return ce;
    }

    // ---- import

    static boolean isNamingContext(ChannelEntry ce)
    {
        return NAMING_CONTEXT.equals(ce.getChannelAttributesEntry().getName());
    }

    /** Sets the store properties e holds (none when e is null). */
    static void applyProperties(StorePropertiesEntry e, nStoreProperties p) throws nBaseClientException
    {
        if (e == null)
        {
            return;
        }
        p.setPerformAutomaticMaintenance(e.isPerformAutomaticMaintenance());
        p.setHonorCapacityWhenFull(e.isHonorCapacityWhenFull());
        p.setEnableCaching(e.isEnableCaching());
        p.setCacheOnReload(e.isCacheOnReload());
        p.enableMulticast(e.isEnableMulticast());
        p.setSyncOnEachWrite(e.isSyncOnEachWrite());
        p.setSyncMaxBatchSize(e.getSyncMaxBatchSize());
        p.setSyncBatchTime(e.getSyncBatchTime());
        p.setPriority(e.getPriority());
        p.setStampDictionary(e.getStampDictionary());
        p.setMultiFileEventsPerSpindle(e.getMultiFileEventsPerSpindle());
    }

    /** Creates the channel's joins that it does not have yet; a destination on this realm must exist. */
    static void applyJoins(nRealmNode realm, nSession session, ChannelEntry ce) throws Exception
    {
        String channel = ce.getChannelAttributesEntry().getName();
        nJoinInformation[] existing = (nJoinInformation[]) AdminCalls.call(session, Ops.JOIN_LIST, channel);
        for (ChannelJoinEntry join : ce.getChannelJoinSet().getChannelJoinEntry())
        {
            if (Arrays.stream(existing).anyMatch(j -> join.getTo().equals(j.getDestination())))
            {
                continue;
            }
            String destination = join.getTo();
            String destinationRealm = null;
            int at = destination.lastIndexOf('@');
            if (at >= 0)
            {
                destinationRealm = destination.substring(at + 1);
                destination = destination.substring(0, at);
            }
            boolean queue = false;
            if (destinationRealm == null)
            {
                nNode node = realm.findNode(destination, true);
                if (!(node instanceof nLeafNode))
                {
                    throw new nBaseAdminException("Cannot join " + channel + " to " + destination + ": no such channel or queue");
                }
                queue = !((nLeafNode) node).isChannel();
            }
            AdminCalls.call(session, Ops.JOIN_CREATE, channel, new JoinSpec(destination, destinationRealm, queue, false,
                    join.getHopcount(), null, join.isAllowPurge()));
        }
    }

    /** Creates the channel's durables that it does not have yet, each with its acknowledgements up to its EID. */
    static void applyDurables(nSession session, ChannelEntry ce) throws nBaseAdminException
    {
        String channel = ce.getChannelAttributesEntry().getName();
        DurableStatus[] existing = (DurableStatus[]) AdminCalls.call(session, Ops.DURABLE_LIST, channel);
        for (DurableEntry d : ce.getDurableSet().getDurableEntry())
        {
            if (Arrays.stream(existing).noneMatch(e -> e.name.equals(d.getName())))
            {
                String type = d.isSerial() ? "Serial" : d.isShared() ? "Shared" : "Named";
                AdminCalls.call(session, Ops.DURABLE_ADD, channel, d.getName(), type, d.getEID() + 1, d.getEID());
            }
        }
    }

    /** Creates the data groups the realm does not have yet. */
    static void applyDataGroups(nSession session, DataGroupSet set) throws nBaseClientException
    {
        for (DataGroupEntry g : set.getDataGroupEntry())
        {
            DataGroupAttributesEntry a = g.getDataGroupAttributesEntry();
            if (Arrays.asList((String[]) session.call(Ops.DATAGROUP_LIST, a.getName())).contains(a.getName()))
            {
                continue;
            }
            ConflationAttributesEntry c = g.getConflationAttributesEntry();
            int action = c == null ? -1 : Arrays.asList(CONFLATION).indexOf(c.getType());
            session.createDataGroup(a.getName(), null, action < 0 ? null : new nConflationAttributes(action, c.getInterval()),
                    a.isMulticastenabled(), false, a.getPriority());
        }
    }

    /** Binds the JMS objects the naming context's events describe, under names not bound yet. */
    static void applyBindings(nSession session, ChannelEntry ce) throws Exception
    {
        if (ce.getEventsSet() == null)
        {
            return;
        }
        @SuppressWarnings("unchecked")
        Map<String, byte[]> bound = (Map<String, byte[]>) AdminCalls.call(session, NamingOps.LIST);
        for (Event event : ce.getEventsSet().getEvent())
        {
            Map<String, String> props = new LinkedHashMap<>();
            for (EventProp p : event.getEventPropSet().getEventProp())
            {
                props.put(p.getName(), p.getValue());
            }
            String alias = props.get(JndiReferences.ALIAS);
            Object object = JndiReferences.restore(props);
            if (alias == null || object == null || bound.containsKey(alias))
            {
                continue;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes))
            {
                out.writeObject(object);
            }
            AdminCalls.call(session, NamingOps.BIND, alias, bytes.toByteArray(), false);
        }
    }
}
