/*
 * Publishes a number of events to one channel of a realm, as a command-line tool run through
 * UMToolCommon.executeTool. initialise opens a session from rname and looks up the channel. It
 * then validates the optional arguments, which set the payload, count and event properties, and
 * generates a payload if only a size was given. execute publishes messageCount events with the
 * same payload and properties, and close prints count, bytes and elapsed time before closing the
 * session. The session, channel and parsed settings are fields shared by these steps, so
 * initialise must run before execute and close.
 */
package com.zallador.um.tools.publish;

import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.nUMToolMustTerminateException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

public class PublishChannel implements UMToolInterface {

	//required arguments
	public static final String RNAME = "rname";
	public static final String CHANNEL_NAME = "channelname";

	//optional arguments
	public static final String MESSAGE = "message";
	public static final String COUNT = "count";
	public static final String SIZE = "size";
	public static final String PROPERTIES = "properties";

	private static final int DEFAULT_MESSAGE_COUNT = 1;

	private Logger logger;
	private nSession session;
	private nChannel channel;
	/**
	 * Starts at 1 and is replaced only by a -count value of at least 1.
	 */
	private int messageCount = DEFAULT_MESSAGE_COUNT;
	private String message = null;
	/**
	 * Payload length in bytes, set from -size or from the byte length of -message; it sizes a
	 * generated payload and feeds the byte total printed in close.
	 */
	private int messageSize = -1;
	/**
	 * Stays null when -properties is absent or blank, and then no properties are attached; the
	 * linked map keeps the properties in the order they were written.
	 */
	private LinkedHashMap<String, String> properties;
	/**
	 * Set at the end of initialise, so the elapsed time printed in close leaves out connecting and
	 * argument parsing.
	 */
	private long start;

	@Override
	public void execute() throws Exception {

		// Tags run from PublishChannel1 to PublishChannelN for N = messageCount, and every event
		// carries the same payload bytes.
		for (int i = 1; i <= messageCount; i++){
			nConsumeEvent event = new nConsumeEvent("PublishChannel" + i, message.getBytes());
			// Each event gets its own properties object, built from the shared map.
			fillEventProperties(event);
			channel.publish(event);
		}

		this.logger.fine(this.getToolName() + " has now executed");
	}

	public static void main(String[] args) {
		UMToolCommon.executeTool(new PublishChannel(), args, false);
	}

	@Override
	public void initialise(Map<String, String> args, Logger logger)
			throws Exception {

		this.logger = logger;
		String initValuesString = args.toString();


		// rname and channelname are removed here so that addOptionalArguments sees only optional
		// keys and rejects anything left over.
		session = UMToolCommon.createSession (args.remove(RNAME));
		final String channelName = args.remove(CHANNEL_NAME);
		nChannelAttributes attrs = new nChannelAttributes(channelName);
		channel = session.findChannel(attrs);

		// Must come before the null check below, because this call is what sets message or
		// messageSize.
		addOptionalArguments(args);

		if (message == null){
			// Reached only when -size was given, so the payload is generated to the parsed
			// messageSize.
			message = UMToolCommon.generateMessage(messageSize);
		}

		start = System.currentTimeMillis();
		this.logger.fine("We have initialised " + getToolName() + " with: " + initValuesString);
	}

	@Override
	public void close() throws Exception {

		// The byte total is count times payload size; for example -count=3 -message=hello gives 3
		// * 5 = 15 bytes.
		UMToolCommon.printStatistics(messageCount, (messageCount * messageSize), System.currentTimeMillis() - start, session);
		nSessionFactory.close(session);
	}


	@Override
	public String getToolName() {
		return "PublishChannel";
	}

	@Override
	public String getToolDescription() {
		return getToolName() + " publishes events to a Universal Messaging channel.";
	}

	@Override
	public String[] getToolExamples() {
		return new String[] {this.getToolName() + " -" + RNAME + "=nsp://localhost:9000 -" + CHANNEL_NAME + "=mychannel -" + MESSAGE + "=\"hello world\""};
	}

	@Override
	public String getToolCategory() {
		return "4. Publish tools";
	}

	@Override
	public String[] getToolArgumentsRequired() {
		return new String[] { RNAME, CHANNEL_NAME};
	}

	@Override
	public String[] getToolArgumentsOptional() {
		return new String[] { MESSAGE, COUNT, SIZE, PROPERTIES};
	}

	@Override
	public String getParameterDescription(String arg) {
		String description = "Unknown Parameter";
		if (arg.equals(RNAME)){
			description = "Connection URL to the realm where the channel exists";
		}else if (arg.equals(CHANNEL_NAME)){
			description = "Name of the channel on the Universal Messaging Realm";
		}else if (arg.equals(MESSAGE)){
			description = "Message to send. Put the message in quotes if it contains spaces. You can't use -" + SIZE + " along with -" +MESSAGE;
		}else if (arg.equals(SIZE)){
			description = "Size in bytes of the message to send. Message will be generated. You can't use -" + MESSAGE + " along with -" + SIZE;
		}else if (arg.equals(COUNT)){
			description = "How many times to send the event. Default " + Integer.toString(DEFAULT_MESSAGE_COUNT);
		} else if (arg.equals(PROPERTIES)){
			description = "Properties, if any, of the event. Expected syntax is \"propertyName1:value1;propertyName2:value2\", e.g. \"shirt:green;price:80;sleeve:long\"";
		}
		return description;
	}

