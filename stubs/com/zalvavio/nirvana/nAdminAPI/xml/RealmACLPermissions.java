// Stand-in for the realm admin API's XML beans: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * The permissions of a realm ACL entry in XML, for a security group (RealmGroupACLEntry) or user@host (RealmACLEntry).
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class RealmACLPermissions
{
    @XmlAttribute(name = "connectToRealm")
    private boolean connectToRealm;
    @XmlAttribute(name = "changeRealmConfig")
    private boolean changeRealmConfig;
    @XmlAttribute(name = "addremoveChannels")
    private boolean addremoveChannels;
    @XmlAttribute(name = "addremoveJoins")
    private boolean addremoveJoins;
    @XmlAttribute(name = "overrideConnectionCount")
    private boolean overrideConnectionCount;
    @XmlAttribute(name = "addremoveRealms")
    private boolean addremoveRealms;
    @XmlAttribute(name = "fullControl")
    private boolean fullControl;
    @XmlAttribute(name = "listACLEntries")
    private boolean listACLEntries;
    @XmlAttribute(name = "modifyACLEntries")
    private boolean modifyACLEntries;
    @XmlAttribute(name = "useAdminAPI")
    private boolean useAdminAPI;

    public boolean isConnectToRealm()
    {
        return connectToRealm;
    }

    public void setConnectToRealm(boolean value)
    {
        connectToRealm = value;
    }

    public boolean isChangeRealmConfig()
    {
        return changeRealmConfig;
    }

    public void setChangeRealmConfig(boolean value)
    {
        changeRealmConfig = value;
    }

    public boolean isAddremoveChannels()
    {
        return addremoveChannels;
    }

    public void setAddremoveChannels(boolean value)
    {
        addremoveChannels = value;
    }

    public boolean isAddremoveJoins()
    {
        return addremoveJoins;
    }

    public void setAddremoveJoins(boolean value)
    {
        addremoveJoins = value;
    }

    public boolean isOverrideConnectionCount()
    {
        return overrideConnectionCount;
    }

    public void setOverrideConnectionCount(boolean value)
    {
        overrideConnectionCount = value;
    }

    public boolean isAddremoveRealms()
    {
        return addremoveRealms;
    }

    public void setAddremoveRealms(boolean value)
    {
        addremoveRealms = value;
    }

    public boolean isFullControl()
    {
        return fullControl;
    }

    public void setFullControl(boolean value)
    {
        fullControl = value;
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

    public boolean isUseAdminAPI()
    {
        return useAdminAPI;
    }

    public void setUseAdminAPI(boolean value)
    {
        useAdminAPI = value;
    }
}
