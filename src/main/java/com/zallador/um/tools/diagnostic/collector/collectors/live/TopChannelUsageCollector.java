package com.zallador.um.tools.diagnostic.collector.collectors.live;

import com.zalvavio.nirvana.nAdminAPI.nBaseAdminException;
import com.zalvavio.nirvana.nAdminAPI.nContainer;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zallador.um.tools.diagnostic.collector.Archiver;
import com.zallador.um.tools.diagnostic.collector.CollectorException;
import com.zallador.um.tools.diagnostic.collector.CollectorInfo;
import com.zallador.um.tools.diagnostic.collector.ExecutionMode;
import com.zallador.um.tools.diagnostic.collector.RealmServerInstanceContext;
import com.zallador.um.tools.diagnostic.collector.collectors.AbstractRealmServerInstanceCollector;
import com.zallador.um.tools.diagnostic.collector.util.DiagnosticUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

@CollectorInfo(supportedModes = {ExecutionMode.live}, enabledByDefault = false)
public class TopChannelUsageCollector extends AbstractRealmServerInstanceCollector implements Observer{

	/**
	 * Top channels
	 */
	private final ArrayList<nNode> channels = new ArrayList<nNode>();
	private static final Float zeroFloat = Float.valueOf(0.0F);
	
	/**
	 * Realm over which all the Channels get looped 
	 */
	nRealmNode realmNode;
	
	@Override
	public String getName() {
		return "topchannelusage";
	}



