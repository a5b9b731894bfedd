// Stand-in for the realm admin API's XML beans: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import java.util.ArrayList;
import java.util.List;

/**
 * The realm's ACL in XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RealmPermissionSet
{
    @XmlElement(name = "RealmACLEntry")
    private List<RealmACLEntry> realmACLEntrys = new ArrayList<>();
    @XmlElement(name = "RealmGroupACLEntry")
    private List<RealmGroupACLEntry> realmGroupACLEntrys = new ArrayList<>();

    /** The live list. */
    public List<RealmACLEntry> getRealmACLEntry()
    {
        return realmACLEntrys;
    }

    /** The live list. */
    public List<RealmGroupACLEntry> getRealmGroupACLEntry()
    {
        return realmGroupACLEntrys;
    }
}
