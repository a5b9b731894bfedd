// Stand-in for the realm admin API's XML beans: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A security group's name in XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RealmSecurityGroupEntry
{
    @XmlAttribute(name = "groupname")
    private String groupname;

    public String getGroupname()
    {
        return groupname;
    }

    public void setGroupname(String value)
    {
        groupname = value;
    }
}