	@Override
	public String getDescription() {
		return "Collects top channel usages of a running UM server.";
	}


	
	@Override
	public void collect(RealmServerInstanceContext context, Archiver archiver) throws CollectorException {
		
		SimpleDateFormat formatter = new SimpleDateFormat("[EE MMM dd HH:mm:ss z yyyy]",Locale.ENGLISH);
		
		try {

			realmNode = context.getRealmNode();
			channels.clear();
			if (realmNode != null) {
				register(realmNode);
				// give the registered observers time to receive node updates
				Thread.sleep(10000);
				// we need to sort the channels by memory
				sort(realmNode.getNodes());
			}
			
			File outFile = new File(context.getGeneratedDir(),"topchannelusage.txt");
			if (outFile.exists() && !outFile.delete()) {
				throw new CollectorException("Failed to delete existing top channel usage file: "
						+ outFile.getAbsolutePath());
			}
			FileWriter outWriter = null;
			try {
				outWriter=new FileWriter(outFile);
				outWriter.write("Top Channel Usage Collector initiated at "+formatter.format(new Date())+"\n\n");
				outWriter.write(getTopChannelUsageOutputString(channels));
			} finally {
				DiagnosticUtil.closeQuietly(outWriter);
			}
			archiver.archive(outFile, context.getArchiveEntryName("generated"));

		} catch(IOException e) {
			throw new CollectorException("Failed to collect top channel usages for instance: " + context.getName(), e);
		} catch (nBaseAdminException e) {
			throw new CollectorException("Failed to collect top channel usages for instance: " + context.getName(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new CollectorException("Interrupted while collecting top channel usages for instance: " + context.getName(), e);
		}

	}
	
	
	/**
	 * Register listeners onto a particular node.
	 */
	private void register(nRealmNode realmNode) throws nBaseAdminException,CollectorException
	{
		realmNode.addObserver(this);
		register(realmNode.getNodes());
	}
	/**
	 * Register a node listeners onto every node.
	 */
	synchronized private void register(Enumeration nodes) throws nBaseAdminException,CollectorException
	{
		while(nodes.hasMoreElements()) {
			final Object node = nodes.nextElement();
			if (node instanceof nContainer)
				register(((nContainer)node).getNodes());
			else if (node instanceof nRealmNode)
				register((nRealmNode)node);
		}
	}


	@Override
	public void update(Observable monitor, Object object) {
		try {
			// register the nodes of a reported container
			if (object instanceof nContainer){
				register(((nContainer)object).getNodes());
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Recurses into containers and skips nested realm nodes.
	 * Every other node is placed into the channel list by memory usage.
	 * The list is never more than 20 long; a node with better stats
	 * than a listed one is inserted before it and the last one is dropped.
	 * @param nodes The nodes to be sorted into the list.
	 */
	private void sort(Enumeration nodes) {
		while (nodes.hasMoreElements()) {
			nNode node = (nNode)nodes.nextElement();
			// filter out the things that are container
			if (node instanceof nContainer) {
				if (node instanceof nRealmNode)
					// we skip a realm node and go on with the other nodes
					continue;
				// we recurse into non-root container
				sort(((nContainer)node).getNodes());
				continue;
			}
			//We look if this node is greater in usage than the nodes contained
			//in our top 20. We loop on all of them:
			boolean added = false;
			for (int i = 0; i < channels.size(); i++) {
				if (compare(node, channels.get(i))) {
					//this node is "bigger" than this node, we add it before
					channels.add(i, node);
					added=true;
					break;//we break out of the loop since we've found our place
				}
			}
			if (added && channels.size() > 20)
				channels.remove(channels.size() - 1);
			//this node is smaller than the smallest one, so we add it
			//only if we have less than 20 nodes
			if ((!added) && (channels.size() < 20) && (node instanceof nLeafNode))
				channels.add(node);
		}
	}
	/*Return true if node1 is more used than node2*/
	private boolean compare(nNode node1, nNode node2) {

		return getMemory(node1) > getMemory(node2);
	}

	/*Get memory used by the node*/
	private long getMemory(nNode node) {
		long value = 0L;
		if ((node instanceof nLeafNode)) { 
			final nLeafNode leaf = ((nLeafNode)node);
			if (leaf.getAttributes().getType() == 1) 
				value = leaf.getUsedSpace(); 
			else 
				value = leaf.getCurrentNumberOfEvents() * 24L; 
		} 
		return value;
	}

	/**
	 * Get number of connections
	 */
	private long getConnections(nNode node) 
	{
		if (node instanceof nLeafNode)
			return ((nLeafNode) node).getCurrentNoOfConnections();
		return 0L;

	}
	/*Get disk size*/
	private long getDisk(nNode node) {
		long value = 0L;
		if ((node instanceof nLeafNode)) { 
			final nLeafNode leaf = ((nLeafNode)node);
			if (leaf.getAttributes().getType() != 1) 
				value = leaf.getUsedSpace() / 1024L; 
		}
		return value;

	}
	private float getConsumedRate(nNode node) {
		float consumeRate = 0F;
		if (node instanceof nLeafNode) {
			nLeafNode chanNode = (nLeafNode) node;
			consumeRate = chanNode.getConsumedRate();
		}
		return consumeRate;
	}

	private float getPublishedRate(nNode node) {
		float pubRate = 0F;
		if (node instanceof nLeafNode) {
			nLeafNode chanNode = (nLeafNode) node;
			pubRate = chanNode.getPublishRate();
		}
		return pubRate;
	}
	/*Return string to be added in the file*/
	private String getTopChannelUsageOutputString(ArrayList<nNode> topChan) {
		StringBuilder output = new StringBuilder();
		int alignmentSpaces=50;
		output.append("Name");

		for(int i=0;i<alignmentSpaces-4;i++){
			output.append(" ");
		}
		output.append("Connections Published Consumed Memory(bytes)  %Memory  Disk(KB)\n");
		if (topChan.size()==0)
		{
			String idle="Selection Idle";
			output.append(idle);
			for(int i=0;i<alignmentSpaces-idle.length();i++)
				output.append(" ");
			output.append(zeroFloat + "\t      " + zeroFloat + "\t    " + zeroFloat + "\t    " +
					zeroFloat + "\t      " + zeroFloat + "\t   " + zeroFloat + "\n");


		}
		else{
			for(nNode node:topChan){
				String nodeName=node.getAbsolutePath();
				output.append(nodeName+"  ");
				for(int i=0;i<alignmentSpaces-nodeName.length();i++)
					output.append(" ");
				long mg=0;/*hundredths of a percent*/
				mg=(getMemory(node)*10000/realmNode.getTotalMemory());
				output.append(getConnections(node)+"\t         "+getPublishedRate(node)+"\t   "+getConsumedRate(node)+"\t       "+getMemory(node)+"\t    "+mg/100.0f+"\t   "+getDisk(node) + "\n");
			}
		}
		return output.toString();
	}
}
