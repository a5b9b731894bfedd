/*
 * Command-line tool that purges a range of event IDs, optionally filtered by a selector, from one
 * named channel or queue. initialise opens the session, records the store name and keeps the
 * remaining options. execute first resolves the store, then parses the start, end, selector and
 * purge-joins options, and only then purges. Because of this order, option errors are reported
 * only after the store lookup returns; close ends the session.
 */
package com.zallador.um.tools.store;

import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nIllegalChannelMode;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.nUMToolMustTerminateException;

import java.util.Map;
import java.util.logging.Logger;

public class PurgeEvents implements UMToolInterface {
	
	/**
	 * Universal Messaging adapter including host, port details of the server to which the  
	 * purge events call must be directed.
	 * Required.
	 */
	public static final String RNAME = "rname";
	/**
	 * Name of the store which will have events purged from it
	 * Required.
	 */
	public static final String STORE_NAME = "storename";
	
	
	/**
     * Optional start EID of range to purge, default value zero
     */
	public static final String START_EID = "starteid";
	
	/**
	 * Optional end EID of range to purge, default value is Long.MAX_VALUE
	 */
	public static final String END_EID = "endeid";
	
	/**
	 * Optional parameter to restrict purge, default value is empty
	 * 
	 */
	public static final String SELECTOR = "selector";
	/**
	 * Optional param that if set to true also purges events from joined channels.
	 */
	public static final String PURGE_JOINS = "purgejoins";
	
	private Logger logger;

	private nSession session;
	
	/**
	 * Holds only the store name, which receiveStore uses to look the store up as a channel or as a
	 * queue.
	 */
	private nChannelAttributes channelAttributes;
	
	/**
	 * The option map left after rname and storename are removed. setOptionalArguments empties it
	 * further and treats any remaining key as unknown.
	 */
	private Map<String, String> optArgs;

	/**
	 * Defaults to 0 when starteid is absent.
	 */
	private long startEID;
	
	/**
	 * Defaults to Long.MAX_VALUE when endeid is absent, so together with the start default the
	 * range covers every event ID.
	 */
	private long endEID;
	
	private String selector;
	
    /**
     * Used only for channels; asking for it on a queue ends the tool with error 38.
     */
    private boolean purgeJoins = false;

	
    /**
     * Purges events from store/channelAttributes with specified name on sessionName using session
     */
    public void execute() throws Exception {
    	// The store is resolved before options are parsed, so parsing errors are reported only
    	// after the lookup has returned.
    	nAbstractChannel channel = receiveStore();
    	setOptionalArguments(optArgs);
    	purgeEventsFromTheStore(channel);
    	logger.fine(getToolName() + " has now executed");
    }
    
	/**
	 * The entry point of the tool. initializes tool with arguments and executes it.
	 * 
	 * @param args
	 *            Program arguments.
	 */
	public static void main(String[] args) {
		UMToolCommon.executeTool(new PurgeEvents(), args, false);
	}
	
	/**
	 * Initializes the tool.
	 * 
	 * @param optArgs Mapping of the options to command line argument names.
	 * @param logger The object to be used for logging.
	 */
	public void initialise(Map<String, String> optArgs, Logger logger) throws Exception {
		this.logger = logger;
		String optStr = optArgs.toString();
		session = UMToolCommon.createSession(optArgs.remove(RNAME));
		channelAttributes = new nChannelAttributes(optArgs.remove(STORE_NAME));
		// Unknown keys stay in this map and are not checked until execute calls
		// setOptionalArguments.
		this.optArgs = optArgs;
		this.logger.fine("We have initialised " + getToolName() + " with: " + optStr);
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
		return "PurgeEvents";
	}
	
	/**
	 * Gets a description of the tool, e.g 'does x when y'.
	 * 
	 * @return A description of the tool.
	 */
	public String getToolDescription() {
		return getToolName() + " purges events from a store with the specified name on the specified session";
	}

	/**
	 * Returns an array of possible examples of how to use the tool, e.g:
	 * EXAMPLE_NAME -option1=value1 -option2=value2 ...
	 * 
	 * @return A list of examples on how to use the tool.
	 */
	public String[] getToolExamples() {
		return new String[] {
				getToolName() + " -" + RNAME + "=nsp://localhost:9000 -" + STORE_NAME + "=store0",
                };	
	}

	/**
	 * Gets the type of category the tool belongs to. Note, must be in format "[number]. [category_name]", e.g "1. Store tools"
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
		return new String[] { RNAME, STORE_NAME };
	}

	/**
	 * Returns an array of optional parameters the tool requires
	 * 
	 * @return An array of optional tool parameters.
	 */
	public String[] getToolArgumentsOptional() {
		return new String[] {START_EID, END_EID, SELECTOR, PURGE_JOINS };
	}

