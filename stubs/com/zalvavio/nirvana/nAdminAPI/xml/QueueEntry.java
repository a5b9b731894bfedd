// Stand-in for the realm admin API's XML beans: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * A queue in XML: its attributes, its storage properties and its ACL.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class QueueEntry
{
    @XmlElement(name = "QueueAttributes")
    private ChannelAttributesEntry channelAttributesEntry;
    @XmlElement(name = "StoreProperties")
    private StorePropertiesEntry storePropertiesEntry;
    @XmlElement(name = "QueuePermissionSet")
    private QueuePermissionSet queuePermissionSet;

    public ChannelAttributesEntry getChannelAttributesEntry()
    {
        return channelAttributesEntry;
    }

    public void setChannelAttributesEntry(ChannelAttributesEntry value)
    {
        channelAttributesEntry = value;
    }

    public QueuePermissionSet getQueuePermissionSet()
    {
        return queuePermissionSet;
    }

    public void setQueuePermissionSet(QueuePermissionSet value)
    {
        queuePermissionSet = value;
    }

    public StorePropertiesEntry getStorePropertiesEntry()
    {
        return storePropertiesEntry;
    }

    public void setStorePropertiesEntry(StorePropertiesEntry value)
    {
        storePropertiesEntry = value;
    }
}
