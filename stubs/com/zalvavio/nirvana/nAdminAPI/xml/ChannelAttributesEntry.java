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
    private Long ttl = 0L;
    @XmlAttribute(name = "capacity")
    private Integer capacity = 0;
    @XmlAttribute(name = "jmsEngine")
    private Boolean jmsEngine = false;
    @XmlAttribute(name = "mergeEngine")
    private Boolean mergeEngine = false;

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

    public Long getTTL()
    {
        return ttl;
    }

    public void setTTL(Long value)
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

    public Integer getCapacity()
    {
        return capacity;
    }

    public void setCapacity(Integer value)
    {
        capacity = value;
    }

    public Boolean isJmsEngine()
    {
        return jmsEngine;
    }

    public void setJmsEngine(Boolean value)
    {
        jmsEngine = value;
    }

    public Boolean isMergeEngine()
    {
        return mergeEngine;
    }

    public void setMergeEngine(Boolean value)
    {
        mergeEngine = value;
    }
}
