/*
 * Holds one snapshot of a channel's or queue's statistics, copied from an nLeafNode when the
 * object is built. JAXB writes the fields as XML elements, and toPlainText renders them as an
 * aligned two-column table. Nothing is refreshed after construction, so MonitorChannels builds a
 * new instance for each notification.
 */
package com.zallador.um.tools.store;

import com.zalvavio.nirvana.nAdminAPI.nLeafNode;

import java.util.Formatter;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "MonitorChannelOutput")
public class MonitorChannelOutput implements ToolOutputIF {
    
    @XmlElement(name =  "ChannelName")
    protected String channelName;
    
    @XmlElement(name =  "TotalEventsPublished")
    private long totalEventsPublished;
    
    @XmlElement(name =  "TotalEventsConsumed")
    private long totalEventsConsumed;
    
    @XmlElement(name =  "LastEventID")
    private long lastEID;
    
    @XmlElement(name =  "CurrentNoOfConnections")
    private long currentNoConnections;
    
    @XmlElement(name =  "TotalNoOfConnections")
    private long totalNoConnections;
    
    @XmlElement(name =  "UsedSpace")
    private long usedSpace;
    
    @XmlElement(name =  "Events")
    private long events;
    
    @XmlElement(name =  "MemoryUsage")
    private long memoryUsage;
    
    @XmlElement(name =  "PercentageFree")
    private long percentageFree;
    
    @XmlElement(name =  "CacheHit")
    private float cacheHit;
    
    //Exists mainly for JAXB and test purposes
    public MonitorChannelOutput() {}
    
    /**
     * Only the name is set, and every statistic stays at zero.
     */
    public MonitorChannelOutput(String channelName) {
        this.channelName = channelName;
    }
    
    /**
     * Reads each statistic from the leaf node once, at the moment of construction.
     */
    public MonitorChannelOutput(String channelName, nLeafNode leafNode) {
        this.channelName = channelName;
        this.totalEventsPublished = leafNode.getTotalPublished();
        this.totalEventsConsumed = leafNode.getTotalConsumed();
        this.lastEID = leafNode.getLastEID();
        this.currentNoConnections = leafNode.getCurrentNoOfConnections();
        this.totalNoConnections = leafNode.getTotalNoOfConnections();
        this.usedSpace = leafNode.getUsedSpace();
        this.events = leafNode.getCurrentNumberOfEvents();
        this.memoryUsage = leafNode.getMemoryUsage();
        this.percentageFree = leafNode.getPercentageFreeInStore();
        this.cacheHit = leafNode.getCacheHitRatio();
    }

    /**
     * Left-aligns the label in 21 columns and the value in 10, one row per line. Total Events
     * Published has 22 characters, so it overflows the label column and pushes its colon one
     * column to the right.
     */
    public static final String FORMAT_STRING = "%-21s : %-10s" + System.getProperty("line.separator");

    /**
     * {@inheritDoc}
     */
    @Override
    public String toPlainText() {
        //The formatter writes into the builder and is closed automatically
        StringBuilder builder = new StringBuilder();
        try (Formatter formatter = new Formatter(builder)) {
            formatter.format(FORMAT_STRING, "Name", channelName);
            formatter.format(FORMAT_STRING, "Total Events Published", totalEventsPublished);
            formatter.format(FORMAT_STRING, "Total Events Consumed", totalEventsConsumed);
            formatter.format(FORMAT_STRING, "Last Event ID", lastEID);
            formatter.format(FORMAT_STRING, "Current Connections", currentNoConnections);
            formatter.format(FORMAT_STRING, "Total Connections", totalNoConnections);
            // Integer division truncates: a usedSpace of 1536 shows as 1K, and anything under 1024
            // shows as 0K.
            formatter.format(FORMAT_STRING, "Used Space", (usedSpace / 1024) + "K");
            formatter.format(FORMAT_STRING, "Events", events);
            // Divides by 1048576, so a memoryUsage of 3000000 shows as 2M after truncation.
            formatter.format(FORMAT_STRING, "Memory Usage", (memoryUsage / (1024*1024)) + "M");
            formatter.format(FORMAT_STRING, "% Free", percentageFree + "%");
            formatter.format(FORMAT_STRING, "Cache Hit", cacheHit);
        }
        return builder.toString();
    }



}
