// Stand-in for the realm admin API's XML beans: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import java.util.ArrayList;
import java.util.List;

/**
 * The realm's channels in XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ChannelSet
{
    @XmlElement(name = "ChannelEntry")
    private List<ChannelEntry> channelEntrys = new ArrayList<>();

    /** The live list. */
    public List<ChannelEntry> getChannelEntry()
    {
        return channelEntrys;
    }
}
