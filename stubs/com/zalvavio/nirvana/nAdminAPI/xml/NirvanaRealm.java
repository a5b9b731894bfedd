// Stand-in for the realm admin API's XML beans: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * A realm's configuration in XML (what DumpACL exports: name, comment, export date, ACLs of the realm, its channels and queues).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "NirvanaRealm")
public class NirvanaRealm
{
    @XmlAttribute(name = "name")
    private String name;
    @XmlAttribute(name = "comment")
    private String comment;
    @XmlAttribute(name = "exportDate")
    private XMLGregorianCalendar exportDate;
    @XmlAttribute(name = "buildInfo")
    private String buildInfo;
    @XmlElement(name = "ClusterSet")
    private ClusterSet clusterSet;
    @XmlElement(name = "RealmConfiguration")
    private RealmConfiguration realmConfiguration;
    @XmlElement(name = "RealmSecurityGroupSet")
    private RealmSecurityGroupSet realmSecurityGroupSet;
    @XmlElement(name = "RealmPermissionSet")
    private RealmPermissionSet realmPermissionSet;
    @XmlElement(name = "ChannelSet")
    private ChannelSet channelSet;
    @XmlElement(name = "QueueSet")
    private QueueSet queueSet;
    @XmlElement(name = "InterfaceSet")
    private InterfaceSet interfaceSet;
    @XmlElement(name = "DataGroupSet")
    private DataGroupSet dataGroupSet;

    public String getName()
    {
        return name;
    }

    public void setName(String value)
    {
        name = value;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment(String value)
    {
        comment = value;
    }

    public XMLGregorianCalendar getExportDate()
    {
        return exportDate;
    }

    public void setExportDate(XMLGregorianCalendar value)
    {
        exportDate = value;
    }

    /** The exporting server's release details (ServerReleaseDetails of its Environment Config). */
    public String getBuildInfo()
    {
        return buildInfo;
    }

    public void setBuildInfo(String value)
    {
        buildInfo = value;
    }

    public ClusterSet getClusterSet()
    {
        return clusterSet;
    }

    public void setClusterSet(ClusterSet value)
    {
        clusterSet = value;
    }

    public RealmConfiguration getRealmConfiguration()
    {
        return realmConfiguration;
    }

    public void setRealmConfiguration(RealmConfiguration value)
    {
        realmConfiguration = value;
    }

    public RealmPermissionSet getRealmPermissionSet()
    {
        return realmPermissionSet;
    }

    public void setRealmPermissionSet(RealmPermissionSet value)
    {
        realmPermissionSet = value;
    }

    public ChannelSet getChannelSet()
    {
        return channelSet;
    }

    public void setChannelSet(ChannelSet value)
    {
        channelSet = value;
    }

    public QueueSet getQueueSet()
    {
        return queueSet;
    }

    public void setQueueSet(QueueSet value)
    {
        queueSet = value;
    }

    public RealmSecurityGroupSet getRealmSecurityGroupSet()
    {
        return realmSecurityGroupSet;
    }

    public void setRealmSecurityGroupSet(RealmSecurityGroupSet value)
    {
        realmSecurityGroupSet = value;
    }

    public DataGroupSet getDataGroupSet()
    {
        return dataGroupSet;
    }

    public void setDataGroupSet(DataGroupSet value)
    {
        dataGroupSet = value;
    }

    public InterfaceSet getInterfaceSet()
    {
        return interfaceSet;
    }

    public void setInterfaceSet(InterfaceSet value)
    {
        interfaceSet = value;
    }
}
