// Stand-in for the realm admin API's XML beans: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A data group's attributes in XML: name, multicast, priority.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DataGroupAttributesEntry
{
    @XmlAttribute(name = "name")
    private String name;
    @XmlAttribute(name = "multicastenabled")
    private boolean multicastenabled;
    @XmlAttribute(name = "priority")
    private int priority;

    public String getName()
    {
        return name;
    }

    public void setName(String value)
    {
        name = value;
    }

    public boolean isMulticastenabled()
    {
        return multicastenabled;
    }

    public void setMulticastenabled(boolean value)
    {
        multicastenabled = value;
    }

    public int getPriority()
    {
        return priority;
    }

    public void setPriority(int value)
    {
        priority = value;
    }
}
