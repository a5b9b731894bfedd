/*
 * Connects to a server session and logs its channel list, rendered in plaintext or in another
 * OutputFormat chosen by argument. initialise opens the session and picks the format. execute
 * wraps the session's channels in ListChannelsOutput and has ToolOutputBuilder render them, and
 * close releases the session through nSessionFactory.
 */
package com.zallador.um.tools.store;

import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBException;

import org.json.JSONException;

public class ListChannels implements UMToolInterface {

	public static final String RNAME = "rname";
	public static final String FORMAT = "format";

	Logger logger;
	nSession session;
	OutputFormat outputFormat;

	@Override
	public void execute() throws Exception {
		ListChannelsOutput output = new ListChannelsOutput(session.getChannels());
		ToolOutputBuilder outputBuilder = new ToolOutputBuilder(output);
		// A JAXB or JSON rendering failure is mapped by ErrorCodes.getErrorType to an error type,
		// which is both logged and used as the exit code.
		try {
			logger.info(outputBuilder.buildOutputString(outputFormat));
		} catch (JAXBException | JSONException e) {
			int errorType = ErrorCodes.getErrorType(e);
			logger.log(Level.SEVERE, ErrorCodes.getDescription(errorType), e);
			UMToolCommon.exit(errorType);
		}
	}

	public static void main(String[] args) {
		UMToolCommon.executeTool(new ListChannels(), args, false);
	}

	@Override
	public void initialise(Map<String, String> configuration, Logger logger) throws Exception {
		this.logger = logger;
		String configString = configuration.toString();

		// The session is created from rname before the format argument is checked.
		session = UMToolCommon.createSession(configuration.remove(RNAME));
		
		String formatStr = configuration.remove(FORMAT);
		
		if(formatStr != null){
			try {
				// The value is upper-cased before valueOf, so format=json is looked up as JSON. A
				// name matching no constant throws IllegalArgumentException, which is reported
				// against the format key.
				outputFormat = OutputFormat.valueOf(formatStr.toUpperCase());
			} catch(IllegalArgumentException e) {
				int errorCode = ErrorCodes.IllegalArgument;
				logger.log(Level.SEVERE, ErrorCodes.getErrorContext(errorCode, FORMAT), e);
				UMToolCommon.exit(errorCode);
			}
		} else {
			// With no format argument the output is plaintext.
			outputFormat = OutputFormat.PLAINTEXT;
		}

		// Recognised keys were removed above, so any remaining entry is an unknown keyword.
		if (!configuration.isEmpty()) {
			int errorCode = ErrorCodes.InvalidArgumentKeyword;
			logger.severe(ErrorCodes.getDescription(errorCode));
			UMToolCommon.exit(errorCode);
		}		
		
		this.logger.fine("We have initialised " + getToolName() + " with: " + configString);
		
	}

	@Override
	public void close() throws Exception {
		nSessionFactory.close(session);
	}

	@Override
	public String getToolName() {
		return ListChannels.class.getSimpleName();
	}

	@Override
	public String getToolDescription() {
		return getToolName() + " lists details of the channels on the specified server.";
	}

	@Override
	public String[] getToolExamples() {
		return new String[] { getToolName() + " -" + RNAME + "=nsp://localhost:9000" };
	}
	
	@Override
	public String getToolCategory(){
		return "1. Store tools";
	}

	
	@Override
	public String[] getToolArgumentsRequired() {
		return new String[]{RNAME};
	}
	
	@Override
	public String[] getToolArgumentsOptional() {
		return new String[]{FORMAT};
	}

	@Override
	public String getNormalisedParameter(String parameter) {

		// Maps any casing of a known key to the constant that initialise removes; other keys come
		// back unchanged.
		if (parameter.equalsIgnoreCase(RNAME)) {
			return RNAME;
		} else if (parameter.equalsIgnoreCase(FORMAT)) {
			return FORMAT;
		}

		return parameter;
	}
	
	@Override
	public String getParameterDescription(String parameter) {

		if (parameter.equals(RNAME)) {
			return "URL of the session to list the details of all the channels within.";
		} else if (parameter.equals(FORMAT)) {
			return "Format to print output in (plaintext/xml/json)";
		}
		return "Unknown Parameter";
		
	}
}
