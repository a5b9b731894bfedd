// Stand-in for the realm admin API's XML beans: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * An event of a channel in XML: its properties.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Event
{
    @XmlElement(name = "EventPropSet")
    private EventPropSet eventPropSet;

    public EventPropSet getEventPropSet()
    {
        return eventPropSet;
    }

    public void setEventPropSet(EventPropSet value)
    {
        eventPropSet = value;
    }
}
