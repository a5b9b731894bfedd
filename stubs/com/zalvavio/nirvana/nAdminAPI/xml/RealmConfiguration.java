// Stand-in for the realm admin API's XML beans: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The realm's configuration groups in XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RealmConfiguration
{
    @XmlElement(name = "ConfigGroup")
    private List<ConfigGroup> configGroups = new ArrayList<>();

    /** The live list. */
    public List<ConfigGroup> getConfigGroup()
    {
        return configGroups;
    }
}
