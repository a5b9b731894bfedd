// Stand-in for the realm admin API's XML beans: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A queue ACL entry for a security group in XML; its identity is written before the permissions.
 */
@XmlType(propOrder = {"groupname", "listACLEntries", "modifyACLEntries", "fullControl", "peek", "pop", "push", "purge"})
@XmlAccessorType(XmlAccessType.FIELD)
public class QueueGroupACLEntry extends QueueACLPermissions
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
