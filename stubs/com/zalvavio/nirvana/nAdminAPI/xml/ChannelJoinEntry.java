// Stand-in for the realm admin API's XML beans: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A join in XML: source channel, destination ("name", or "name@realm" on a remote realm), hop
 * count, whether purges travel along it and whether it is archival.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ChannelJoinEntry
{
    @XmlAttribute(name = "from")
    private String from;
    @XmlAttribute(name = "to")
    private String to;
    @XmlAttribute(name = "hopcount")
    private int hopcount;
    @XmlAttribute(name = "allowPurge")
    private Boolean allowPurge = false;
    @XmlAttribute(name = "archival")
    private Boolean archival = false;

    public String getFrom()
    {
        return from;
    }

    public void setFrom(String value)
    {
        from = value;
    }

    public String getTo()
    {
        return to;
    }

    public void setTo(String value)
    {
        to = value;
    }

    public int getHopcount()
    {
        return hopcount;
    }

    public void setHopcount(int value)
    {
        hopcount = value;
    }

    public Boolean isAllowPurge()
    {
        return allowPurge;
    }

    public void setAllowPurge(Boolean value)
    {
        allowPurge = value;
    }

    public Boolean isArchival()
    {
        return archival;
    }

    public void setArchival(Boolean value)
    {
        archival = value;
    }
}
