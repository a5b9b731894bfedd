/*
 * Removes a join from a source channel to a destination channel or queue, where the destination
 * may sit on a second realm. initialise opens admin sessions for the host and, when rnamedest is
 * given, for the destination; otherwise one session serves both. It then finds the host channel
 * and checks its join list for a matching destination, consulting isValidDestination for
 * cross-realm joins. execute resolves the destination store and deletes the join, and close closes
 * each distinct session once.
 */
package com.zallador.um.tools.store;

import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nFindResult;
import com.zalvavio.nirvana.client.nJoinInformation;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.client.nRealmNotFoundException;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zalvavio.nirvana.nAdminAPI.nBaseAdminException;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;

import java.util.Map;
import java.util.logging.Logger;

public class DeleteJoin implements UMToolInterface {

	/** URL of the session holding the source channel */
	protected static final String RNAME = "rname";

	/** URL of the session holding the destination channel */
	public static final String RNAME_DEST = "rnamedest";

	/** Name of the source channel */
	public static final String CHAN_HOST = "channelhost";

	/** Name of the destination channel */
	public static final String CHAN_DEST = "channeldest";

	private Logger logger;
	/**
	 * True only when sessionDest is a separate session from sessionHost; close relies on it.
	 */
	private boolean multiSession;
	private nSession sessionHost;
	private nSession sessionDest;
	private nChannelAttributes channelDestAttr;
	private nChannelAttributes channelHostAttr;
	private Map<String, String> optArgs;
	private nChannel channelHost;
	/**
	 * Both realm names are filled in during initialise before the join scan, because
	 * isValidDestination reads destRealm.
	 */
	private String hostRealm;
	private String destRealm;

	@Override
	public void execute() throws Exception {

		// One result comes back per attribute passed, and only the single destination's result is
		// read.
		nFindResult[] resultDest = sessionDest.find(new nChannelAttributes[] { channelDestAttr });

		// Destination is channel
		if (resultDest[0].getAttributes().getChannelMode() == 100) {
			nChannel channel = sessionDest.findChannel(resultDest[0].getAttributes());
			channelHost.deleteJoin(channel);
		} else {
			nQueue queue = sessionDest.findQueue(resultDest[0].getAttributes());
			channelHost.deleteJoin(queue);
		}
		
		logger.fine(getToolName() + " has now executed");
	}

	/**
	 * Main method.
	 *
	 * @param args the arguments
	 */
	public static void main(String[] args) {
		UMToolCommon.executeTool(new DeleteJoin(), args, false);
	}

	@Override
	public void initialise(Map<String, String> cmdLineArgs, Logger aLogger) throws Exception {
		logger = aLogger;
		String args = cmdLineArgs.toString();

		// add required arguments
		String sessionHostURL = cmdLineArgs.remove(RNAME);
		sessionHost = UMToolCommon.createAdminSession(sessionHostURL);

		String channelHostName = cmdLineArgs.remove(CHAN_HOST);
		channelHostAttr = new nChannelAttributes(channelHostName);

		String channelPartnerName = cmdLineArgs.remove(CHAN_DEST);
		channelDestAttr = new nChannelAttributes(channelPartnerName);

		// optArgs refers to the same map as cmdLineArgs, so the remove on the next lines also
		// empties optArgs before the isEmpty check.
		this.optArgs = cmdLineArgs;
		if (optArgs.containsKey(RNAME_DEST)) {
			sessionDest = UMToolCommon.createAdminSession(cmdLineArgs.remove(RNAME_DEST));
			multiSession = true;
		} else {
			// Shares the host session, which is why multiSession is false and close skips it.
			sessionDest = sessionHost;
			multiSession = false;
		}
		

		if (!optArgs.isEmpty()) {
			int argError = ErrorCodes.InvalidArgumentKeyword;
			// Unlike the other checks, the whole leftover map is logged, not just its first key.
			logger.severe(ErrorCodes.getErrorContext(argError, optArgs.toString()));
			UMToolCommon.exit(argError);
		}
		
		// The host channel is looked up once here and reused by execute.
		channelHost = sessionHost.findChannel(channelHostAttr);
		nJoinInformation[] joins = channelHost.getJoinInformation();
		destRealm = sessionDest.getServerRealmName();
		hostRealm = sessionHost.getServerRealmName();
		boolean exists = false;
		
    	// Joins within one realm have destinations with no "@" part, so only single-segment names
    	// are compared with the destination channel name.
    	if (destRealm.equals(hostRealm)) {
    		for (nJoinInformation join : joins) {
    			String dest[] = join.getDestination().split("@");
    			if (dest.length == 1) {
    				if (channelDestAttr.getName().equals(dest[0])) {
    					exists = true;
    					break;
    				}
    			}
    		}
    	} else {
    		try {
    			// The returned realm is discarded; the call only checks that the host knows the
    			// destination realm, and nRealmNotFoundException is turned into an error code.
    			sessionHost.getRealm(sessionDest.getServerRealmName());
    		} catch (nRealmNotFoundException e1) {
    			int errorCode = ErrorCodes.getErrorType(e1);
				logger.severe(ErrorCodes.getDescription(errorCode));
				UMToolCommon.exit(errorCode);			
    		}
    		for (nJoinInformation join : joins) {
    			// For example, "destination@realm2" splits into "destination" and "realm2"; the
    			// realm part is checked before the name is compared.
    			String dest[] = join.getDestination().split("@");
    			if (dest.length > 1) {
    				if (isValidDestination(dest[1])) {
    					if (channelDestAttr.getName().equals(dest[0])) {
        					exists = true;
        					break;
        				}
    				}
    			}
    		}
    		
    	}

		// Code 49 is raised when no join to the destination was found.
		if (!exists) {
			int errorCode = ErrorCodes.JoinNotFound;
			logger.severe(ErrorCodes.getDescription(errorCode));
			UMToolCommon.exit(errorCode);
		}

		logger.fine("We have initialised " + getToolName() + " with: " + args);

	}
	
