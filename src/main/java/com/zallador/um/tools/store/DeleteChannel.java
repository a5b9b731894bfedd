/*
 * Deletes one channel on a server. main hands a new instance to UMToolCommon.executeTool.
 * initialise opens a session from the rname URL and builds the channel attributes from
 * channelname. execute then asks that session to delete the channel, so initialise must run before
 * execute. close closes the same session, and the remaining methods only describe the tool and its
 * switches.
 */
package com.zallador.um.tools.store;

import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;

import java.util.Map;
import java.util.logging.Logger;

/**
 * The Class DeleteChannel.
 * 
 */
public class DeleteChannel implements UMToolInterface
{			
	/** URL *. */
	public static final String RNAME = "rname";
	
	/** Name of the channel to be deleted *. */
	public static final String CHAN_NAME = "channelname";
	
	
	/**
	 * The three fields are set only in initialise and stay null until it has run; execute and
	 * close read them.
	 */
	private Logger logger;
	private nSession session;
	private nChannelAttributes channelAttributes;

	@Override
	public void execute() throws Exception {
		// The session and attributes come from initialise; the deletion is done on the server by
		// nSession.deleteChannel, and any failure propagates out of execute.
		session.deleteChannel(channelAttributes);
		logger.fine(getToolName() + " has now executed");
	}

	
	/**
	 * Main method to launch DeleteChannel tool.
     * 
     * @param args the arguments
	 */
	public static void main(String[] args){
	UMToolCommon.executeTool(new DeleteChannel(),args,false);

	}
	
	@Override
	public void initialise(Map<String, String> cmdLineArgs, Logger aLogger) throws Exception {
		logger = aLogger;
		// Taken before the required keys are removed below, so the closing fine log lists every
		// switch that was passed, not only the leftovers.
		String args = cmdLineArgs.toString();

		//add required arguments
		String sessionURL = cmdLineArgs.remove(RNAME);
		session = UMToolCommon.createSession(sessionURL);

		String channelName = cmdLineArgs.remove(CHAN_NAME);
		channelAttributes = new nChannelAttributes(channelName);

		// Each key this tool accepts has been removed from the map above, so any entry still
		// present is a switch it does not take. Code 32 is then logged with only the first
		// leftover key; for example, a map holding {foo=1} reports "foo".
		if(!cmdLineArgs.isEmpty()){
			int argError = ErrorCodes.InvalidArgumentKeyword;
			logger.severe(ErrorCodes.getErrorContext(argError, cmdLineArgs.entrySet().iterator().next().getKey()));
			UMToolCommon.exit(argError);
		}

		logger.fine("We have initialised " + getToolName() + " with: " + args);
	}
	
	
	@Override
	public void close() throws Exception {
		nSessionFactory.close(session);
	}

     /**
      * Gets the tool name.
      * 
      * @return the tool name
      */
	@Override
	public String getToolName() {
		return "DeleteChannel";
	}
	
     /**
      * Gets the tool description.
      * 
      * @return the tool description
      */
	@Override
	public String getToolDescription() {
		return getToolName() + " deletes a channel with the specified name on the specified session";
	}
	
     /**
      * Gets the tool examples.
      * 
      * @return the tool examples
      */
	@Override
	public String[] getToolExamples() {
		String[] examples = {""};
		examples[0] = getToolName() + " -" + RNAME + "=nsp://localhost:9000 -" +
				CHAN_NAME + "=channel0";
		return examples;
	}
	
     /**
      * Gets the tool category.
      * 
      * @return the tool category
      */
	@Override
	public String getToolCategory() {
		return "1. Store tools";
	}
	
     /**
      * Gets the tool arguments required.
      * 
      * @return the tool arguments required
      */
	@Override
	public String[] getToolArgumentsRequired() {
		String[] requiredArgs = {RNAME, CHAN_NAME};
		return requiredArgs;
	}
	
     /**
      * Gets the tool arguments optional.
      * 
      * @return the tool arguments optional
      */
	@Override
	public String[] getToolArgumentsOptional() {
		return new String[0];
	}
	
     /**
      * Gets the parameter description.
      * 
      * @param sSwitch the switch
      * @return the parameter description
      */
	@Override
	public String getParameterDescription(String sSwitch) {
		// The match is case-sensitive, so it expects keys already mapped to the constants by
		// getNormalisedParameter.
		if (sSwitch.equals(RNAME)) {
			return "URL of the session to which the channel will be connected";
		} else if (sSwitch.equals(CHAN_NAME)) {
			return "Name of the channel to be deleted";
		} else {
			return "Unknown Parameter";
		}
	}
	
	@Override
	public String getNormalisedParameter(String s) {
		// Case-insensitive mapping to the canonical key; for example "RName" gives "rname", and an
		// unknown switch is returned unchanged.
		if (s.equalsIgnoreCase(RNAME)) {
			return RNAME;
		} else if (s.equalsIgnoreCase(CHAN_NAME)) {
			return CHAN_NAME;
		}
		return s;
	}
}
