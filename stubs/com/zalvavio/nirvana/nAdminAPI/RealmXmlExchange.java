// Stand-in for the realm admin API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.base.wire.AdminOps;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSubject;
import com.zalvavio.nirvana.nAdminAPI.xml.ChannelACLEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.ChannelACLPermissions;
import com.zalvavio.nirvana.nAdminAPI.xml.ChannelAttributesEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.ChannelEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.ChannelGroupACLEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.ChannelPermissionSet;
import com.zalvavio.nirvana.nAdminAPI.xml.ChannelSet;
import com.zalvavio.nirvana.nAdminAPI.xml.InterfaceEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.InterfaceSet;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaRealm;
import com.zalvavio.nirvana.nAdminAPI.xml.QueueACLEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.QueueACLPermissions;
import com.zalvavio.nirvana.nAdminAPI.xml.QueueEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.QueueGroupACLEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.QueuePermissionSet;
import com.zalvavio.nirvana.nAdminAPI.xml.QueueSet;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmACLEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmACLPermissions;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmGroupACLEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmPermissionSet;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmSecurityGroup;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmSecurityGroupEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmSecurityGroupSet;
import com.zalvavio.nirvana.nAdminAPI.xml.SecurityGroupSubjectEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.StorePropertiesEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.List;

import javax.xml.datatype.DatatypeFactory;

/**
 * Turns a realm's state (as its admin API reports it) into the XML beans, and applies such beans to a
 * realm: security groups, realm ACL, channels and queues with their ACLs and store properties, joins,
 * durables, data groups, JNDI bindings (RealmXmlState), interfaces.
 */
final class RealmXmlExchange
{
    private static final String[] TYPE_NAMES = { null, "RELIABLE_TYPE", "PERSISTENT_TYPE", "MIXED_TYPE", "SIMPLE_TYPE" };

    private RealmXmlExchange()
    {
    }

    // ---- export

