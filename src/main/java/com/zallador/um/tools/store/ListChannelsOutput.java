/*
 * Turns an array of channel attributes into a list of channel names that JAXB writes under a
 * Channels element, and that toPlainText prints one per line. The constructor sorts the names
 * once, so both outputs list them in the same order.
 */
package com.zallador.um.tools.store;

import com.zalvavio.nirvana.client.nChannelAttributes;

import java.util.Arrays;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "ListChannelsOutput")
public class ListChannelsOutput implements ToolOutputIF {

	@XmlElement(name = "Channels")
	protected ChannelNames channels;
	
	//Exists mainly for JAXB and test purposes
	public ListChannelsOutput() {}
	
	/**
	 * Outputs all the channels names as an xml node
	 * 
	 * @param channels A array of the channel attributes
	 */
	public ListChannelsOutput(nChannelAttributes[] channels) {
		String[] channelNames = new String[channels.length];
		for(int index = 0; index < channels.length; index++) {
			channelNames[index] = channels[index].getName();
		}
		// Sorting uses natural String order, so upper-case names come before lower-case ones. An
		// empty input array gives an empty list.
		Arrays.sort(channelNames);
		this.channels = new ChannelNames();
		this.channels.setChannelNames(channelNames );
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toPlainText() {
		// channels must already be set, either by the array constructor or by JAXB unmarshalling.
		// Every name, including the last, is followed by the platform line separator.
		String[] nameArray = channels.getChannelNames();
		StringBuilder builder = new StringBuilder();
		for(String name : nameArray) {
			builder.append(name).append(System.getProperty("line.separator"));
		}
		return builder.toString();
	}
}
