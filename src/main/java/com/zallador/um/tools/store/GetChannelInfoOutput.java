/*
 * Copies a channel's attributes and storage properties out of an nChannelAttributes into one
 * ChannelEntry and can print the same data as aligned label and value lines. The constructor takes
 * a snapshot: later changes to the channel are not reflected. The ChannelEntry field is the only
 * non-static field, so with field access it is all that JAXB writes under the GetChannelInfoOutput
 * root. toPlainText reads the data back only from that entry, never from the channel.
 */
package com.zallador.um.tools.store;

import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.nAdminAPI.xml.ChannelAttributesEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.ChannelEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.StorePropertiesEntry;

import java.util.Formatter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD) 
@XmlRootElement(name = "GetChannelInfoOutput")
public class GetChannelInfoOutput implements ToolOutputIF
{	
	/**
	 * Holds both the attributes sub-entry and the store properties sub-entry, and is written as
	 * the element "Channel".
	 */
	@XmlElement(name="Channel")
    protected ChannelEntry channelEntry;
	
	/**
	 * Pads the label to 21 characters and the value to at least 10, then adds the platform line
	 * separator; for example "TTL" and 0 give "TTL", 18 spaces, " : 0", then 9 spaces. Being
	 * static, it is not part of the JAXB output.
	 */
	public final static String FORMAT_STRING = "%-21s : %-10s" + System.getProperty("line.separator");
	
	/**
	 * JAXB needs a no-argument constructor to create instances; it leaves channelEntry unset.
	 */
	public GetChannelInfoOutput()
	{
		
	}
	
	public GetChannelInfoOutput(nChannelAttributes attributes)
	{		
		// Get the channel attributes
		ChannelAttributesEntry channelEntry = new ChannelAttributesEntry();
		channelEntry.setName(attributes.getName());
		// The numeric type is used as an index into nConstants.CHAN_TYPES to get its display name,
		// so a value outside that array's bounds throws ArrayIndexOutOfBoundsException.
		channelEntry.setType(nConstants.CHAN_TYPES[attributes.getType()]);
		channelEntry.setTTL(attributes.getTTL());
		// Capacity is filled from the maximum number of events.
		channelEntry.setCapacity(attributes.getMaxEvents());
		channelEntry.setJmsEngine(attributes.isJMSEngine());
		channelEntry.setMergeEngine(attributes.isMergeEngine());
		
		//Get the channel storage properties
		StorePropertiesEntry storePropEntry = new StorePropertiesEntry();
		storePropEntry.setPerformAutomaticMaintenance(attributes.getProperties().getPerformAutomaticMaintenance());
		storePropEntry.setHonorCapacityWhenFull(attributes.getProperties().getHonorCapacityWhenFull());
		storePropEntry.setEnableCaching(attributes.getProperties().getEnableCaching());
		storePropEntry.setCacheOnReload(attributes.getProperties().getCacheOnReload());
		storePropEntry.setEnableMulticast(attributes.getProperties().enableMulticast());
		storePropEntry.setSyncOnEachWrite(attributes.getProperties().canSyncOnEachWrite());
		storePropEntry.setSyncMaxBatchSize(attributes.getProperties().getSyncMaxBatchSize());
		storePropEntry.setSyncBatchTime(attributes.getProperties().getSyncBatchTime());
		storePropEntry.setPriority(attributes.getProperties().getPriority());
		// The stamp dictionary setting is kept as its raw int here and is turned into text only in
		// toPlainText.
		storePropEntry.setStampDictionary(attributes.getProperties().getStampDictionary());
		storePropEntry.setMultiFileEventsPerSpindle(attributes.getProperties().getMultiFileEventsPerSpindle());
		
		//Store all the channel objects in a single channelEntry class
		this.channelEntry = new ChannelEntry();
		// The local channelEntry shadows the field, so "this." is what selects the field here.
		this.channelEntry.setChannelAttributesEntry(channelEntry);
		this.channelEntry.setStorePropertiesEntry(storePropEntry);
	}
	
	@Override
	public String toPlainText()
	{
		StringBuilder builder = new StringBuilder();
		
		// The formatter writes into the same StringBuilder that the headings are appended to
		// directly, so headings and formatted lines come out in call order.
		try (Formatter formatter = new Formatter(builder))
		{
			ChannelAttributesEntry channelEntry = this.channelEntry.getChannelAttributesEntry();
			
			builder.append("Channel Attributes").append(System.getProperty("line.separator"));
		    formatter.format(FORMAT_STRING, "Name", channelEntry.getName());
		    formatter.format(FORMAT_STRING, "Type", channelEntry.getType());
		    formatter.format(FORMAT_STRING, "TTL", channelEntry.getTTL());
		    formatter.format(FORMAT_STRING, "Capacity", channelEntry.getCapacity());
		    formatter.format(FORMAT_STRING, "Use JMS Engine", channelEntry.isJmsEngine());
		    formatter.format(FORMAT_STRING, "Use Merge Engine", channelEntry.isMergeEngine());
		    
		    StorePropertiesEntry storePropEntry = this.channelEntry.getStorePropertiesEntry();
		    
		    builder.append(System.getProperty("line.separator")).append("Channel Storage Properties").append(System.getProperty("line.separator"));
		    formatter.format(FORMAT_STRING, "Auto Maintenance", storePropEntry.isPerformAutomaticMaintenance());
		    formatter.format(FORMAT_STRING, "Honour Capacity",  storePropEntry.isHonorCapacityWhenFull());
		    formatter.format(FORMAT_STRING, "Enable Caching",   storePropEntry.isEnableCaching());
		    formatter.format(FORMAT_STRING, "Cache On Reload",  storePropEntry.isCacheOnReload());
		    formatter.format(FORMAT_STRING, "Enable Multicast", storePropEntry.isEnableMulticast());
		    formatter.format(FORMAT_STRING, "Sync Each Write",  storePropEntry.isSyncOnEachWrite());
		    // The batch size and batch time rows show a number only when sync on each write is on,
		    // and otherwise show "N/A". This works because %s accepts either type.
		    formatter.format(FORMAT_STRING, "Sync Batch Size",  storePropEntry.isSyncOnEachWrite() ? storePropEntry.getSyncMaxBatchSize() : "N/A");
		    formatter.format(FORMAT_STRING, "Sync Batch Time (ms)",  storePropEntry.isSyncOnEachWrite() ? storePropEntry.getSyncBatchTime() : "N/A");
		    formatter.format(FORMAT_STRING, "Priority",  storePropEntry.getPriority());
		    formatter.format(FORMAT_STRING, "Events Per Spindle",  storePropEntry.getMultiFileEventsPerSpindle());
		    
		    
		    // Map the int stamp dictionary setting to a display value
		    String stampDictionary;
		    // -1 is shown as "false", 0 as "Default" and 1 as "true". Any other value prints the
		    // label with a blank value.
		    switch (storePropEntry.getStampDictionary()) 
		    {
		    	case -1:
		    		stampDictionary = "false";
		    		break;
		    		
		    	case 0:
		    		stampDictionary = "Default";
		    		break;
		    		
		    	case 1:
		    		stampDictionary = "true";
		    		break;	
		    		
		    	default:
		    		stampDictionary = "";
		    		break;
		    }
		    
		    formatter.format(FORMAT_STRING, "Stamp Dictionary",  stampDictionary);		    
		}
		// The builder still holds its text after the try block closes the formatter, so it is read
		// here.
		return builder.toString();
	}
}