	/**
	 * Returns true when realm equals the destination session's realm. Otherwise it is true only
	 * when the destination server is in a cluster whose name equals realm; a non-clustered server
	 * gives false.
	 */
	public boolean isValidDestination(String realm) throws nBaseAdminException {

		if (!destRealm.equals(realm)) {
			if (sessionDest.isMemberOfCluster()) {
				nRealmNode node = new nRealmNode(sessionDest.getAttributes());
				boolean result = node.getCluster().getName().equals(realm);
				// The nRealmNode is opened only to read the cluster name and is closed before
				// returning.
				node.close();
				return result;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}


	@Override
	public void close() throws Exception {
		nSessionFactory.close(sessionHost);
		// The destination session is closed only when it is distinct, so a shared session is not
		// closed twice.
		if (multiSession) {
			nSessionFactory.close(sessionDest);
		}
	}

	@Override
	public String getToolName() {
		return "DeleteJoin";
	}

	@Override
	public String getToolDescription() {
		return getToolName() + " deletes a join between two channels";
	}

	@Override
	public String[] getToolExamples() {
		String[] examples = { "" };
		examples[0] = getToolName() + " -" + RNAME + "=nsp://localhost:9000 -" + RNAME_DEST + "=nsp://localhost:8090"
				+ " -" + CHAN_HOST + "=source -" + CHAN_DEST + "=destination";
		return examples;
	}

	@Override
	public String getToolCategory() {
		return "1. Store tools";
	}

	@Override
	public String[] getToolArgumentsRequired() {
		String[] requiredArgs = { RNAME, CHAN_HOST, CHAN_DEST };
		return requiredArgs;
	}

	@Override
	public String[] getToolArgumentsOptional() {
		String[] optionalArgs = { RNAME_DEST };
		return optionalArgs;
	}

	@Override
	public String getParameterDescription(String sSwitch) {
		if (sSwitch.equals(RNAME)) {
			return "URL of the session from which the source channel will be retrieved";
		} else if (sSwitch.equals(CHAN_HOST)) {
			return "Name of the source channel";
		} else if (sSwitch.equals(CHAN_DEST)) {
			return "Name of the destination channel";
		} else if (sSwitch.equals(RNAME_DEST)) {
			return "URL of the session from which the destination channel will be retrieved (default is set to be -"
					+ RNAME + ")";
		} else {
			return "Unknown Parameter";
		}
	}

	@Override
	public String getNormalisedParameter(String s) {
		if (s.equalsIgnoreCase(RNAME)) {
			return RNAME;
		} else if (s.equalsIgnoreCase(CHAN_DEST)) {
			return CHAN_DEST;
		} else if (s.equalsIgnoreCase(CHAN_HOST)) {
			return CHAN_HOST;
		} else if (s.equalsIgnoreCase(RNAME_DEST)) {
			return RNAME_DEST;
		}
		return s;
	}

}
