// Stand-in for the realm admin API's XML beans: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * Events of a channel in XML (the naming context's JNDI bindings).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class EventsSet
{
    @XmlElement(name = "Event")
    private List<Event> events = new ArrayList<>();

    /** The live list. */
    public List<Event> getEvent()
    {
        return events;
    }
}
