// Stand-in for the realm admin API's XML beans: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * The permissions of a channel ACL entry in XML, for a security group (ChannelGroupACLEntry) or user@host (ChannelACLEntry).
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class ChannelACLPermissions
{
    @XmlAttribute(name = "listACLEntries")
    private boolean listACLEntries;
    @XmlAttribute(name = "modifyACLEntries")
    private boolean modifyACLEntries;
    @XmlAttribute(name = "fullControl")
    private boolean fullControl;
    @XmlAttribute(name = "getLastEID")
    private boolean getLastEID;
    @XmlAttribute(name = "publish")
    private boolean publish;
    @XmlAttribute(name = "subscribe")
    private boolean subscribe;
    @XmlAttribute(name = "purgeEvents")
    private boolean purgeEvents;
    @XmlAttribute(name = "useNamedSubcription")
    private boolean useNamedSubcription;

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

    public boolean isGetLastEID()
    {
        return getLastEID;
    }

    public void setGetLastEID(boolean value)
    {
        getLastEID = value;
    }

    public boolean isPublish()
    {
        return publish;
    }

    public void setPublish(boolean value)
    {
        publish = value;
    }

    public boolean isSubscribe()
    {
        return subscribe;
    }

    public void setSubscribe(boolean value)
    {
        subscribe = value;
    }

    public boolean isPurgeEvents()
    {
        return purgeEvents;
    }

    public void setPurgeEvents(boolean value)
    {
        purgeEvents = value;
    }

    public boolean isUseNamedSubcription()
    {
        return useNamedSubcription;
    }

    public void setUseNamedSubcription(boolean value)
    {
        useNamedSubcription = value;
    }
}
