// Stand-in for the realm admin API's XML beans: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * A channel in XML: its attributes, storage properties, ACL, outgoing joins, durables and (for the
 * naming context) its events.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ChannelEntry
{
    @XmlElement(name = "ChannelAttributes")
    private ChannelAttributesEntry channelAttributesEntry;
    @XmlElement(name = "StoreProperties")
    private StorePropertiesEntry storePropertiesEntry;
    @XmlElement(name = "ChannelPermissionSet")
    private ChannelPermissionSet channelPermissionSet;
    @XmlElement(name = "ChannelJoinSet")
    private ChannelJoinSet channelJoinSet;
    @XmlElement(name = "DurableSet")
    private DurableSet durableSet;
    @XmlElement(name = "EventsSet")
    private EventsSet eventsSet;

    public ChannelPermissionSet getChannelPermissionSet()
    {
        return channelPermissionSet;
    }

    public void setChannelPermissionSet(ChannelPermissionSet value)
    {
        channelPermissionSet = value;
    }

    public ChannelAttributesEntry getChannelAttributesEntry()
    {
        return channelAttributesEntry;
    }

    public void setChannelAttributesEntry(ChannelAttributesEntry value)
    {
        channelAttributesEntry = value;
    }

    public StorePropertiesEntry getStorePropertiesEntry()
    {
        return storePropertiesEntry;
    }

    public void setStorePropertiesEntry(StorePropertiesEntry value)
    {
        storePropertiesEntry = value;
    }

    public ChannelJoinSet getChannelJoinSet()
    {
        return channelJoinSet;
    }

    public void setChannelJoinSet(ChannelJoinSet value)
    {
        channelJoinSet = value;
    }

    public DurableSet getDurableSet()
    {
        return durableSet;
    }

    public void setDurableSet(DurableSet value)
    {
        durableSet = value;
    }

    public EventsSet getEventsSet()
    {
        return eventsSet;
    }

    public void setEventsSet(EventsSet value)
    {
        eventsSet = value;
    }
}
