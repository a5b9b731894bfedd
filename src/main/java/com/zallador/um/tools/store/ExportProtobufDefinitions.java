/*
 * Writes the protobuf descriptors held by a named channel or queue into a directory. initialise
 * validates the directory string, opens a session from the rname URL and resolves the store,
 * trying it as a channel first and then as a queue. It then rejects unknown switches. execute
 * passes the directory and store to ProtobufUtils.exportDescriptors and reports the count, so it
 * depends on initialise having run. close closes the session.
 */
package com.zallador.um.tools.store;

import com.zalvavio.nirvana.base.ProtobufUtils;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nIllegalChannelMode;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.nUMToolMustTerminateException;

import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.Map;
import java.util.logging.Logger;

public class ExportProtobufDefinitions implements UMToolInterface
{			
	public static final String RNAME = "rname";
	public static final String STORE_NAME = "storename";
	public static final String DIR_NAME = "dirname";
	
	/**
	 * Static, so every instance shares the logger last passed to initialise.
	 */
	private static Logger logger;
	private String dirName;
	private nSession session;
	/**
	 * Typed as nAbstractChannel so it can hold either the channel or the queue found in
	 * initialise.
	 */
	private nAbstractChannel store;

	@Override
	public void execute() throws IOException, nUMToolMustTerminateException {
		try {
			// Returns how many descriptors were written; a store with none gives 0, which is
			// logged and passed to UMToolCommon.exit(0).
			int count = ProtobufUtils.exportDescriptors(dirName, store);
			if (count == 0 ) {
				logger.fine("Selected store has no protobuf definitions.");
				UMToolCommon.exit(0);
			}
			logger.fine("Number of descriptors which was successfully exported: " + count);
		} catch (nIllegalArgumentException ex) {
			int argError = ErrorCodes.IllegalArgument;
			logger.severe(ErrorCodes.getDescription(argError));
			UMToolCommon.exit(argError);
		}
	}

	public static void main(String[] args){
		UMToolCommon.executeTool(new ExportProtobufDefinitions(),args,false);
	}
	
	@Override
	public void initialise(Map<String, String> cmdLineArgs, Logger aLogger) throws Exception {
		logger = aLogger;
		String args = cmdLineArgs.toString();
		// Read first so the path check happens before any session is opened.
		dirName = cmdLineArgs.remove(DIR_NAME);

		try {
		    // Paths.get only checks that the string is a syntactically valid path on this
		    // platform. It does not check that the directory exists or create it, and an
		    // InvalidPathException leads to code 31.
		    Paths.get(dirName);
		} catch (InvalidPathException ex) {
		    System.out.println("Illegal char given in the dirname argument.");
		    int argError = ErrorCodes.IllegalArgument;
			logger.severe(ErrorCodes.getDescription(argError));
			UMToolCommon.exit(argError);
		}

		String sessionURL = cmdLineArgs.remove(RNAME);
		session = UMToolCommon.createSession(sessionURL);

		String storeName = cmdLineArgs.remove(STORE_NAME);
		nChannelAttributes attributes = new nChannelAttributes();
		attributes.setName(storeName);

		// The store is either a channel or a queue
		try {
			store = session.findChannel(attributes);
		} catch (nIllegalChannelMode e) {
			store = session.findQueue(attributes);
		} catch (nChannelNotFoundException e) {
			System.out.println("Provided store name doesn't exist on the server.");
			int argError = ErrorCodes.ChannelNotFound;
			logger.severe(ErrorCodes.getDescription(argError));
			UMToolCommon.exit(argError);
		}


		// Known keys have all been removed above, so leftovers are unrecognised. Code 32 is logged
		// through getDescription without naming the key.
		if(!cmdLineArgs.isEmpty()){
		    int argError = ErrorCodes.InvalidArgumentKeyword;
			logger.severe(ErrorCodes.getDescription(argError));
			UMToolCommon.exit(argError);
		}
		
		logger.fine("We have initialised " + getToolName() + " with: " + args);
	}
	
     /**
      * Gets the tool name.
      * 
      * @return the tool name
      */
	@Override
	public String getToolName() {
		return "ExportProtobufDefinitions";
	}
	
     /**
      * Gets the tool description.
      * 
      * @return the tool description
      */
	@Override
	public String getToolDescription() {
		return getToolName() + " gives the opportunity to export the protobuf definitions from a store with the specified name on the specified server.";
	}
	
     /**
      * Gets the tool examples.
      * 
      * @return the tool examples
      */
	@Override
	public String[] getToolExamples() {
		String[] examples = {""};
		// The example places the three switches in the same form the launcher parses, with the
		// directory as the last argument.
		examples[0] = getToolName() + " -" + RNAME + "=nsp://localhost:9000 -" + STORE_NAME + "=store0 -" + DIR_NAME + "=/../build/change-management/test/protobuf/";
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
		String[] requiredArgs = {RNAME, STORE_NAME, DIR_NAME};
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

	@Override
	public String getNormalisedParameter(String s) {
		// Case-insensitive mapping to the canonical switch names; anything else is returned
		// unchanged.
		if (s.equalsIgnoreCase(RNAME)) {
			return RNAME;
		} else if (s.equalsIgnoreCase(STORE_NAME)) {
			return STORE_NAME;
		} else if (s.equalsIgnoreCase(DIR_NAME)) {
			return DIR_NAME;
		}
		
		return s;
	}
	
     /**
      * Gets the parameter description.
      * 
      * @param sSwitch the switch
      * @return the parameter description
      */
	@Override
	public String getParameterDescription(String sSwitch) {
		// Matched case-sensitively, so normalised names are expected; anything else yields
		// "Unknown parameter".
		if (sSwitch.equals(RNAME)) {
			return "URL of the session to which the store will be connected.";
		} else if (sSwitch.equals(STORE_NAME)) {
			return "Name of the store from which the protobuf definitions will be extracted.";
		} else if (sSwitch.equals(DIR_NAME)) {
			return "Directory where the extracted definition files will be situated. If passed "
			+ "directory doesn't exist, the tool will take care of that and it is going to create the directory.";
		}
		
		return "Unknown parameter";
	}
	
	@Override
	public void close() throws Exception {
		nSessionFactory.close(session);
	}
}
