/*
 * Takes a snapshot of a durable's name, selector, IDs, outstanding event count and shared and
 * serial flags from an nDurableNode into a DurableEntry. JAXB writes that entry as "Durable", and
 * toPlainText prints the same fields as padded label and value lines.
 */
package com.zallador.um.tools.store;

import com.zalvavio.nirvana.nAdminAPI.nDurableNode;
import com.zalvavio.nirvana.nAdminAPI.xml.DurableEntry;

import java.util.Formatter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD) 
@XmlRootElement(name = "GetDurableInfoOutput")
public class GetDurableInfoOutput implements ToolOutputIF
{	
	@XmlElement(name="Durable")
    protected DurableEntry durableEntry;
	
	public final static String FORMAT_STRING = "%-21s : %-10s" + System.getProperty("line.separator");
	
	/**
	 * JAXB uses this no-argument constructor, which leaves durableEntry unset.
	 */
	public GetDurableInfoOutput()
	{
		
	}
	
	public GetDurableInfoOutput(nDurableNode node)
	{		
		this.durableEntry = new DurableEntry();
		this.durableEntry.setName(node.getName());
		this.durableEntry.setSelector(node.getDurable().getSelector());
		this.durableEntry.setID(node.getUniqueId());
		this.durableEntry.setEID(node.getLastEventId());
		// The outstanding event count is the node's depth at construction time.
		this.durableEntry.setOutstandingEvents(node.getDepth());
		this.durableEntry.setShared(node.isShared());
		this.durableEntry.setSerial(node.isSerial());
	}
	
	@Override
	public String toPlainText()
	{
		StringBuilder builder = new StringBuilder();
		
		// The formatted lines and the heading share one builder, so they are written in call
		// order.
		try (Formatter formatter = new Formatter(builder))
		{			
			builder.append("Durable Attributes").append(System.getProperty("line.separator"));
		    formatter.format(FORMAT_STRING, "Name", durableEntry.getName());
		    formatter.format(FORMAT_STRING, "Selector", durableEntry.getSelector());
		    formatter.format(FORMAT_STRING, "ID", durableEntry.getID());
		    formatter.format(FORMAT_STRING, "EID", durableEntry.getEID());
		    formatter.format(FORMAT_STRING, "Outstanding Events", durableEntry.getOutstandingEvents());
		    formatter.format(FORMAT_STRING, "Shared", durableEntry.isShared());
		    formatter.format(FORMAT_STRING, "Serial", durableEntry.isSerial());
			
		}
		return builder.toString();
	}
}
