// Stand-in for the realm admin API's XML beans: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A configuration group in XML: its name and its items.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ConfigGroup
{
    @XmlAttribute(name = "name")
    private String name;
    @XmlElement(name = "ConfigItem")
    private List<ConfigItem> configItems = new ArrayList<>();

    public String getName()
    {
        return name;
    }

    public void setName(String value)
    {
        name = value;
    }

    /** The live list. */
    public List<ConfigItem> getConfigItem()
    {
        return configItems;
    }
}
