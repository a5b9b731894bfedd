// Stand-in for the realm admin API's XML beans: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A durable in XML: name, selector, unique id, last acknowledged EID, outstanding events, kind.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DurableEntry
{
    @XmlAttribute(name = "Name")
    private String name;
    @XmlAttribute(name = "Selector")
    private String selector;
    @XmlAttribute(name = "ID")
    private long id;
    @XmlAttribute(name = "EID")
    private Long eid = 0L;
    @XmlAttribute(name = "OutstandingEvents")
    private Long outstandingEvents = 0L;
    @XmlAttribute(name = "Shared")
    private Boolean shared = false;
    @XmlAttribute(name = "Serial")
    private Boolean serial = false;

    public String getName()
    {
        return name;
    }

    public void setName(String value)
    {
        name = value;
    }

    public String getSelector()
    {
        return selector;
    }

    public void setSelector(String value)
    {
        selector = value;
    }

    public long getID()
    {
        return id;
    }

    public void setID(long value)
    {
        id = value;
    }

    public Long getEID()
    {
        return eid;
    }

    public void setEID(Long value)
    {
        eid = value;
    }

    public Long getOutstandingEvents()
    {
        return outstandingEvents;
    }

    public void setOutstandingEvents(Long value)
    {
        outstandingEvents = value;
    }

    public Boolean isShared()
    {
        return shared;
    }

    public void setShared(Boolean value)
    {
        shared = value;
    }

    public Boolean isSerial()
    {
        return serial;
    }

    public void setSerial(Boolean value)
    {
        serial = value;
    }
}
