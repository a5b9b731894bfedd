/*
 * Reports channel subscribers, durable consumers and queue consumers of a live realm server in one
 * archived text file. collect registers on the realm node, and the registration walks the node
 * tree. Each topic node gets an nChannelWatch listener, and its durables' connections are read.
 * Each queue node's connections are read at once. Realm, topic, queue and durable nodes are all
 * observed. Rows collect in three section buffers guarded by the collector's lock. After a fixed
 * wait they are joined under Channels, Durables and Queues headings into consumerinfo.txt, which
 * is then archived.
 */
package com.zallador.um.tools.diagnostic.collector.collectors.live;

import com.zalvavio.nirvana.nAdminAPI.nBaseAdminException;
import com.zalvavio.nirvana.nAdminAPI.nChannelConnectionDetails;
import com.zalvavio.nirvana.nAdminAPI.nConnectionDetails;
import com.zalvavio.nirvana.nAdminAPI.nConnectionListener;
import com.zalvavio.nirvana.nAdminAPI.nConnectionNode;
import com.zalvavio.nirvana.nAdminAPI.nContainer;
import com.zalvavio.nirvana.nAdminAPI.nDurableConnectionNode;
import com.zalvavio.nirvana.nAdminAPI.nDurableNode;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nQueueNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nTopicNode;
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
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

