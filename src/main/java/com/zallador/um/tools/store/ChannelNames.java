/*
 * JAXB binding for a ChannelNames root element whose repeated ChannelName children map onto one
 * string array. FIELD access binds the private field directly, while the getter and setter hand
 * out and take copies of the array.
 */
package com.zallador.um.tools.store;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="ChannelNames")
@XmlAccessorType(XmlAccessType.FIELD)
public class ChannelNames
{
    @XmlElement(name="ChannelName")
    private String [] channelNames;

    public String[] getChannelNames()
    {
        return channelNames == null ? null : channelNames.clone();
    }

    public void setChannelNames(String[] channelNames)
    {
        this.channelNames = channelNames.clone();
    }
    
}
