/*
 * Publishes one or more events to a named data group. initialise opens the session, takes the
 * group name and passes the rest to addOptionalArguments, which requires exactly one of message or
 * size and reads count. If no message text was given, text is generated at the requested size.
 * execute resolves the name to a single group once, then writes messageCount events that all carry
 * the same payload. close shuts the session.
 */
package com.zallador.um.tools.datagroup;

import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nDataGroup;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.nUMToolMustTerminateException;

import java.util.Map;
import java.util.logging.Logger;

public class PublishDataGroup implements UMToolInterface
{
	public final static String RNAME = "rname";
	public final static String DATAGROUP_NAME = "datagroupname";
	public final static String MESSAGE = "message";
	public final static String SIZE = "size";
	public final static String COUNT = "count";
	
	private static final int DEFAULT_MESSAGE_COUNT = 1;

	private Logger logger;

	private nSession session;
	
	private String datagroupName;
	private int messageCount = DEFAULT_MESSAGE_COUNT;
	private String message = null;
	/**
	 * -1 marks the size as unset; it is only read when no message text was given, and in that case
	 * addOptionalArguments has already required a value of at least 1.
	 */
	private int messageSize = -1;

	@Override
	public void execute() throws Exception
	{
		// The group is resolved once before the loop, so every write targets the same group
		// object, and an unknown or ambiguous name ends the run before anything is sent.
		nDataGroup dg = com.zallador.um.tools.utils.DataGroupCommon.getSingleDataGroup(session, datagroupName);
		for (int i = 0; i < messageCount; i++)
		{
			// Each event's tag carries its loop index, so count=3 gives PublishDataGroup0,
			// PublishDataGroup1 and PublishDataGroup2; the payload is message.getBytes(), encoded
			// with the platform default charset.
			nConsumeEvent evt = new nConsumeEvent("PublishDataGroup" + Integer.toString(i), message.getBytes());
			session.writeDataGroup(evt, dg);
		}
		logger.fine(getToolName() + " has now executed");
	}

	public static void main(String[] args)
	{
		UMToolCommon.executeTool(new PublishDataGroup(), args, false);
	}

	@Override
	public void initialise(Map<String, String> opt, Logger logger) throws Exception
	{
		this.logger = logger;
		String init = opt.toString();
		session = UMToolCommon.createSession(opt.remove(RNAME));
		
		datagroupName = opt.remove(DATAGROUP_NAME);
		addOptionalArguments(opt);
		
		// Exactly one of message or size was accepted, so a null message here means a size was
		// given, and the generated text uses that size.
		if (message == null)
		{
			this.message = UMToolCommon.generateMessage(messageSize);
		}
		
		this.logger.fine("We have initialised " + getToolName() + " with: " + init);		
	}

	@Override
	public void close() throws Exception
	{
		nSessionFactory.close(session);
	}

	@Override
	public String getToolName()
	{
		return "PublishDataGroup";
	}

	@Override
	public String getToolDescription()
	{
		return getToolName() + " publishes messages to a data group";
	}

	@Override
	public String[] getToolExamples()
	{
		String[] result = {getToolName() + " -" + RNAME + "=nsp://localhost:9000 -" + DATAGROUP_NAME + "=mydatagroup01 -" + SIZE + "=20"};
		return result;
	}
	
	@Override
	public String getToolCategory() {
		return "4. Data group tools";
	}
	
	@Override
	public String[] getToolArgumentsRequired()
	{
		String[] args = { RNAME, DATAGROUP_NAME };
		return args;
	}
	
	@Override
	public String[] getToolArgumentsOptional()
	{
		String[] result = { MESSAGE, SIZE, COUNT };
		return result;
	}
	
	@Override
	public String getParameterDescription(String arg) {
		if (arg.equals(RNAME)) {
			return "Connection URL to the realm to which the messages will be published";
		} else if (arg.equals(DATAGROUP_NAME)) {
			return "Name of the data group to publish to";
		} else if (arg.equals(MESSAGE)) {
			return "Message to send. Put the message in quotes if it contains spaces. You can't use -" + SIZE + " along with -" + MESSAGE;
		} else if (arg.equals(SIZE)) {
			return "Size of the message to send. Message will be generated. You can't use -" + MESSAGE + " along with -" + SIZE;
		} else if (arg.equals(COUNT)) {
			return "How many times to send the event. Default " + Integer.toString(DEFAULT_MESSAGE_COUNT);
		}
		return "Unknown Parameter";
	}

	@Override
	public String getNormalisedParameter(String arg)
	{
		if (arg.equalsIgnoreCase(RNAME))
		{
			return RNAME;
		}
		if (arg.equalsIgnoreCase(DATAGROUP_NAME))
		{
			return DATAGROUP_NAME;
		}
		if (arg.equalsIgnoreCase(MESSAGE))
		{
			return MESSAGE;
		}
		if (arg.equalsIgnoreCase(SIZE))
		{
			return SIZE;
		}
		if (arg.equalsIgnoreCase(COUNT))
		{
			return COUNT;
		}
		return arg;
	}
	
	/**
	 * Sorts out the optional arguments, and sets the message, message size and message count
	 * @param o - Is the map containing "arg"->"value"
	 * @throws nUMToolMustTerminateException 
	 */
	private void addOptionalArguments(Map <String, String> o) throws nUMToolMustTerminateException
	{
		// Message and size are mutually exclusive: if both are present, exit is called with 32,
		// and if neither is present, it is called with NotEnoughParametersSupplied.
		if (o.containsKey(MESSAGE) && o.containsKey(SIZE))
		{
			logger.fine("Both -" + MESSAGE + " and -" + SIZE + " given, please use only one.");
			UMToolCommon.exit(32);
		} 
		else if (!o.containsKey(MESSAGE) && !o.containsKey(SIZE))
		{
			logger.fine("Please specify either -" + MESSAGE + " or -" + SIZE);
			UMToolCommon.exit(ErrorCodes.NotEnoughParametersSupplied);
		}
		
		// Entries are read, not removed; rname and datagroupname were already removed in
		// initialise, so any key here other than count, message or size is treated as unknown.
		for (Map.Entry<String, String> entry : o.entrySet())
		{
			String key = entry.getKey();
			if (key.equalsIgnoreCase(COUNT))
			{
				// parseInt throws NumberFormatException on non-numeric text, and values below 1,
				// such as 0 or -5, are rejected.
				this.messageCount = Integer.parseInt(entry.getValue());
				if (this.messageCount < 1) {
					logger.severe("Amount of messages to send should be at least 1");
					UMToolCommon.exit(ErrorCodes.IllegalArgument);
				}
			} else if (key.equalsIgnoreCase(MESSAGE)) {
				this.message = entry.getValue();
			} else if (key.equalsIgnoreCase(SIZE)) {
				// The size is parsed like the count, and it must likewise be at least 1 before
				// generateMessage later uses it.
				this.messageSize = Integer.parseInt(entry.getValue());
				if (this.messageSize < 1) {
					logger.severe("Size of message should be at least 1");
					UMToolCommon.exit(ErrorCodes.IllegalArgument);
				}
			} else {
				int code = ErrorCodes.InvalidArgumentKeyword;
				logger.severe(ErrorCodes.getErrorContext(code, key));
				UMToolCommon.exit(code);
			}
		}
	}
}
