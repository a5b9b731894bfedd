// Stand-in for the realm admin API's XML beans: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Makes the XML beans; JAXBContext.newInstance("com.zalvavio.nirvana.nAdminAPI.xml") finds the
 * package's classes through it.
 */
@XmlRegistry
public class ObjectFactory
{
    public NirvanaRealm createNirvanaRealm()
    {
        return new NirvanaRealm();
    }

    public RealmPermissionSet createRealmPermissionSet()
    {
        return new RealmPermissionSet();
    }

    public RealmACLEntry createRealmACLEntry()
    {
        return new RealmACLEntry();
    }

    public RealmGroupACLEntry createRealmGroupACLEntry()
    {
        return new RealmGroupACLEntry();
    }

    public ChannelSet createChannelSet()
    {
        return new ChannelSet();
    }

    public ChannelEntry createChannelEntry()
    {
        return new ChannelEntry();
    }

    public ChannelAttributesEntry createChannelAttributesEntry()
    {
        return new ChannelAttributesEntry();
    }

    public ChannelPermissionSet createChannelPermissionSet()
    {
        return new ChannelPermissionSet();
    }

    public ChannelACLEntry createChannelACLEntry()
    {
        return new ChannelACLEntry();
    }

    public ChannelGroupACLEntry createChannelGroupACLEntry()
    {
        return new ChannelGroupACLEntry();
    }

    public QueueSet createQueueSet()
    {
        return new QueueSet();
    }

    public QueueEntry createQueueEntry()
    {
        return new QueueEntry();
    }

    public QueuePermissionSet createQueuePermissionSet()
    {
        return new QueuePermissionSet();
    }

    public QueueACLEntry createQueueACLEntry()
    {
        return new QueueACLEntry();
    }

    public QueueGroupACLEntry createQueueGroupACLEntry()
    {
        return new QueueGroupACLEntry();
    }
}
