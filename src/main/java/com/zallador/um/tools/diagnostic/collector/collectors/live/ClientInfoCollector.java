/*
 * Lists the clients connected to a live realm server in a text file, then archives that file.
 * collect registers this object as an observer on the realm node and on every nested realm node it
 * reaches through containers, and it attaches an nRealmWatch connection listener to each of them.
 * It then waits while the listeners report the connections they see. Each reported connection
 * becomes one numbered line in a shared buffer, written under the collector's lock. collect copies
 * that buffer under the same lock, writes it after a header to clientinfo.txt and hands the file
 * to the archiver.
 */
package com.zallador.um.tools.diagnostic.collector.collectors.live;

import com.zalvavio.nirvana.nAdminAPI.nBaseAdminException;
import com.zalvavio.nirvana.nAdminAPI.nConnectionDetails;
import com.zalvavio.nirvana.nAdminAPI.nConnectionListener;
import com.zalvavio.nirvana.nAdminAPI.nContainer;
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
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

@CollectorInfo(supportedModes = ExecutionMode.live, enabledByDefault = false)
public class ClientInfoCollector extends AbstractRealmServerInstanceCollector implements
		Observer {
	
	/**
	 * Holds the formatted client lines. It is recreated at the start of each collect, and listener
	 * callbacks append to it, so every access goes through a synchronized method or block on this
	 * instance.
	 */
	private StringBuilder connectionDetailsOutputString;
	/**
	 * Running row number, shared by all instances because it is static. collect sets it to 1
	 * before registering, and nextClientNumber hands out its value and then increments it.
	 */
	private static int clientNumber; 
	@Override
	public String getName() {
		return "clientinfo";
	}

	@Override
	public String getDescription() {
		return "Collects client connection information from a running UM server.";
	}

	@Override
	public void collect(RealmServerInstanceContext context, Archiver archiver)
			throws CollectorException {
		
		connectionDetailsOutputString=new StringBuilder();
		// The English locale keeps the day and month names in the header independent of the
		// platform default.
		SimpleDateFormat sdf = new SimpleDateFormat("[EE MMM dd HH:mm:ss z yyyy]",Locale.ENGLISH);
		try {
			nRealmNode realmNode = context.getRealmNode();
			// With no realm node nothing is registered and there is no wait, so the file holds
			// only the header and the column line.
			if(realmNode != null){
				clientNumber=1;
				register(realmNode);
				// give the connection listeners time to report the current connections
				Thread.sleep(10000);
			}
		    File output = new File(context.getGeneratedDir(), "clientinfo.txt");
		    // A file left from an earlier run is removed first; if it cannot be deleted, the run
		    // stops with a CollectorException instead of writing.
		    if (output.exists() && !output.delete()) {
		      throw new CollectorException("Failed to delete existing client info file: " + output.getAbsolutePath());
		    }
		    FileWriter writer = null;
		    try {
		      writer = new FileWriter(output);
		      writer.write("Client Information Collector initiated at "+sdf.format(new Date())+"\n\n");
		      writer.write("Number Realm User Host Protocol ConnID Language OS BuildNumber SessionName\n");
		      String details;
		      // Listener callbacks may still be appending at this point. Copying under the same
		      // lock as appendToOutputString gives a consistent snapshot, and rows reported after
		      // this copy are not written.
		      synchronized (this) {
		        details = connectionDetailsOutputString.toString();
		      }
		      writer.write(details);
		    } finally {
		      DiagnosticUtil.closeQuietly(writer);
		    }

		    // The file is archived only after the finally block has closed the writer.
		    archiver.archive(output, context.getArchiveEntryName("generated"));
		} catch (IOException e) {
			throw new CollectorException(
					"Failed to collect connection details for instance: " +context.getName(), e);
		} catch (nBaseAdminException e) {
			throw new CollectorException(
					"Failed to collect connection details for instance: " +context.getName(), e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag before wrapping, so callers can still see that the
			// thread was interrupted.
			Thread.currentThread().interrupt();
			throw new CollectorException(
					"Interrupted while collecting connection details for instance: " +context.getName(), e);
		}
		
	}
	
	  /**
	   * Observes the node so that update sees later additions, attaches a fresh connection
	   * listener, and then descends into the node's children.
	   */
	  private void register(nRealmNode realmNode) throws nBaseAdminException,CollectorException{
		    nRealmNode n = realmNode; 
		    n.addObserver(this);
		    n.addConnectionListener(new nRealmWatch());
		    register(n.getNodes());
		  }
		  
		  /**
		   * Walks the children depth first. Containers recurse into their own children, nested
		   * realm nodes go back through register(nRealmNode), and any other node type is ignored.
		   */
		  private synchronized void register(Enumeration nodes)
		    throws nBaseAdminException, CollectorException{
		    while(nodes.hasMoreElements()){
		      Object node = nodes.nextElement();
		      if(node instanceof nContainer){
		        register(((nContainer)node).getNodes());
		      }
		      else if (node instanceof nRealmNode){
		        register((nRealmNode)node);
		      }
		    }
		  }
		  
		  /**
		   * Observer callback from a watched realm node; when a container is passed, its children
		   * are registered. The signature cannot throw checked exceptions, so failures are printed
		   * and dropped.
		   */
		  public void update(Observable o, Object arg) {
		    try{
		      if(arg instanceof nContainer){
		        register(((nContainer)arg).getNodes());
		      }
		    }catch(Exception e){
		      e.printStackTrace();
		    }
		  }

		  /**
		   * Turns each reported connection into one output row. del does nothing, so the file
		   * lists every connection reported during the run, including ones already closed.
		   */
		  public class nRealmWatch implements nConnectionListener{
		    public void add(nConnectionDetails details){
		      appendToOutputString(getRealmConnectionsPrintString(details));
		    }
		    
		    public void del(nConnectionDetails details){
		    }
		    
		    private StringBuilder getRealmConnectionsPrintString(nConnectionDetails details){
		      StringBuilder detailsString = new StringBuilder();
		      // The first subject entry is split at its first '@': the text before it becomes User
		      // and the text after it becomes Host, each trimmed. For example, "svc@host1" gives
		      // svc and host1.
		      String address = details.getSubject()[0];
		      int index = address.indexOf('@');
		      // Fields follow the column line written in collect, separated by single spaces:
		      // number, realm, user, host, protocol, connection id, language, OS, build number,
		      // session name.
		      detailsString.append(nextClientNumber() + " " +
		                           details.getRealmName()
						+ " " + address.substring(0, index).trim() + " "
						+ address.substring(index + 1).trim() + " "
						+ details.getProtocol() + " " + details.getId()+" "+
						details.getLanguageVersion() +" "+
						details.getOSName() +" "+
						details.getBuildNumber()+" "+
						details.getSessionName()+"\n");
		      return detailsString;
		    }
		  }
	  /**
	   * Static and synchronized on the class, so listeners of every instance draw distinct
	   * numbers. After collect resets the counter to 1, three reports get 1, 2 and 3.
	   */
	  private static synchronized int nextClientNumber() {
		    return clientNumber++;
		  }

	  /**
	   * Synchronized on the collector, so concurrent listener callbacks don't interleave and stay
	   * in step with the copy made in collect. Null input is skipped.
	   */
	  public synchronized void appendToOutputString(StringBuilder s){
		    if(s != null){
		      connectionDetailsOutputString.append(s);
		    }
		  }
}
