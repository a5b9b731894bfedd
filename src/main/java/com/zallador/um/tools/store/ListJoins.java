/*
 * Command-line tool that logs every join on one realm's channels and queues. Outgoing channel
 * joins are reported directly; incoming joins are confirmed by finding a matching outbound join on
 * their source node. initialise must run first, because it opens the admin session and reads rname
 * and the verbose flag. execute then opens a separate realm node on the same adapter, walks each
 * store, and closes that realm node in a finally block; close ends the session. All output goes to
 * the logger at info level, and verboseLogging adds hop, purge and archive details only when
 * verbose is set.
 */
package com.zallador.um.tools.store;

import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nJoinInformation;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zalvavio.nirvana.nAdminAPI.nJoinDetails;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nTopicNode;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;

import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

public class ListJoins implements UMToolInterface {

	protected final static String RNAME = "rname";
	/**
	 * Option keys. initialise removes each key from the option map, and the same constants build
	 * the required-argument list and the usage example.
	 */
	public final static String VERBOSE  = "v";
	private Logger logger;
	private nSession session;
	/**
	 * Defaults to false and is set only from the literal strings true or false.
	 */
	private boolean verbose;
	/**
	 * Kept after initialise because execute builds its own nRealmNode from this adapter, separate
	 * from the admin session.
	 */
	private String realmAdapter;
	
	/**
	 * Executes the tool
	 */
	public void execute() throws Exception {
		// All stores are fetched through the admin session up front. Each attribute's channel mode
		// then decides whether it is opened as a channel or as a queue.
		nChannelAttributes[] channelList = session.getChannels();
		nRealmNode masterRealm = null;
		
		try {
			masterRealm = new nRealmNode(new nSessionAttributes(realmAdapter));
			// Blocks until the namespace has loaded, so the findNode lookups made later through
			// validateJoin can see the nodes.
			masterRealm.waitForNameSpace(10000);
			for (nChannelAttributes attr : channelList) {
				// channel mode 100 marks a channel; anything else is treated as a queue
				if (attr.getChannelMode() == 100) {
					nChannel channel = session.findChannel(attr);
					nJoinInformation[] joins = channel.getJoinInformation();
					for(nJoinInformation join : joins) {
						// A non-null destination means this channel is the source of an outgoing
						// join. A null destination marks an incoming join, which is checked
						// against its source.
						if(join.getDestination() != null) {
							String destinationRealm;
							// A destination without @ lies on this realm, so the server realm name
							// is appended: destination chanB on realm R1 is logged as chanB@R1.
							if(join.getDestination().contains("@")) {
								destinationRealm = join.getDestination();
							} else {
								destinationRealm = join.getDestination() + "@" + session.getServerRealmName();
							}
							
							logger.info("Outgoing join entry: " + attr.getName() + "@" + session.getServerRealmName() + " -> " + destinationRealm);
							verboseLogging(join);
						} else {
							validateJoin(join, channel.getName(), masterRealm, attr);
						}
					}
				} else {
					// Every queue join goes to validateJoin whatever its destination, so queue
					// joins are only ever reported as incoming entries.
					nQueue queue = session.findQueue(attr);
					nJoinInformation[] qJoins = queue.getJoinInformation();
					for(nJoinInformation qJoin : qJoins ) {
						validateJoin(qJoin, queue.getName(), masterRealm, attr);
					}
				}
			}
		} finally {
			// masterRealm stays null if the nRealmNode constructor threw, and the check stops a
			// NullPointerException from hiding that first exception.
			if(masterRealm != null) { 
				masterRealm.close();
			}
			logger.fine(getToolName() + " has now executed");
		}
	}

	
	/**
	 * The entry point of the tool. Initialiases tool with arguments and executes it.
	 * 
	 * @param args
	 *            Program arguments.
	 */
	public static void main(String[] args) {
		UMToolCommon.executeTool(new ListJoins(), args, false);
	}
	
