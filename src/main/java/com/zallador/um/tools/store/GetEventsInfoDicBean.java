package com.zallador.um.tools.store;

import javax.xml.bind.annotation.XmlType;

/**
 * One dictionary entry of an event for the XML export of GetEventsInfo.
 */
@XmlType(propOrder = { "key", "value" })
public class GetEventsInfoDicBean
{
    private String key;
    private String value;

    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
