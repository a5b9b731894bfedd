// Stand-in for the realm admin API's XML beans: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A queue ACL entry for user@host in XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class QueueACLEntry
{
    @XmlAttribute(name = "name")
    private String name;
    @XmlAttribute(name = "host")
    private String host;
    @XmlAttribute(name = "listACLEntries")
    private boolean listACLEntries;
    @XmlAttribute(name = "modifyACLEntries")
    private boolean modifyACLEntries;
    @XmlAttribute(name = "fullControl")
    private boolean fullControl;
    @XmlAttribute(name = "peek")
    private boolean peek;
    @XmlAttribute(name = "pop")
    private boolean pop;
    @XmlAttribute(name = "push")
    private boolean push;
    @XmlAttribute(name = "purge")
    private boolean purge;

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

    public boolean isListACLEntries()
    {
        return listACLEntries;
    }

    public void setListACLEntries(boolean value)
    {
        listACLEntries = value;
    }

    public boolean isModifyACLEntries()
    {
        return modifyACLEntries;
    }

    public void setModifyACLEntries(boolean value)
    {
        modifyACLEntries = value;
    }

    public boolean isFullControl()
    {
        return fullControl;
    }

    public void setFullControl(boolean value)
    {
        fullControl = value;
    }

    public boolean isPeek()
    {
        return peek;
    }

    public void setPeek(boolean value)
    {
        peek = value;
    }

    public boolean isPop()
    {
        return pop;
    }

    public void setPop(boolean value)
    {
        pop = value;
    }

    public boolean isPush()
    {
        return push;
    }

    public void setPush(boolean value)
    {
        push = value;
    }

    public boolean isPurge()
    {
        return purge;
    }

    public void setPurge(boolean value)
    {
        purge = value;
    }
}
