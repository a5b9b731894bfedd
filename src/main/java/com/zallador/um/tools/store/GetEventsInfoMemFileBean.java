package com.zallador.um.tools.store;

import javax.xml.bind.annotation.XmlType;

/**
 * Summary of a memory file for the XML export of GetEventsInfo: its size, percentage free,
 * first and last event id and number of events.
 */
@XmlType(propOrder = { "size", "percFree", "min", "max", "noOfEvents" })
public class GetEventsInfoMemFileBean
{
    private Long size;
    private Long percFree;
    private Long min;
    private Long max;
    private Long noOfEvents;

    public Long getSize()
    {
        return size;
    }

    public void setSize(Long size)
    {
        this.size = size;
    }

    public Long getPercFree()
    {
        return percFree;
    }

    public void setPercFree(Long percFree)
    {
        this.percFree = percFree;
    }

    public Long getMin()
    {
        return min;
    }

    public void setMin(Long min)
    {
        this.min = min;
    }

    public Long getMax()
    {
        return max;
    }

    public void setMax(Long max)
    {
        this.max = max;
    }

    public Long getNoOfEvents()
    {
        return noOfEvents;
    }

    public void setNoOfEvents(Long noOfEvents)
    {
        this.noOfEvents = noOfEvents;
    }
}