	/**
	 * Initialises the tool.
	 * 
	 * @param options Mapping of the options to command line argument names.
	 * @param logger The object to be used for logging.
	 */
	public void initialise(Map<String, String> options, Logger logger) throws Exception {
		this.logger = logger;
		// Captured before any key is removed, so the final log line shows every argument that was
		// passed.
		String optStr = options.toString();

		// Each recognised key is removed, which leaves only unknown options in the map for the
		// emptiness check below.
		realmAdapter = options.remove(RNAME);
		session = UMToolCommon.createAdminSession(realmAdapter);
		if (options.containsKey(VERBOSE)) {
			String value = options.remove(VERBOSE);
			// Only the exact lowercase strings are accepted: -v=TRUE is reported with error 31 and
			// the tool exits.
			if (value.equals("true")) {
				verbose = true;
			} else if (value.equals("false")) {
				verbose = false;
			} else {
				int errorCode = ErrorCodes.IllegalArgument;
				logger.severe(ErrorCodes.getErrorContext(errorCode, value));
				UMToolCommon.exit(errorCode);
			}
		} else {
			verbose = false;
		}
		// Any key left at this point is unrecognised, so the remaining options are logged with
		// error 32 and the tool exits.
		if(!options.isEmpty()) {
			int errorCode = ErrorCodes.InvalidArgumentKeyword;
			logger.severe(ErrorCodes.getErrorContext(errorCode, options.toString())); 
			UMToolCommon.exit(errorCode);
		}
		this.logger.fine("We have initialised " + getToolName() + " with: "
				+ optStr);
	}
	
	/**
	 * Closes the tool gracefully freeing all resources, logging out of Universal Messaging.
	 * 
	 */
	public void close() throws Exception {
		nSessionFactory.close(session);
	}
	
	/**
	 * Returns the name of the tool.
	 * 
	 * @return The name of the tool.
	 */
	public String getToolName() {
		return "ListJoins";
	}
	
	/**
	 * Gets a description of the tool, e.g 'does x when y'.
	 * 
	 * @return A description of the tool.
	 */
	public String getToolDescription() {
		return getToolName() + " lists joins on a given realm";
	}

	/**
	 * Returns an array of possible examples of how to use the tool, e.g:
	 * EXAMPLE_NAME -option1=value1 -option2=value2 ...
	 * 
	 * @return A list of examples on how to use the tool.
	 */
	public String[] getToolExamples() {
		return new String[] {
				getToolName() + " -" + RNAME
						+ "=nsp://localhost:9000 -"+ VERBOSE + "=true"};
	}

	/**
	 * Gets the type of category the tool belongs to. Note, must be in format
	 * "[number]. [category_name]", e.g "1. Store tools"
	 * 
	 * @return The category the tool belongs to "[number]. [category_name]"
	 */
	public String getToolCategory() {
		return "1. Store tools";
	}

	/**
	 * Returns an array of parameters the tool needs.
	 * 
	 * @return An array of tool parameters.
	 */
	public String[] getToolArgumentsRequired() {
		return new String[] { RNAME };
	}

	/**
	 * Returns an array of optional parameters the tool requires
	 * 
	 * @return An array of optional tool parameters.
	 */
	public String[] getToolArgumentsOptional() {
		return new String[] { VERBOSE };
	}

	/**
	 * Gets the description of an argument.
	 * 
	 * @return The description of the parameter
	 */
	public String getParameterDescription(String parameterName) {
		if (parameterName.equals(RNAME)) {
			return "URL of the session to which we will connect";
		} else if (parameterName.equals(VERBOSE)) {
			return "Output additional information for each join";
		} else {
			return "Unknown Parameter";
		}
	}

	/**
	 * Returns the normalised version of the parameter name. This is required
	 * for the GUI, as all options should be in lower case and contain no white
	 * spaces or dashes. 
	 *
	 * @return The normalised name of the parameter.
	 */
	public String getNormalisedParameter(String parameterName) {
	    // Matching ignores case, so RNAME and Rname both map to rname. Unknown names are returned
	    // unchanged.
	    if (parameterName.equalsIgnoreCase(RNAME)) {
            return RNAME;
        } else if (parameterName.equalsIgnoreCase(VERBOSE)) {
            return VERBOSE;
        }  else {
            return parameterName;
        }
	}
	
	/**
	 * Splits a join source of the form node@realm. Source chanA@realm2 gives sourceRealm realm2
	 * and node chanA, which are checked through checkBoundRealms; a source without @ goes to
	 * checkCurrentRealm. Any exception is logged at fine level and swallowed, so one failing join
	 * does not stop the loop in execute.
	 */
	private void validateJoin(nJoinInformation join, String nodeName, nRealmNode masterRealm, nChannelAttributes attr) {
		try {
			// Without @, indexOf returns -1 and sourceRealm becomes the whole source string, but
			// that branch never uses the value.
			final String sourceRealm = join.getSource().substring(join.getSource().indexOf('@') +1);
			if(join.getSource().contains("@")) {
				checkBoundRealms(masterRealm, sourceRealm, join.getSource().substring(0, join.getSource().indexOf('@')), nodeName, join, attr);
			} else {
				checkCurrentRealm(masterRealm, join.getSource(), nodeName, join, attr);
			}
		} catch(Exception e) {
			logger.fine("Issue occurred while validating remote join. " +
			    "Error message:" + e.getMessage() );
		}
	}
	
