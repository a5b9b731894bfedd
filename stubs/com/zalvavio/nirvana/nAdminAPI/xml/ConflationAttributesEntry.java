// Stand-in for the realm admin API's XML beans: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A data group's conflation in XML: the action (DROP, MERGE, or NONE for a group without
 * conflation) and its interval in milliseconds.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ConflationAttributesEntry
{
    @XmlAttribute(name = "type")
    private String type;
    @XmlAttribute(name = "interval")
    private int interval;

    public String getType()
    {
        return type;
    }

    public void setType(String value)
    {
        type = value;
    }

    public int getInterval()
    {
        return interval;
    }

    public void setInterval(int value)
    {
        interval = value;
    }
}