	@Override
	public String getNormalisedParameter(String arg) {
		if (arg.equalsIgnoreCase(RNAME)){
			return RNAME;
		}else if (arg.equalsIgnoreCase(CHANNEL_NAME)){
			return CHANNEL_NAME;
		}else if (arg.equalsIgnoreCase(MESSAGE)){
			return MESSAGE;
		}else if (arg.equalsIgnoreCase(SIZE)){
			return SIZE;
		}else if (arg.equalsIgnoreCase(COUNT)){
			return COUNT;
		} else if (arg.equalsIgnoreCase(PROPERTIES)){
			return PROPERTIES;
		}
		return arg;
	}

	private void addOptionalArguments(Map<String, String> args) throws nUMToolMustTerminateException {

		int errorCode;

		// Check that either -message or -size has been specified but not both.
		if (args.containsKey(MESSAGE) && args.containsKey(SIZE) ) {
			logger.fine("Both -" + MESSAGE + " and -" + SIZE + " given, please use only one.");
			errorCode = 32;
			UMToolCommon.exit(errorCode);
		} else if (!args.containsKey(MESSAGE) && !args.containsKey(SIZE) ) {
			logger.fine("Please specify either -" + MESSAGE + " or -" + SIZE);
			errorCode = ErrorCodes.NotEnoughParametersSupplied;
			UMToolCommon.exit(errorCode);
		}

		// Every remaining key must match one of the four optional names, ignoring case; any other
		// key exits with InvalidArgumentKeyword.
		for (Map.Entry<String, String> entry : args.entrySet()){
			String key = entry.getKey();
			if (key.equalsIgnoreCase(COUNT)){
				// A non-numeric value makes Integer.parseInt throw NumberFormatException out of
				// initialise.
				messageCount = Integer.parseInt(entry.getValue());
				if (messageCount < 1){
					logger.severe("Amount of messages to send should be at least 1");
					errorCode = ErrorCodes.IllegalArgument;
					UMToolCommon.exit(errorCode);
				}
			}else if (key.equalsIgnoreCase(MESSAGE)){
				message = entry.getValue();
				// Counted in the platform default charset, the same encoding execute uses for the
				// payload, so a non-ASCII character can count for more than one byte.
				messageSize = message.getBytes().length;
			}else if (key.equalsIgnoreCase(SIZE)){
				messageSize = Integer.parseInt(entry.getValue());
				if (messageSize < 1){
					logger.severe("Size of message should be at least 1");
					errorCode = ErrorCodes.IllegalArgument;
					UMToolCommon.exit(errorCode);
				}
			} else if (key.equalsIgnoreCase(PROPERTIES)) {
				String value = entry.getValue();
				if (!value.trim().isEmpty()) {
					properties = new LinkedHashMap<String, String>();
					// Splits on semicolons with any whitespace around them, and String.split drops
					// trailing empty strings, so a trailing semicolon is accepted; "shirt:green;
					// price : 80" gives "shirt:green" and "price : 80".
					String[] prpsStrs = value.split("(\\s)*;(\\s)*");
					for (String prpStr : prpsStrs) {
						// Each entry needs exactly two parts: "price : 80" gives name price and
						// value 80, while "a:b:c" gives three parts and "a:" gives one (its empty
						// tail is dropped), so both are rejected.
						String[] nameValue = prpStr.split("(\\s)*:(\\s)*");
						if (nameValue.length != 2) {
							logger.severe("\"" + PROPERTIES + "\" argument is invalid, there should be exactly one \":\" as name/value separator for each property. Provided value was \"" + value + "\"");
							errorCode = ErrorCodes.IllegalArgument;
							UMToolCommon.exit(errorCode);
						}
						String name = nameValue[0];
						// An entry such as ":b" splits into an empty name and b, and is rejected
						// here.
						if (name.isEmpty()) {
							logger.severe("\"" + PROPERTIES + "\" argument is invalid, property name is empty. Provided value was \"" + value + "\"");
							errorCode = ErrorCodes.IllegalArgument;
							UMToolCommon.exit(errorCode);
						}
						String val = nameValue[1];
						// put returns the earlier value when a name repeats, so "a:1;a:2" is
						// rejected as a duplicate.
						if (properties.put(name, val) != null) {
							logger.severe("\"" + PROPERTIES + "\" argument is invalid, duplicate property name \"" + name + "\". Provided value was \"" + value + "\"");
							errorCode = ErrorCodes.IllegalArgument;
							UMToolCommon.exit(errorCode);
						}
					}
				}
			} else {
				errorCode = ErrorCodes.InvalidArgumentKeyword;
				logger.severe(ErrorCodes.getErrorContext(errorCode, key));
				UMToolCommon.exit(errorCode);
			}
		}
	}

	private void fillEventProperties(nConsumeEvent event) {
		// A null map means no properties were supplied, so the event is published without any.
		if (properties != null) {
			nEventProperties prps = new nEventProperties();
			for (Map.Entry<String, String> e : properties.entrySet()) {
				prps.put(e.getKey(), e.getValue());
			}
			event.setProperties(prps);
		}
	}
}