	/**
	 * Finds sourceRealm in the master realm's list, connects a new realm node through all of that
	 * realm's connection adapters, and looks up the source node there. An incoming entry is logged
	 * for each outbound join whose remote node is named remoteNode and whose realm name differs
	 * from sourceRealm. If no realm matches, findRealm returns null and the NullPointerException
	 * that follows reaches validateJoin's catch.
	 */
	private void checkBoundRealms(nRealmNode masterRealm, String sourceRealm, String sourceNode, String remoteNode, nJoinInformation join, nChannelAttributes attr) throws Exception {
		nRealmNode nThisRealm = null;
		try {
			Vector<nRealmNode> realms = masterRealm.getRealmList();
			nRealmNode realmNode = findRealm(realms, sourceRealm);
			Vector<String> bindings = realmNode.getRealm().getConnections();
			// Copies the connection vector into an array, the form the nSessionAttributes
			// constructor is given here.
			String[] adapters = new String[bindings.size()];
			for(int i = 0; i < bindings.size(); i++) {
				adapters[i] = bindings.get(i);
			}
			nSessionAttributes psa = new nSessionAttributes(adapters);
			nThisRealm = UMToolCommon.createRealmNode(psa);
			nTopicNode node = (nTopicNode)nThisRealm.findNode(sourceNode);
			
			Enumeration<nJoinDetails> outboundJoins = node.getOutboundJoins();
			while (outboundJoins.hasMoreElements()) {
				nJoinDetails outboundJoin = outboundJoins.nextElement();
				if (outboundJoin.getRemoteNode().getAttributes().getName().equals(remoteNode) 
						&& !outboundJoin.getRealmName().equals(sourceRealm)) {
					logger.info("Incoming join entry: " + attr.getName() + "@" 
							+ session.getServerRealmName() + " <- " + join.getSource());
					verboseLogging(join);
				}
			}
		} finally {
			// Only the temporary realm node is closed here, and it is closed even when a lookup
			// throws; execute closes masterRealm.
			if (nThisRealm != null) {
				nThisRealm.close();
			}
		}
	} 
	
	/**
	 * Same-realm counterpart of checkBoundRealms: looks up the source node on masterRealm and logs
	 * each outbound join whose remote node's name equals remoteNode, with no filter on realm name.
	 */
	private void checkCurrentRealm(nRealmNode masterRealm, String sourceNode, String remoteNode, nJoinInformation join, nChannelAttributes attr) throws Exception {
		nTopicNode node = (nTopicNode)masterRealm.findNode(sourceNode);
		
		Enumeration<nJoinDetails> outboundJoins = node.getOutboundJoins();
		while (outboundJoins.hasMoreElements()) {
			nJoinDetails outboundJoin = outboundJoins.nextElement();
			if (outboundJoin.getRemoteNode().getAttributes().getName().equals(remoteNode)) {
				// Channel joins reach this method only with a null destination, so the server
				// realm name is used. A queue join may carry a destination, and then that
				// destination is printed.
				String sourceRealm = join.getDestination() == null ? session.getServerRealmName() : join.getDestination();
				logger.info("Incoming join entry: " + attr.getName() + "@" 
						+ session.getServerRealmName() + " <- " + join.getSource() + "@" + sourceRealm);
				verboseLogging(join);
			}
		}
	}
	
	/**
	 * Linear search by exact name; returns null when no realm matches.
	 */
	private nRealmNode findRealm(Vector<nRealmNode> realms, String realmName) {
		for (nRealmNode realm : realms) {
			if (realm.getName().equals(realmName)) { return realm; }
		}
		return null;
	}
	
	/**
	 * The extra join details are logged only when verbose was set to true in initialise.
	 */
	private void verboseLogging(nJoinInformation join) {
		if(verbose) {
			logger.info("   max hops: " + join.getHopCount() + 
					", allowPurge" +  join.allowPurgeRequests() +
					", is archive: " + join.isArchival() + ".");
		}
	}
}
