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
    private long eid;
    @XmlAttribute(name = "OutstandingEvents")
    private long outstandingEvents;
    @XmlAttribute(name = "Shared")
    private boolean shared;
    @XmlAttribute(name = "Serial")
    private boolean serial;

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

    public long getEID()
    {
        return eid;
    }

    public void setEID(long value)
    {
        eid = value;
    }

    public long getOutstandingEvents()
    {
        return outstandingEvents;
    }

    public void setOutstandingEvents(long value)
    {
        outstandingEvents = value;
    }

    public boolean isShared()
    {
        return shared;
    }

    public void setShared(boolean value)
    {
        shared = value;
    }

    public boolean isSerial()
    {
        return serial;
    }

    public void setSerial(boolean value)
    {
        serial = value;
    }
}
