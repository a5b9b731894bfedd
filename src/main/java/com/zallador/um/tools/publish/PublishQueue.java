/*
 * Pushes a number of events onto one queue of a realm, as a command-line tool run through
 * UMToolCommon.executeTool. initialise opens a session from rname and looks up the queue by name.
 * It then validates the optional -message, -size and -count arguments and generates a payload when
 * only a size was given. execute pushes messageCount copies of the payload, and close prints
 * count, bytes and elapsed time before closing the session. The fields set by initialise are read
 * by both later steps, so it must run first.
 */
package com.zallador.um.tools.publish;

import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.nUMToolMustTerminateException;

import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

public class PublishQueue implements UMToolInterface {

	//required arguments
	public static final String RNAME = "rname";
	public static final String QUEUE_NAME = "queuename";

	//optional arguments
	public static final String MESSAGE = "message";
	public static final String COUNT = "count";
	public static final String SIZE = "size";

	private final int DEFAULT_MESSAGE_COUNT = 1;

	private Logger logger;
	private nSession session;
	private nQueue queue;
	private int messageCount = DEFAULT_MESSAGE_COUNT;
	private String message = null;
	/**
	 * Set from -size or from the byte length of -message; the payload generator and the byte total
	 * printed in close both read it.
	 */
	private int messageSize = -1;

	/**
	 * Recorded at the end of initialise, so the time printed by close leaves out connecting and
	 * argument parsing.
	 */
	private long start;

	@Override
	public void execute() throws Exception {
		// Tags run from PublishQueue1 to PublishQueueN, and each event holds the same payload
		// bytes and no properties.
		for (int i = 1; i <= messageCount; i++){
			nConsumeEvent event = new nConsumeEvent("PublishQueue" + i, message.getBytes());
			queue.push(event);
		}
		logger.fine(this.getToolName() + " has now executed");
	}



	public static void main(String[] args) {
		UMToolCommon.executeTool(new PublishQueue(), args, false);
	}

	@Override
	public void initialise(Map<String, String> args, Logger logger)
			throws Exception {

		this.logger = logger;
		String initValuesString = args.toString();


		// Removing the required keys first leaves only optional ones for addOptionalArguments,
		// which rejects any other key.
		session = UMToolCommon.createSession (args.remove(RNAME));
		final String queueName = args.remove(QUEUE_NAME);
		// The queue is looked up with channel attributes that carry the queue name.
		nChannelAttributes attributes = new nChannelAttributes(queueName);
		queue = session.findQueue(attributes);

		addOptionalArguments(args);

		// Reached only when -size was given, because -message sets message; the payload is
		// generated to messageSize bytes.
		if (message == null){
			message = UMToolCommon.generateMessage(messageSize);
		}

		start = System.currentTimeMillis();
		this.logger.fine("We have initialised " + getToolName() + " with: " + initValuesString);
	}

	@Override
	public void close() throws Exception {
		// Bytes are reported as count times payload size; for example -count=4 -size=100 gives
		// 400.
		UMToolCommon.printStatistics(messageCount, (messageCount * messageSize), System.currentTimeMillis() - start, session);

		nSessionFactory.close(session);
	}


	@Override
	public String getToolName() {
		return "PublishQueue";
	}

	@Override
	public String getToolDescription() {
		return getToolName() + " publishes events to a queue.";

	}

	@Override
	public String[] getToolExamples() {
		return new String[] {this.getToolName() + " -" + RNAME + "=nsp://localhost:9000 -" + QUEUE_NAME + "=myqueue -" + MESSAGE + "=\"hello world\""};
	}

	@Override
	public String getToolCategory() {
		return "4. Publish tools";
	}

	@Override
	public String[] getToolArgumentsRequired() {
		return new String[] { RNAME, QUEUE_NAME};
	}

	@Override
	public String[] getToolArgumentsOptional() {
		return new String[] { MESSAGE, COUNT, SIZE};
	}

	@Override
	public String getParameterDescription(String arg) {
		String description = "Unknown Parameter";
		if (arg.equals(RNAME)){
			description = "Connection URL to the realm where the channel exists";
		}else if (arg.equals(QUEUE_NAME)){
			description = "Name of the queue on the Universal Messaging Realm";
		}else if (arg.equals(MESSAGE)){
			description = "Message to send. Put the message in quotes if it contains spaces. You can't use -" + SIZE + " along with -" +MESSAGE;
		}else if (arg.equals(SIZE)){
			description = "Size in bytes of the message to send. Message will be generated. You can't use -" + MESSAGE + " along with -" + SIZE;
		}else if (arg.equals(COUNT)){
			description = "How many times to send the event. Default " + Integer.toString(DEFAULT_MESSAGE_COUNT);
		}
		return description;
	}

	@Override
	public String getNormalisedParameter(String arg) {
		if (arg.equalsIgnoreCase(RNAME)){
			return RNAME;
		}else if (arg.equalsIgnoreCase(QUEUE_NAME)){
			return QUEUE_NAME;
		}else if (arg.equalsIgnoreCase(MESSAGE)){
			return MESSAGE;
		}else if (arg.equalsIgnoreCase(SIZE)){
			return SIZE;
		}else if (arg.equalsIgnoreCase(COUNT)){
			return COUNT;
		}else{
			return arg;
		}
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

		// Every remaining key must be count, message or size, ignoring case; anything else exits
		// with InvalidArgumentKeyword.
		for (Iterator<?> iterator = args.entrySet().iterator(); iterator.hasNext();){
			Map.Entry<?,?> entry = (Map.Entry<?, ?>) iterator.next();
			String key = (String) entry.getKey();

			if (key.equalsIgnoreCase(COUNT)){
				// Integer.parseInt throws NumberFormatException for a non-numeric value, and
				// values below 1 exit with IllegalArgument.
				messageCount = Integer.parseInt((String)entry.getValue());
				if (messageCount < 1){
					logger.severe("Amount of messages to send should be at least 1");
					errorCode = ErrorCodes.IllegalArgument;
					UMToolCommon.exit(errorCode);
				}
			}else if (key.equalsIgnoreCase(MESSAGE)){
				message = (String)entry.getValue();
				// Counted in the default charset, the same encoding execute uses, so this is the
				// number of payload bytes sent per event.
				messageSize = message.getBytes().length;

			}else if (key.equalsIgnoreCase(SIZE)){
				messageSize = Integer.parseInt((String)entry.getValue());
				messageSize = Integer.parseInt((String)entry.getValue());
				// A size of zero or less is rejected with IllegalArgument.
				if (messageSize < 1){
					logger.severe("Size of message should be at least 1");
					errorCode = ErrorCodes.IllegalArgument;
					UMToolCommon.exit(errorCode);
				}
			} else {
				errorCode = ErrorCodes.InvalidArgumentKeyword;
				logger.severe(ErrorCodes.getErrorContext(errorCode, key));
				UMToolCommon.exit(errorCode);
			}
		}
	}
}
