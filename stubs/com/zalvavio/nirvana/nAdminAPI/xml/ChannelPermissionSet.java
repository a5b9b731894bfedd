// Stand-in for the realm admin API's XML beans: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import java.util.ArrayList;
import java.util.List;

/**
 * A channel's ACL in XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ChannelPermissionSet
{
    @XmlElement(name = "ChannelACLEntry")
    private List<ChannelACLEntry> channelACLEntrys = new ArrayList<>();
    @XmlElement(name = "ChannelGroupACLEntry")
    private List<ChannelGroupACLEntry> channelGroupACLEntrys = new ArrayList<>();

    /** The live list. */
    public List<ChannelACLEntry> getChannelACLEntry()
    {
        return channelACLEntrys;
    }

    /** The live list. */
    public List<ChannelGroupACLEntry> getChannelGroupACLEntry()
    {
        return channelGroupACLEntrys;
    }
}
