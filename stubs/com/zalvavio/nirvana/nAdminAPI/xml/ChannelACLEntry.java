// Stand-in for the realm admin API's XML beans: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A channel ACL entry for user@host in XML; its identity is written before the permissions.
 */
@XmlType(propOrder = {"name", "host", "listACLEntries", "modifyACLEntries", "fullControl", "getLastEID", "publish", "subscribe", "purgeEvents", "useNamedSubcription"})
@XmlAccessorType(XmlAccessType.FIELD)
public class ChannelACLEntry extends ChannelACLPermissions
{
    @XmlAttribute(name = "name")
    private String name;
    @XmlAttribute(name = "host")
    private String host;

    public String getName()
    {
        return name;
    }

    public void setName(String value)
    {
        name = value;
    }

    public String getHost()
    {
        return host;
    }

    public void setHost(String value)
    {
        host = value;
    }
}
