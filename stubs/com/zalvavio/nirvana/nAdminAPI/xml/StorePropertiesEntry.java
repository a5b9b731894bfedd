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
    private boolean performAutomaticMaintenance;
    @XmlAttribute(name = "HonorCapacityWhenFull")
    private boolean honorCapacityWhenFull;
    @XmlAttribute(name = "EnableCaching")
    private boolean enableCaching;
    @XmlAttribute(name = "CacheOnReload")
    private boolean cacheOnReload;
    @XmlAttribute(name = "EnableMulticast")
    private boolean enableMulticast;
    @XmlAttribute(name = "SyncOnEachWrite")
    private boolean syncOnEachWrite;
    @XmlAttribute(name = "SyncMaxBatchSize")
    private int syncMaxBatchSize;
    @XmlAttribute(name = "SyncBatchTime")
    private int syncBatchTime;
    @XmlAttribute(name = "Priority")
    private int priority;
    @XmlAttribute(name = "StampDictionary")
    private int stampDictionary;
    @XmlAttribute(name = "MultiFileEventsPerSpindle")
    private int multiFileEventsPerSpindle;

    public boolean isPerformAutomaticMaintenance()
    {
        return performAutomaticMaintenance;
    }

    public void setPerformAutomaticMaintenance(boolean value)
    {
        performAutomaticMaintenance = value;
    }

    public boolean isHonorCapacityWhenFull()
    {
        return honorCapacityWhenFull;
    }

    public void setHonorCapacityWhenFull(boolean value)
    {
        honorCapacityWhenFull = value;
    }

    public boolean isEnableCaching()
    {
        return enableCaching;
    }

    public void setEnableCaching(boolean value)
    {
        enableCaching = value;
    }

    public boolean isCacheOnReload()
    {
        return cacheOnReload;
    }

    public void setCacheOnReload(boolean value)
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

    public boolean isSyncOnEachWrite()
    {
        return syncOnEachWrite;
    }

    public void setSyncOnEachWrite(boolean value)
    {
        syncOnEachWrite = value;
    }

    public int getSyncMaxBatchSize()
    {
        return syncMaxBatchSize;
    }

    public void setSyncMaxBatchSize(int value)
    {
        syncMaxBatchSize = value;
    }

    public int getSyncBatchTime()
    {
        return syncBatchTime;
    }

    public void setSyncBatchTime(int value)
    {
        syncBatchTime = value;
    }

    public int getPriority()
    {
        return priority;
    }

    public void setPriority(int value)
    {
        priority = value;
    }

    public int getStampDictionary()
    {
        return stampDictionary;
    }

    public void setStampDictionary(int value)
    {
        stampDictionary = value;
    }

    public int getMultiFileEventsPerSpindle()
    {
        return multiFileEventsPerSpindle;
    }

    public void setMultiFileEventsPerSpindle(int value)
    {
        multiFileEventsPerSpindle = value;
    }
}
