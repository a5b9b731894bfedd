// Stand-in for the realm admin API's XML beans: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * A data group in XML: its attributes and its conflation settings.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DataGroupEntry
{
    @XmlElement(name = "DataGroupAttributes")
    private DataGroupAttributesEntry dataGroupAttributesEntry;
    @XmlElement(name = "ConflationAttributes")
    private ConflationAttributesEntry conflationAttributesEntry;

    public DataGroupAttributesEntry getDataGroupAttributesEntry()
    {
        return dataGroupAttributesEntry;
    }

    public void setDataGroupAttributesEntry(DataGroupAttributesEntry value)
    {
        dataGroupAttributesEntry = value;
    }

    public ConflationAttributesEntry getConflationAttributesEntry()
    {
        return conflationAttributesEntry;
    }

    public void setConflationAttributesEntry(ConflationAttributesEntry value)
    {
        conflationAttributesEntry = value;
    }
}