	/**
	 * Gets the description of an argument.
	 * 
	 * @return The description of the parameter
	 */
	public String getParameterDescription(String parameterName) {		
		if (parameterName.equals(RNAME)) {
			return "URL of the session to which the store will be connected";
		} else if (parameterName.equals(STORE_NAME)) {
			return "Name of the store which the events will be purged from";
		} else if (parameterName.equals(START_EID)) {
		    return "Starting event ID of range to purge";
	    } else if (parameterName.equals(END_EID)) {
	        return "Ending event ID of range to purge";
	    } else if (parameterName.equals(SELECTOR)) {
	        return "Selector query to filter which events to purge";
	    } else if (parameterName.equals(PURGE_JOINS)) {
	        return "Whether purge events from joined channels.";
	    }
        else {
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
        if (parameterName.equalsIgnoreCase(RNAME)) {
            return RNAME;
        } else if (parameterName.equalsIgnoreCase(STORE_NAME)){
            return STORE_NAME;
        } else if (parameterName.equalsIgnoreCase(START_EID)) {
            return START_EID;
        } else if (parameterName.equalsIgnoreCase(END_EID)) {
            return END_EID;
        } else if (parameterName.equalsIgnoreCase(SELECTOR)) {
            return SELECTOR;
        } else if (parameterName.equalsIgnoreCase(PURGE_JOINS)) {
            return PURGE_JOINS;
        } else {
            return parameterName;
        }
    }
	
	/**
	 * Parses both bounds with Long.parseLong, so -starteid=10 -endeid=20 passes 10 and 20 to the
	 * purge. A non-numeric value such as abc is mapped to an error code, logged, and ends the
	 * tool.
	 */
	private void setOptionalArguments(Map<String, String> options) throws nUMToolMustTerminateException {
		try {
		    //Set the default value for EID to purge
		    startEID = 0;
		    if(options.containsKey(START_EID)) {
                startEID = Long.parseLong(options.remove(START_EID));
            }
			endEID = Long.MAX_VALUE;
			if(options.containsKey(END_EID)) {
				endEID  = Long.parseLong(options.remove(END_EID));
			}
		} catch (NumberFormatException e) {
		    int errorCode = ErrorCodes.getErrorType(e);
		    logger.severe(ErrorCodes.getDescription(errorCode));
		    UMToolCommon.exit(errorCode);
		}
        //Set the default selector to purge, default value is empty selector
        selector = options.remove(SELECTOR);
         // A missing selector becomes the empty string, and the purge calls receive it as it is.
         if (selector == null) {
             selector = "";
         }
         
        // parseBoolean returns false for null and for any text other than true in any letter case,
        // so only -purgejoins=true or TRUE turns the option on.
        purgeJoins = Boolean.parseBoolean(options.remove(PURGE_JOINS));

		// Leftover keys are unknown, and only the first key the iterator yields is named in error
		// 32.
		if (!options.isEmpty()) {
			int errorCode = ErrorCodes.InvalidArgumentKeyword;
			logger.severe(ErrorCodes.getErrorContext(errorCode, options.entrySet().iterator().next().getKey()));
			UMToolCommon.exit(errorCode);
		}
	}

	/**
	 * Purges events from the specified store.
     *
	 */
	private void purgeEventsFromTheStore(nAbstractChannel channel) throws Exception {
		// Channels use the purge call that can also purge joined channels. Queues use the
		// three-argument form, so purgejoins=true on a queue logs error 38 and exits before any
		// purge runs.
		if(channel instanceof nChannel ) {
			((nChannel)channel).purgeEvents(startEID, endEID, selector, purgeJoins);
		}else {
		    if(purgeJoins) {
		        int errorCode = 38;
		        logger.severe(ErrorCodes.getErrorContext(errorCode, new nIllegalArgumentException("PurgeJoins option is not valid for queues.")));
                UMToolCommon.exit(errorCode);
		    }
			channel.purgeEvents(startEID, endEID, selector);
		}
		
	}
	/**
	 * Receive the store from which events will need to be read
	 */
	private nAbstractChannel receiveStore() throws Exception {
		// Tries the name as a channel first. If findChannel throws nIllegalChannelMode, the same
		// attributes are retried with findQueue, and any other exception propagates to execute.
		nAbstractChannel channel = null;
		try {
			channel = session.findChannel(channelAttributes);
		} catch (nIllegalChannelMode nice) {
			channel = session.findQueue(channelAttributes);
		}
		return channel;
	}
}