@CollectorInfo(supportedModes = ExecutionMode.live, enabledByDefault = false)
public class ConsumerInfoCollector extends AbstractRealmServerInstanceCollector
		implements Observer {

	/**
	 * The final text written to the file. Only appendAllOutputStrings builds it, after the wait in
	 * collect.
	 */
	private StringBuilder consumerDetailsOutputString;
	/**
	 * Per-section row buffers, recreated on each collect. Channel rows arrive from listener
	 * callbacks, while durable and queue rows come from the registration walk; every append goes
	 * through a synchronized method.
	 */
	private StringBuilder channelOutputString;
	private StringBuilder queueOutputString;
	private StringBuilder durableOutputString;
	/**
	 * The English locale keeps the day and month names in the header independent of the platform
	 * default.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("[EE MMM dd HH:mm:ss z yyyy]",Locale.ENGLISH);

	@Override
	public String getName() {
		return "consumerinfo";
	}

	@Override
	public String getDescription() {
		return "Collects consumer connection information from a running UM server.";
	}

	@Override
	public void collect(RealmServerInstanceContext context, Archiver archiver)
			throws CollectorException {

		consumerDetailsOutputString = new StringBuilder();
		channelOutputString = new StringBuilder();
		queueOutputString = new StringBuilder();
		durableOutputString = new StringBuilder();

		try {
			nRealmNode realmNode = context.getRealmNode();
			// Without a realm node nothing is registered or waited for, so the file holds the
			// header and three sections that have headings but no rows.
			if (realmNode != null) {
				register(realmNode);
				// give the connection listeners time to report the current connections
				Thread.sleep(20000);
			}
			File output = new File(context.getGeneratedDir(), "consumerinfo.txt");
			// A file left from an earlier run must be deleted first; if deletion fails, the run
			// stops with a CollectorException.
			if (output.exists() && !output.delete()) {
				throw new CollectorException(
					"Failed to delete existing consumer info file: " + output.getAbsolutePath());
			}
			FileWriter writer = null;
			try {
				writer = new FileWriter(output);
				writer.write(
					"Consumer Information Collector initiated at " + sdf.format(new Date()) + "\n\n");

				// This must run after the wait so that the sections include rows reported
				// meanwhile. Channel rows reported after this call are not written.
				appendAllOutputStrings();

				writer.write(consumerDetailsOutputString.toString());
			} finally {
				DiagnosticUtil.closeQuietly(writer);
			}

			archiver.archive(output, context.getArchiveEntryName("generated"));
		} catch (IOException e) {
			throw new CollectorException(
					"Failed to collect connection details for instance: " +context.getName(), e);
		} catch (nBaseAdminException e) {
			throw new CollectorException(
					"Failed to collect connection details for instance: " +context.getName(), e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag before wrapping the exception.
			Thread.currentThread().interrupt();
			throw new CollectorException(
					"Failed to collect connection details for instance: " +context.getName(), e);
		}

	}

	/**
	 * Synchronized so that no listener appends to channelOutputString while it is being copied.
	 * The sections always come in the order Channels, Durables, Queues, each with its own column
	 * line, and an empty section still keeps its heading.
	 */
	private synchronized void appendAllOutputStrings() {

		consumerDetailsOutputString.append("Channels: \n");
		consumerDetailsOutputString
				.append("Name User Host Protocol ConnID Subscriber Filter SessionName\n");
		consumerDetailsOutputString.append(channelOutputString);
		consumerDetailsOutputString.append("\n");

		consumerDetailsOutputString.append("Durables: \n");
		consumerDetailsOutputString
				.append("Name ConnID Mode MaxPending Acknowledged RolledBack Pending LastRead\n");
		consumerDetailsOutputString.append(durableOutputString);
		consumerDetailsOutputString.append("\n");

		consumerDetailsOutputString.append("Queues: \n");
		consumerDetailsOutputString
				.append("Name ConnID Mode MaxPending Acknowledged RolledBack Pending LastRead\n");
		consumerDetailsOutputString.append(queueOutputString);

	}

	/**
	 * Only the observer is added at realm level; connection listeners are attached to the topic
	 * nodes found during the walk.
	 */
	private void register(nRealmNode realmNode) throws nBaseAdminException,CollectorException {
	    nRealmNode n = realmNode; 
	    n.addObserver(this);
	    register(n.getNodes());
	  }
	  
	  /**
	   * Depth-first walk. The topic and queue checks come before the container check, so a node
	   * matching several of these types takes the first matching branch. The method holds the
	   * collector lock throughout, so channel callbacks block until it returns.
	   */
	  private synchronized void register(Enumeration nodes)
	    throws nBaseAdminException, CollectorException{
	    while(nodes.hasMoreElements()){
	      Object node = nodes.nextElement();
	      if (node instanceof nTopicNode){
	        nLeafNode leaf = (nLeafNode)node;
	        // This listener is bound to the topic, and its add callbacks produce channel rows for
	        // the rest of the run.
	        leaf.addListener(new nChannelWatch(leaf));
	        leaf.addObserver(this);
	        // Durables are read here, inside the locked walk, including the pause for each
	        // durable.
	        iterateDurableConnections((nTopicNode)node);
	      }
	      else if (node instanceof nQueueNode){
	        nQueueNode leaf = (nQueueNode)node;
	        leaf.addObserver(this);
	        // Queue connections are read once, here, so only the connections present at
	        // registration are listed.
	        iterateQueueConnections(leaf);
	      }
	      else if(node instanceof nContainer){
	        register(((nContainer)node).getNodes());
	      }
	      else if (node instanceof nRealmNode){
	        register((nRealmNode)node);
	      }
	    }
	  }

	  /**
	   * Appends one row for each connection the queue node currently reports.
	   */
	  private void iterateQueueConnections(nQueueNode aNode){
	    Iterator nodeconnections = aNode.getConnections();
	    while(nodeconnections.hasNext()){
	      nConnectionNode connectionNode = (nConnectionNode)nodeconnections.next();
	      appendToQueueOutputString(getQueueConnectionsPrintString(aNode.getName(),connectionNode));
	    }
	  }
	  
	  /**
	   * Builds a row for the Queues section: queue name, connection id, Async or Sync, window size
	   * as MaxPending, acknowledged and rolled-back event counts, transaction depth as Pending,
	   * and the last read time. The last read time is converted from epoch milliseconds through
	   * Date.toString, which uses the default time zone.
	   */
	  private StringBuilder getQueueConnectionsPrintString(String aQueueName,nConnectionNode aNode){
	    StringBuilder detailsString = new StringBuilder();
	    detailsString.append(aQueueName+
	                     " "+
	                     aNode.getId()+
	                     " "+
	                     (aNode.isAsync()? "Async" : "Sync") +
	                     " "+
	                     aNode.getWindowSize()+
	                     " "+
	                     aNode.getEventsAcked()+
	                     " "+
	                     aNode.getEventsRolled()+
	                     " "+
	                     aNode.getTransactionDepth()+
	                     " "+
	                     new Date(aNode.getLastReadTime()).toString()+"\n");
	    return detailsString;
	  }
	  
	  /**
	   * Null entries in the durable list are skipped. Each durable is observed, then the thread
	   * pauses two seconds before reading its connections. A topic with 3 durables therefore adds
	   * about 6 seconds to registration, on top of the wait in collect.
	   */
	  private void iterateDurableConnections(nTopicNode aTopicNode)
	      throws CollectorException {
	    List durables = aTopicNode.getDurableList();
	    for(Object o1: durables){
	      nDurableNode durable = (nDurableNode)o1;
		  if(durable==null){
			continue;
		  }
	      durable.addObserver(this);
	      try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			// An interrupted pause ends the registration, and with it collect, with a
			// CollectorException.
			throw new CollectorException("InterruptedException in thread, reason: "+e.getMessage(),e);
		}
	      Iterator connections = durable.getConnections();
	      while(connections.hasNext()){
		    nDurableConnectionNode connectionNode = (nDurableConnectionNode)connections.next();
		    appendToDurableOutputString(getDurableConnectionsPrintString(durable.getName(), connectionNode));
	      }
	    }
	  }
	  
	  /**
	   * Uses the same column layout as queue rows, filling the Durables section under the
	   * durable's name.
	   */
	  private StringBuilder getDurableConnectionsPrintString(String aDurableName,nDurableConnectionNode aNode){
	    StringBuilder detailsString = new StringBuilder();
	    detailsString.append(aDurableName+
	                     " "+
	                     aNode.getId()+
	                     " "+
	                     (aNode.isAsync()? "Async" : "Sync") +
	                     " "+
	                     aNode.getWindowSize()+
	                     " "+
	                     aNode.getEventsAcked()+
	                     " "+
	                     aNode.getEventsRolled()+
	                     " "+
	                     aNode.getTransactionDepth()+
	                     " "+
	                     new Date(aNode.getLastReadTime()).toString()+"\n");
	    return detailsString;
	  }
	  
	  /**
	   * Observer callback. A leaf node only gets a channel listener: it is not observed, and its
	   * durables are not read. A container has its children registered. update cannot throw
	   * checked exceptions, so failures are printed and dropped.
	   */
	  public void update(Observable o, Object arg) {
	    try{
	      if(arg instanceof nLeafNode){
		    nLeafNode n = (nLeafNode)arg; 
		    n.addListener(new nChannelWatch(n));
	      }
	      else if(arg instanceof nContainer){
	        register(((nContainer)arg).getNodes());
	      }
	      
	    }catch(Exception e){
	      e.printStackTrace();
	    }
	  }

	  /**
	   * Formats each connection reported on its topic as a channel row. del does nothing, so
	   * closed connections keep their rows.
	   */
	  public class nChannelWatch implements nConnectionListener{
	    nLeafNode myChannel;
	    public nChannelWatch(nLeafNode channel){
	      myChannel = channel;
	    }
	    
	    public void add(nConnectionDetails details){
	                    
	      appendToChannelOutputString(getChannelConnectionsPrintString(details));
	    }
	    
	    public void del(nConnectionDetails details){
	    }
	    
	    private StringBuilder getChannelConnectionsPrintString(nConnectionDetails details){
	      StringBuilder detailsString = new StringBuilder();
	      // The cast requires every connection reported to this listener to carry channel
	      // connection details.
	      nChannelConnectionDetails mydetails = (nChannelConnectionDetails)details;
	      // The first subject entry is split at its first '@' into User (before it) and Host
	      // (after it), each trimmed.
	      String address = details.getSubject()[0];
	      int index = address.indexOf('@');
	      detailsString.append(mydetails.getChannel()+ " " +
						address.substring(0, index).trim() + " "
						+ address.substring(index + 1).trim() + " "
						+ details.getProtocol() + " " + details.getId()+" ");
	      // The named subscriber is appended only when present, and the selector only when it is
	      // non-blank. A plain subscription therefore yields six fields (name, user, host,
	      // protocol, id, session) under the eight-column line.
	      String namedSub = mydetails.getNamedSubscriber();
	      if (namedSub != null){
	        detailsString.append(namedSub+" ");
	      }
	      String selector = mydetails.getSelector();
	      if (selector != null && !selector.trim().equals("")){
	        detailsString.append(selector+" ");
	      }
	      detailsString.append(details.getSessionName()+"\n");
	      return detailsString;
	    }
	  }
	  
	  /**
	   * Each of the three append methods synchronizes on the collector, matching
	   * appendAllOutputStrings and the registration walk, and each ignores null.
	   */
	  public synchronized void appendToChannelOutputString(StringBuilder s){
	    if(s != null){
	      channelOutputString.append(s);
	    }
	  }
	  public synchronized void appendToQueueOutputString(StringBuilder s){
	    if(s != null){
	      queueOutputString.append(s);
	    }
	  }
	  public synchronized void appendToDurableOutputString(StringBuilder s){
	    if(s != null){
	      durableOutputString.append(s);
	    }
	  }
	}
