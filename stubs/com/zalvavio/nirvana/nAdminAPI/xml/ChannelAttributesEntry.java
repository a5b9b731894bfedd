// Stand-in for the realm admin API's XML beans: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A channel's attributes in XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ChannelAttributesEntry
{
    @XmlAttribute(name = "name")
    private String name;
    @XmlAttribute(name = "type")
    private String type;
    @XmlAttribute(name = "TTL")
    private long ttl;
    @XmlAttribute(name = "capacity")
    private int capacity;
    @XmlAttribute(name = "jmsEngine")
    private boolean jmsEngine;
    @XmlAttribute(name = "mergeEngine")
    private boolean mergeEngine;

    @XmlAttribute(name = "EID")
    private Long eid;

    public String getName()
    {
        return name;
    }

    public void setName(String value)
    {
        name = value;
    }

    /** The store type's display name (nConstants.CHAN_TYPES). */
    public String getType()
    {
        return type;
    }

    public void setType(String value)
    {
        type = value;
    }

    public long getTTL()
    {
        return ttl;
    }

    public void setTTL(long value)
    {
        ttl = value;
    }

    /** The store's last event id (as exported by DumpACL). */
    public Long getEID()
    {
        return eid;
    }

    public void setEID(Long value)
    {
        eid = value;
    }

    public int getCapacity()
    {
        return capacity;
    }

    public void setCapacity(int value)
    {
        capacity = value;
    }

    public boolean isJmsEngine()
    {
        return jmsEngine;
    }

    public void setJmsEngine(boolean value)
    {
        jmsEngine = value;
    }

    public boolean isMergeEngine()
    {
        return mergeEngine;
    }

    public void setMergeEngine(boolean value)
    {
        mergeEngine = value;
    }
}
