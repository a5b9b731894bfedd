// Stand-in for the realm admin API's XML beans: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * The permissions of a queue ACL entry in XML, for a security group (QueueGroupACLEntry) or user@host (QueueACLEntry).
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class QueueACLPermissions
{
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
