/*
 * Deletes one queue on a server. main passes a new instance to UMToolCommon.executeTool.
 * initialise opens a session from the rname URL and builds attributes from queuename, and execute
 * asks that session to delete the queue, so initialise must come first. close closes the session;
 * the other methods describe the tool and its switches.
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
 * The Class DeleteQueue.
 * 
 */
public class DeleteQueue implements UMToolInterface
{			
	/** URL *. */
	public static final String RNAME = "rname";
	
	/** Name of the queue to be deleted *. */
	public static final String QUEUE_NAME = "queuename";
	
	/**
	 * The fields are filled only by initialise and read by execute and close.
	 */
	private Logger logger;
	private nSession session;
	/**
	 * Queue names are carried in an nChannelAttributes, the same attribute type used for channels.
	 */
	private nChannelAttributes queueAttributes;

	@Override
	public void execute() throws Exception {
		// Relies on the session and attributes built in initialise; failures from deleteQueue
		// propagate to the caller.
		session.deleteQueue(queueAttributes);
		logger.fine(getToolName() + " has now executed");
	}

	
	/**
	 * Main method to launch DeleteQueue tool.
     * 
     * @param args the arguments
	 */
	public static void main(String[] args){
		UMToolCommon.executeTool(new DeleteQueue(), args,false);
	}
	
	@Override
	public void initialise(Map<String, String> cmdLineArgs, Logger aLogger) throws Exception {
		logger = aLogger;
		// Captured before any key is removed, so the log line lists all switches passed.
		String args = cmdLineArgs.toString();

		//add required arguments
		String sessionURL = cmdLineArgs.remove(RNAME);
		session = UMToolCommon.createSession(sessionURL);

		String queueName = cmdLineArgs.remove(QUEUE_NAME);
		queueAttributes = new nChannelAttributes(queueName);

		// Known keys were removed above, so a remaining entry is a switch this tool does not take.
		// Code 32 is logged with the first leftover key only.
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
		return "DeleteQueue";
	}
	
     /**
      * Gets the tool description.
      * 
      * @return the tool description
      */
	@Override
	public String getToolDescription() {
		return getToolName() + " deletes a queue with the specified name on the specified session";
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
				QUEUE_NAME + "=queue0";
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
		String[] requiredArgs = {RNAME, QUEUE_NAME};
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
		// Compares case-sensitively against the constants, so it expects normalised switch names.
		if (sSwitch.equals(RNAME)) {
			return "URL of the session to which the queue is connected";
		} else if (sSwitch.equals(QUEUE_NAME)) {
			return "Name of the queue to be deleted";
		} else {
			return "Unknown Parameter";
		}
	}


	@Override
	public String getNormalisedParameter(String s) {
		// Maps any casing of a known switch to its constant; for example "QueueName" becomes
		// "queuename", and other strings are returned as given.
		if (s.equalsIgnoreCase(RNAME)) {
			return RNAME;
		} else if (s.equalsIgnoreCase(QUEUE_NAME)) {
			return QUEUE_NAME;
		}
		return s;
	}
}
