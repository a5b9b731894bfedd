/*
 * Holds one event of a memory file as a JAXB bean, listed by GetEventsInfoEventsBean under its
 * Event elements. JAXB writes the elements in propOrder order, and each propOrder name must match
 * a getter/setter property name here. id and size are primitives, so they are always written; each
 * boxed field left null is simply omitted from the XML.
 */
package com.zallador.um.tools.store;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * One event of a memory file for the XML export of GetEventsInfo. The additional fields (data,
 * dictionary, heap size...) are only set, and so only exported, when additional event info is asked for.
 */
@XmlType(propOrder = { "id", "size", "ttl", "tag", "date", "eventData", "dicProps", "heapSize", "identifier", "priority", "synchronous", "persistant", "filterableEvent" })
public class GetEventsInfoEventBean
{
    // Primitive, so an event whose id was never set is still exported, with the value 0.
    private long id;
    private int size;
    // Boxed types from here on: a null reference produces no element, which is how the additional
    // fields drop out of the export.
    private Long ttl;
    private String tag;
    private String date;
    private String eventData;
    private List<GetEventsInfoDicBean> dicProps;
    private Long heapSize;
    private String identifier;
    private Integer priority;
    private Boolean synchronous;
    private Boolean persistant;
    private Boolean filterableEvent;

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public int getSize()
    {
        return size;
    }

    public void setSize(int size)
    {
        this.size = size;
    }

    public Long getTtl()
    {
        return ttl;
    }

    public void setTtl(Long ttl)
    {
        this.ttl = ttl;
    }

    public String getTag()
    {
        return tag;
    }

    public void setTag(String tag)
    {
        this.tag = tag;
    }

    public String getDate()
    {
        return date;
    }

    public void setDate(String date)
    {
        this.date = date;
    }

    public String getEventData()
    {
        return eventData;
    }

    public void setEventData(String eventData)
    {
        this.eventData = eventData;
    }

    // The annotations sit on the getter because JAXB binds through the public getter/setter pairs.
    // The list is written as a dicProps element holding one entry element per item; a null list
    // writes no dicProps element at all.
    @XmlElementWrapper(name = "dicProps")
    @XmlElement(name = "entry")
    public List<GetEventsInfoDicBean> getDicProps()
    {
        return dicProps;
    }

    public void setDicProps(List<GetEventsInfoDicBean> dicProps)
    {
        this.dicProps = dicProps;
    }

    public Long getHeapSize()
    {
        return heapSize;
    }

    public void setHeapSize(Long heapSize)
    {
        this.heapSize = heapSize;
    }

    public String getIdentifier()
    {
        return identifier;
    }

    public void setIdentifier(String identifier)
    {
        this.identifier = identifier;
    }

    public Integer getPriority()
    {
        return priority;
    }

    public void setPriority(Integer priority)
    {
        this.priority = priority;
    }

    public Boolean getSynchronous()
    {
        return synchronous;
    }

    public void setSynchronous(Boolean synchronous)
    {
        this.synchronous = synchronous;
    }

    public Boolean getPersistant()
    {
        return persistant;
    }

    // The property keeps the spelling persistant, and the propOrder entry uses it too; renaming
    // one without the other makes JAXB context creation fail.
    public void setPersistant(Boolean persistant)
    {
        this.persistant = persistant;
    }

    public Boolean getFilterableEvent()
    {
        return filterableEvent;
    }

    public void setFilterableEvent(Boolean filterableEvent)
    {
        this.filterableEvent = filterableEvent;
    }
}
