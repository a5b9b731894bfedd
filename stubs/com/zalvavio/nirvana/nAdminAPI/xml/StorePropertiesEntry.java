// Stand-in for the realm admin API's XML beans: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A store's storage properties in XML. StampDictionary is -1 (off), 0 (realm default) or 1 (on).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class StorePropertiesEntry
{
    @XmlAttribute(name = "PerformAutomaticMaintenance")
    private Boolean performAutomaticMaintenance = false;
    @XmlAttribute(name = "HonorCapacityWhenFull")
    private Boolean honorCapacityWhenFull = false;
    @XmlAttribute(name = "EnableCaching")
    private Boolean enableCaching = false;
    @XmlAttribute(name = "CacheOnReload")
    private Boolean cacheOnReload = false;
    @XmlAttribute(name = "EnableMulticast")
    private boolean enableMulticast;
    @XmlAttribute(name = "SyncOnEachWrite")
    private Boolean syncOnEachWrite = false;
    @XmlAttribute(name = "SyncMaxBatchSize")
    private Integer syncMaxBatchSize = 0;
    @XmlAttribute(name = "SyncBatchTime")
    private Integer syncBatchTime = 0;
    @XmlAttribute(name = "Priority")
    private Integer priority = 0;
    @XmlAttribute(name = "StampDictionary")
    private Integer stampDictionary = 0;
    @XmlAttribute(name = "MultiFileEventsPerSpindle")
    private Integer multiFileEventsPerSpindle = 0;

    public Boolean isPerformAutomaticMaintenance()
    {
        return performAutomaticMaintenance;
    }

    public void setPerformAutomaticMaintenance(Boolean value)
    {
        performAutomaticMaintenance = value;
    }

    public Boolean isHonorCapacityWhenFull()
    {
        return honorCapacityWhenFull;
    }

    public void setHonorCapacityWhenFull(Boolean value)
    {
        honorCapacityWhenFull = value;
    }

    public Boolean isEnableCaching()
    {
        return enableCaching;
    }

    public void setEnableCaching(Boolean value)
    {
        enableCaching = value;
    }

    public Boolean isCacheOnReload()
    {
        return cacheOnReload;
    }

    public void setCacheOnReload(Boolean value)
    {
        cacheOnReload = value;
    }

    public boolean isEnableMulticast()
    {
        return enableMulticast;
    }

    public void setEnableMulticast(boolean value)
    {
        enableMulticast = value;
    }

    public Boolean isSyncOnEachWrite()
    {
        return syncOnEachWrite;
    }

    public void setSyncOnEachWrite(Boolean value)
    {
        syncOnEachWrite = value;
    }

    public Integer getSyncMaxBatchSize()
    {
        return syncMaxBatchSize;
    }

    public void setSyncMaxBatchSize(Integer value)
    {
        syncMaxBatchSize = value;
    }

    public Integer getSyncBatchTime()
    {
        return syncBatchTime;
    }

    public void setSyncBatchTime(Integer value)
    {
        syncBatchTime = value;
    }

    public Integer getPriority()
    {
        return priority;
    }

    public void setPriority(Integer value)
    {
        priority = value;
    }

    public Integer getStampDictionary()
    {
        return stampDictionary;
    }

    public void setStampDictionary(Integer value)
    {
        stampDictionary = value;
    }

    public Integer getMultiFileEventsPerSpindle()
    {
        return multiFileEventsPerSpindle;
    }

    public void setMultiFileEventsPerSpindle(Integer value)
    {
        multiFileEventsPerSpindle = value;
    }
}
