// Stand-in for the realm admin API's XML beans: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import java.util.ArrayList;
import java.util.List;

/**
 * A queue's ACL in XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class QueuePermissionSet
{
    @XmlElement(name = "QueueACLEntry")
    private List<QueueACLEntry> queueACLEntrys = new ArrayList<>();
    @XmlElement(name = "QueueGroupACLEntry")
    private List<QueueGroupACLEntry> queueGroupACLEntrys = new ArrayList<>();

    /** The live list. */
    public List<QueueACLEntry> getQueueACLEntry()
    {
        return queueACLEntrys;
    }

    /** The live list. */
    public List<QueueGroupACLEntry> getQueueGroupACLEntry()
    {
        return queueGroupACLEntrys;
    }
}
