// Stand-in for the realm admin API's XML beans: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * A security group in XML: its name and its members.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RealmSecurityGroup
{
    @XmlElement(name = "RealmSecurityGroupEntry")
    private RealmSecurityGroupEntry realmSecurityGroupEntry;
    @XmlElement(name = "SecurityGroupSubjectEntry")
    private List<SecurityGroupSubjectEntry> securityGroupSubjectEntrys = new ArrayList<>();

    public RealmSecurityGroupEntry getRealmSecurityGroupEntry()
    {
        return realmSecurityGroupEntry;
    }

    public void setRealmSecurityGroupEntry(RealmSecurityGroupEntry value)
    {
        realmSecurityGroupEntry = value;
    }

    /** The live list. */
    public List<SecurityGroupSubjectEntry> getSecurityGroupSubjectEntry()
    {
        return securityGroupSubjectEntrys;
    }
}
