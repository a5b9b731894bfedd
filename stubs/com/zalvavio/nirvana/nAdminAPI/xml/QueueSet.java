// Stand-in for the realm admin API's XML beans: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import java.util.ArrayList;
import java.util.List;

/**
 * The realm's queues in XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class QueueSet
{
    @XmlElement(name = "QueueEntry")
    private List<QueueEntry> queueEntrys = new ArrayList<>();

    /** The live list. */
    public List<QueueEntry> getQueueEntry()
    {
        return queueEntrys;
    }
}