    static NirvanaRealm export(nRealmNode realm, nSession session, ImportExportParametersBuilder p) throws Exception
    {
        NirvanaRealm xml = new NirvanaRealm();
        xml.setName(realm.getName());
        xml.setExportDate(DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar()));
        RealmXmlConfig.export(realm, session, p, xml);
        if (p.isRealmAcl)
        {
            RealmSecurityGroupSet groups = new RealmSecurityGroupSet();
            @SuppressWarnings("unchecked")
            List<String> names = (List<String>) AdminCalls.call(session, AdminOps.GROUP_LIST);
            for (String name : names)
            {
                nSecurityGroup group = realm.getSecurityGroupManager().getGroup(name);
                RealmSecurityGroup g = new RealmSecurityGroup();
                RealmSecurityGroupEntry ge = new RealmSecurityGroupEntry();
                ge.setGroupname(group.getName());
                g.setRealmSecurityGroupEntry(ge);
                for (nSubject member : group.getMembers())
                {
                    String[] userHost = member.getName().split("@", 2);
                    SecurityGroupSubjectEntry se = new SecurityGroupSubjectEntry();
                    se.setName(userHost[0]);
                    se.setHost(userHost[1]);
                    g.getSecurityGroupSubjectEntry().add(se);
                }
                groups.getRealmSecurityGroup().add(g);
            }
            xml.setRealmSecurityGroupSet(groups);
            xml.setRealmPermissionSet(realmPermissions(realm.getACLs()));
        }
        if (p.isRealmCfg)
        {
            xml.setDataGroupSet(RealmXmlState.dataGroups(session));
        }
        List<nLeafNode> leaves = new ArrayList<>();
        collectLeaves(realm, leaves);
        if (p.isChannels)
        {
            ChannelSet channels = new ChannelSet();
            for (nLeafNode leaf : leaves)
            {
                // the naming context channel is listed from the JNDI bindings below
                if (leaf.isChannel() && !RealmXmlState.NAMING_CONTEXT.equals("/" + leaf.getAttributes().getName()))
                {
                    ChannelEntry ce = new ChannelEntry();
                    ce.setChannelAttributesEntry(attributes(leaf));
                    ce.setStorePropertiesEntry(RealmXmlState.properties(leaf.getAttributes().getProperties()));
                    if (p.isChannelAcls)
                    {
                        ce.setChannelPermissionSet(channelPermissions(leaf.getACLs()));
                    }
                    if (p.isJoins)
                    {
                        ce.setChannelJoinSet(RealmXmlState.joins(session, leaf.getAttributes().getName()));
                    }
                    if (p.isDurables)
                    {
                        ce.setDurableSet(RealmXmlState.durables(session, leaf.getAttributes().getName()));
                    }
                    channels.getChannelEntry().add(ce);
                }
            }
            ChannelEntry naming = p.isJndi ? RealmXmlState.namingContext(session) : null;
            if (naming != null)
            {
                channels.getChannelEntry().add(naming);
            }
            xml.setChannelSet(channels);
        }
        if (p.isQueues)
        {
            QueueSet queues = new QueueSet();
            for (nLeafNode leaf : leaves)
            {
                if (!leaf.isChannel())
                {
                    QueueEntry qe = new QueueEntry();
                    qe.setChannelAttributesEntry(attributes(leaf));
                    qe.setStorePropertiesEntry(RealmXmlState.properties(leaf.getAttributes().getProperties()));
                    if (p.isQueueAcls)
                    {
                        qe.setQueuePermissionSet(queuePermissions(leaf.getACLs()));
                    }
                    queues.getQueueEntry().add(qe);
                }
            }
            xml.setQueueSet(queues);
        }
        if (p.isInterfaces)
        {
            InterfaceSet interfaces = new InterfaceSet();
            for (nInterfaceStatus status : realm.getInterfaceManager().getInterfaces())
            {
                nInterface iface = status.getInterface();
                InterfaceEntry ie = new InterfaceEntry();
                ie.setName(iface.getName());
                ie.setProtocol(iface.getProtocol());
                ie.setAdapter(iface.getAdapter());
                ie.setPort(iface.getPort());
                ie.setAutostart(iface.isAutostart());
                ie.setAdvertise(iface.isAdvertise());
                ie.setAllowForInterRealm(iface.isInterRealmAllow());
                ie.setAllowClientConnections(iface.isAllowClientConnections());
                ie.setAuthTime(iface.getAuthTimeOut());
                interfaces.getInterfaceEntry().add(ie);
            }
            xml.setInterfaceSet(interfaces);
        }
        return xml;
    }

    static void collectLeaves(nContainer container, List<nLeafNode> leaves)
    {
        for (Enumeration<nNode> e = container.getNodes(); e.hasMoreElements(); )
        {
            nNode node = e.nextElement();
            if (node instanceof nLeafNode)
            {
                leaves.add((nLeafNode) node);
            }
            else if (node instanceof nContainer)
            {
                collectLeaves((nContainer) node, leaves);
            }
        }
    }

    private static ChannelAttributesEntry attributes(nLeafNode leaf)
    {
        nChannelAttributes a = leaf.getAttributes();
        ChannelAttributesEntry ae = new ChannelAttributesEntry();
        ae.setName(a.getName());
        ae.setType(TYPE_NAMES[a.getType()]);
        ae.setTTL(a.getTTL());
        ae.setCapacity(a.getMaxEvents());
        ae.setJmsEngine(a.isJMSEngine());
        ae.setMergeEngine(a.isMergeEngine());
        ae.setEID(leaf.getLastEID());
        return ae;
    }

    private static RealmPermissionSet realmPermissions(nACL acl)
    {
        RealmPermissionSet set = new RealmPermissionSet();
        for (Enumeration<nACLEntry> e = acl.getEntries(); e.hasMoreElements(); )
        {
            nRealmACLEntry entry = (nRealmACLEntry) e.nextElement();
            RealmACLPermissions x;
            if (entry.isGroup())
            {
                RealmGroupACLEntry group = new RealmGroupACLEntry();
                group.setGroupname(entry.getName());
                set.getRealmGroupACLEntry().add(group);
                x = group;
            }
            else
            {
                RealmACLEntry subject = new RealmACLEntry();
                subject.setName(entry.getName());
                subject.setHost(entry.getHost());
                set.getRealmACLEntry().add(subject);
                x = subject;
            }
            x.setConnectToRealm(entry.canAccessTheRealm());
            x.setChangeRealmConfig(entry.canConfigureRealm());
            x.setAddremoveChannels(entry.canManageChannels());
            x.setAddremoveJoins(entry.canManageJoins());
            x.setOverrideConnectionCount(entry.canOverrideConnectionCount());
            x.setAddremoveRealms(entry.canManageRealm());
            x.setFullControl(entry.hasFullPrivileges());
            x.setListACLEntries(entry.canList());
            x.setModifyACLEntries(entry.canModify());
            x.setUseAdminAPI(entry.canUseAdminAPI());
        }
        return set;
    }

    private static ChannelPermissionSet channelPermissions(nACL acl)
    {
        ChannelPermissionSet set = new ChannelPermissionSet();
        for (Enumeration<nACLEntry> e = acl.getEntries(); e.hasMoreElements(); )
        {
            nChannelACLEntry entry = (nChannelACLEntry) e.nextElement();
            ChannelACLPermissions x;
            if (entry.isGroup())
            {
                ChannelGroupACLEntry group = new ChannelGroupACLEntry();
                group.setGroupname(entry.getName());
                set.getChannelGroupACLEntry().add(group);
                x = group;
            }
            else
            {
                ChannelACLEntry subject = new ChannelACLEntry();
                subject.setName(entry.getName());
                subject.setHost(entry.getHost());
                set.getChannelACLEntry().add(subject);
                x = subject;
            }
            x.setListACLEntries(entry.canList());
            x.setModifyACLEntries(entry.canModify());
            x.setFullControl(entry.hasFullPrivileges());
            x.setGetLastEID(entry.canGetLastEID());
            x.setPublish(entry.canWrite());
            x.setSubscribe(entry.canRead());
            x.setPurgeEvents(entry.canPurge());
            x.setUseNamedSubcription(entry.canUseNamedSubscription());
        }
        return set;
    }

    private static QueuePermissionSet queuePermissions(nACL acl)
    {
        QueuePermissionSet set = new QueuePermissionSet();
        for (Enumeration<nACLEntry> e = acl.getEntries(); e.hasMoreElements(); )
        {
            nChannelACLEntry entry = (nChannelACLEntry) e.nextElement();
            QueueACLPermissions x;
            if (entry.isGroup())
            {
                QueueGroupACLEntry group = new QueueGroupACLEntry();
                group.setGroupname(entry.getName());
                set.getQueueGroupACLEntry().add(group);
                x = group;
            }
            else
            {
                QueueACLEntry subject = new QueueACLEntry();
                subject.setName(entry.getName());
                subject.setHost(entry.getHost());
                set.getQueueACLEntry().add(subject);
                x = subject;
            }
            x.setListACLEntries(entry.canList());
            x.setModifyACLEntries(entry.canModify());
            x.setFullControl(entry.hasFullPrivileges());
            x.setPeek(entry.canRead());
            x.setPop(entry.canPop());
            x.setPush(entry.canWrite());
            x.setPurge(entry.canPurge());
        }
        return set;
    }

    // ---- import

    /** Applies xml to the realm: groups first, then stores, then ACL entries (an existing subject's entry is replaced). */
    static void apply(nRealmNode realm, nSession session, NirvanaRealm xml, ImportExportParametersBuilder p) throws Exception
    {
        RealmXmlConfig.apply(session, xml, p);
        if (p.isRealmAcl && xml.getRealmSecurityGroupSet() != null)
        {
            nSecurityGroupManager manager = realm.getSecurityGroupManager();
            for (RealmSecurityGroup g : xml.getRealmSecurityGroupSet().getRealmSecurityGroup())
            {
                String name = g.getRealmSecurityGroupEntry().getGroupname();
                if (manager.getGroup(name) == null)
                {
                    manager.registerSecurityGroup(name);
                }
                nSecurityGroup group = manager.getGroup(name);
                for (SecurityGroupSubjectEntry se : g.getSecurityGroupSubjectEntry())
                {
                    nSubject subject = new nSubject(se.getName() + "@" + se.getHost());
                    if (!group.getMembers().stream().anyMatch(m -> m.getName().equalsIgnoreCase(subject.getName())))
                    {
                        manager.registerGroupMember(group, subject);
                    }
                }
            }
        }
        if (p.isChannels && xml.getChannelSet() != null)
        {
            for (ChannelEntry ce : xml.getChannelSet().getChannelEntry())
            {
                if (RealmXmlState.isNamingContext(ce))
                {
                    if (p.isJndi)
                    {
                        RealmXmlState.applyBindings(session, ce);
                    }
                    continue;
                }
                createStore(realm, session, ce.getChannelAttributesEntry(), ce.getStorePropertiesEntry(), false);
                if (p.isChannelAcls && ce.getChannelPermissionSet() != null)
                {
                    List<nACLEntry> entries = new ArrayList<>();
                    for (ChannelACLEntry x : ce.getChannelPermissionSet().getChannelACLEntry())
                    {
                        entries.add(channelEntry(new nChannelACLEntry(x.getName(), x.getHost()), x));
                    }
                    for (ChannelGroupACLEntry x : ce.getChannelPermissionSet().getChannelGroupACLEntry())
                    {
                        entries.add(channelEntry(new nChannelACLEntry(group(x.getGroupname())), x));
                    }
                    applyEntries(session, AdminOps.SCOPE_STORE, ce.getChannelAttributesEntry().getName(), entries);
                }
            }
        }
        if (p.isQueues && xml.getQueueSet() != null)
        {
            for (QueueEntry qe : xml.getQueueSet().getQueueEntry())
            {
                createStore(realm, session, qe.getChannelAttributesEntry(), qe.getStorePropertiesEntry(), true);
                if (p.isQueueAcls && qe.getQueuePermissionSet() != null)
                {
                    List<nACLEntry> entries = new ArrayList<>();
                    for (QueueACLEntry x : qe.getQueuePermissionSet().getQueueACLEntry())
                    {
                        entries.add(queueEntry(new nChannelACLEntry(x.getName(), x.getHost()), x));
                    }
                    for (QueueGroupACLEntry x : qe.getQueuePermissionSet().getQueueGroupACLEntry())
                    {
                        entries.add(queueEntry(new nChannelACLEntry(group(x.getGroupname())), x));
                    }
                    applyEntries(session, AdminOps.SCOPE_STORE, qe.getChannelAttributesEntry().getName(), entries);
                }
            }
        }
        if (p.isChannels && xml.getChannelSet() != null)
        {
            // once every store is there, as joins may lead to any of them
            for (ChannelEntry ce : xml.getChannelSet().getChannelEntry())
            {
                if (p.isJoins && ce.getChannelJoinSet() != null)
                {
                    RealmXmlState.applyJoins(realm, session, ce);
                }
                if (p.isDurables && ce.getDurableSet() != null)
                {
                    RealmXmlState.applyDurables(session, ce);
                }
            }
        }
        if (p.isRealmCfg && xml.getDataGroupSet() != null)
        {
            RealmXmlState.applyDataGroups(session, xml.getDataGroupSet());
        }
        if (p.isInterfaces && xml.getInterfaceSet() != null)
        {
            nInterfaceManager manager = realm.getInterfaceManager();
            List<nInterfaceStatus> existing = manager.getInterfaces();
            for (InterfaceEntry ie : xml.getInterfaceSet().getInterfaceEntry())
            {
                if (existing.stream().anyMatch(s -> s.getInterface().getProtocol().equals(ie.getProtocol()) && s.getInterface().getPort() == ie.getPort()))
                {
                    continue;
                }
                nInterface iface;
                switch (ie.getProtocol())
                {
                    case "nsps": iface = new nSSLInterface(ie.getAdapter(), ie.getPort()); break;
                    case "nhp": iface = new nHTTPInterface(ie.getAdapter(), ie.getPort()); break;
                    case "nhps": iface = new nHTTPSInterface(ie.getAdapter(), ie.getPort()); break;
                    case "shm": iface = new nSharedMemoryInterface(ie.getAuthTime()); break;
                    default: iface = new nSocketInterface(ie.getAdapter(), ie.getPort()); break;
                }
                iface.setAutostart(ie.isAutostart());
                iface.setAdvertise(ie.isAdvertise());
                iface.setInterRealmAllow(ie.isAllowForInterRealm());
                iface.setAllowClientConnections(ie.isAllowClientConnections());
                iface.setAuthTimeOut(ie.getAuthTime());
                manager.addInterface(iface);
            }
        }
        if (p.isRealmAcl && xml.getRealmPermissionSet() != null)
        {
            List<nACLEntry> entries = new ArrayList<>();
            for (RealmACLEntry x : xml.getRealmPermissionSet().getRealmACLEntry())
            {
                entries.add(realmEntry(new nRealmACLEntry(x.getName(), x.getHost()), x));
            }
            for (RealmGroupACLEntry x : xml.getRealmPermissionSet().getRealmGroupACLEntry())
            {
                entries.add(realmEntry(new nRealmACLEntry(group(x.getGroupname())), x));
            }
            // *@* last, so the importing subject keeps its access while the specific entries go in
            entries.sort((a, b) -> Boolean.compare("*@*".equals(a.getSubject()), "*@*".equals(b.getSubject())));
            applyEntries(session, AdminOps.SCOPE_REALM, "/", entries);
        }
    }

    private static nSecurityGroup group(String name)
    {
        return new nSecurityGroup(name, Collections.emptyList());
    }

    private static void createStore(nRealmNode realm, nSession session, ChannelAttributesEntry ae, StorePropertiesEntry props,
                                    boolean queue) throws Exception
    {
        if (realm.findNode(ae.getName(), true) != null)
        {
            return;
        }
        nChannelAttributes a = new nChannelAttributes(ae.getName());
        int type = nConstants.CHAN_SIMPLE;
        for (int i = 1; i < TYPE_NAMES.length; i++)
        {
            if (TYPE_NAMES[i].equals(ae.getType()))
            {
                type = i;
            }
        }
        a.setType(type);
        a.setTTL(ae.getTTL());
        a.setMaxEvents(ae.getCapacity());
        a.useJMSEngine(ae.isJmsEngine());
        a.useMergeEngine(ae.isMergeEngine());
        RealmXmlState.applyProperties(props, a.getProperties());
        try
        {
            if (queue)
            {
                session.createQueue(a);
            }
            else
            {
                session.createChannel(a);
            }
        }
        catch (nBaseClientException e)
        {
            throw new nBaseAdminException("Cannot create " + ae.getName() + ": " + e.getMessage(), e);
        }
    }

    /** Adds each entry, or replaces the entry the ACL has for its subject. */
    private static void applyEntries(nSession session, String scope, String name, List<nACLEntry> entries) throws nBaseAdminException
    {
        nACL acl = (nACL) AdminCalls.call(session, AdminOps.ACL_GET, scope, name);
        for (nACLEntry entry : entries)
        {
            AdminCalls.call(session, acl.find(entry) != null ? AdminOps.ACL_MOD : AdminOps.ACL_ADD, scope, name, entry);
        }
    }

    private static nChannelACLEntry channelEntry(nChannelACLEntry e, ChannelACLPermissions x)
    {
        e.setList(x.isListACLEntries());
        e.setModify(x.isModifyACLEntries());
        e.setFullPrivileges(x.isFullControl());
        e.setGetLastEID(x.isGetLastEID());
        e.setWrite(x.isPublish());
        e.setRead(x.isSubscribe());
        e.setPurge(x.isPurgeEvents());
        e.setUseNamedSubscription(x.isUseNamedSubcription());
        e.setPop(false);
        return e;
    }

    private static nChannelACLEntry queueEntry(nChannelACLEntry e, QueueACLPermissions x)
    {
        e.setList(x.isListACLEntries());
        e.setModify(x.isModifyACLEntries());
        e.setFullPrivileges(x.isFullControl());
        e.setGetLastEID(false);
        e.setWrite(x.isPush());
        e.setRead(x.isPeek());
        e.setPurge(x.isPurge());
        e.setUseNamedSubscription(false);
        e.setPop(x.isPop());
        return e;
    }

    private static nRealmACLEntry realmEntry(nRealmACLEntry e, RealmACLPermissions x)
    {
        e.setAccessTheRealm(x.isConnectToRealm());
        e.setConfigureRealm(x.isChangeRealmConfig());
        e.setManageChannels(x.isAddremoveChannels());
        e.setManageJoins(x.isAddremoveJoins());
        e.setOverrideConnectionCount(x.isOverrideConnectionCount());
        e.setManageRealm(x.isAddremoveRealms());
        e.setFullPrivileges(x.isFullControl());
        e.setList(x.isListACLEntries());
        e.setModify(x.isModifyACLEntries());
        e.setUseAdminAPI(x.isUseAdminAPI());
        return e;
    }
}
