/*
 * Root of the GetEventsInfo XML export: JAXB writes an EventsInfo element holding MemFileSummary
 * first and then one Event element per list item.
 */
package com.zallador.um.tools.store;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The XML export of GetEventsInfo: the summary of the memory file followed by its events.
 */
@XmlRootElement(name = "EventsInfo")
@XmlType(propOrder = { "memFileSummary", "events" })
public class GetEventsInfoEventsBean
{
    private GetEventsInfoMemFileBean memFileSummary;
    private List<GetEventsInfoEventBean> events;

    @XmlElement(name = "MemFileSummary")
    public GetEventsInfoMemFileBean getMemFileSummary()
    {
        return memFileSummary;
    }

    public void setMemFileSummary(GetEventsInfoMemFileBean memFileSummary)
    {
        this.memFileSummary = memFileSummary;
    }

    // No wrapper element, so each event becomes a sibling Event element directly under EventsInfo;
    // a null or empty list writes none.
    @XmlElement(name = "Event")
    public List<GetEventsInfoEventBean> getEvents()
    {
        return events;
    }

    public void setEvents(List<GetEventsInfoEventBean> events)
    {
        this.events = events;
    }
}
