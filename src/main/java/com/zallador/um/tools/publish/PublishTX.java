/*
 * Publishes a run of events to one channel or queue on a messaging realm, grouping them into
 * transactions of a chosen size. initialise connects a session, finds the store and reads the
 * optional arguments, and it must run before execute, which needs the store, the message body and
 * the counts it sets. execute builds each event from the same message bytes and commits every
 * txSize events, plus one trailing commit for a partial last batch. close prints throughput
 * figures from the start time recorded in initialise and then closes the session.
 */
package com.zallador.um.tools.publish;

import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nFindResult;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zalvavio.nirvana.client.nTransaction;
import com.zalvavio.nirvana.client.nTransactionAttributes;
import com.zalvavio.nirvana.client.nTransactionFactory;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.nUMToolMustTerminateException;

import java.util.Map;
import java.util.logging.Logger;

/**
 * This code provides the functionality to publish transactionally a few simple messages to a universal messaging 
 * channel or queue.
 */
public class PublishTX implements UMToolInterface
{

	/**
	 * Command-line keys; initialise removes rname and storename from the map, and
	 * addOptionalArguments matches whatever keys remain while ignoring case.
	 */
	public static final String RNAME = "rname";
	public static final String STORE_NAME = "storename";
	public static final String MESSAGE = "message";
	public static final String COUNT = "count";
	public static final String SIZE = "size";
	public static final String TX_SIZE = "txsize";
	/**
	 * With both defaults, a run publishes one event in one transaction.
	 */
	private static final int DEFAULT_TX_SIZE = 1;
	private static final int DEFAULT_MESSAGE_COUNT = 1;

	private Logger logger;
	private nSession session;
	private nAbstractChannel store;
	private int messageCount = DEFAULT_MESSAGE_COUNT;
	private String message = null;
	/**
	 * Stays -1 until -message sets it to the byte length or -size sets it directly; close
	 * multiplies it by messageCount to get the byte total.
	 */
	private int messageSize = -1;
	private int txSize = DEFAULT_TX_SIZE;
	private long start;

	public void execute() throws Exception
	{
		int consumed = 0;

		// One attributes object, bound to the store found in initialise, is reused for every
		// transaction created below.
		nTransactionAttributes txAttrib = new nTransactionAttributes(store, 1000L);
		nTransaction txTarg = nTransactionFactory.create(txAttrib);

		while (consumed < messageCount)
		{
			// The counter is incremented before publishing, so event tags run "PublishTX:1",
			// "PublishTX:2" and so on, and it doubles as the batch position.
			consumed++;

			// getBytes uses the platform default charset, and every event carries the same body.
			nConsumeEvent evt = new nConsumeEvent("PublishTX:" + consumed, message.getBytes());

			txTarg.publish(evt);

			// Commits only when the count is a multiple of txSize: with count=20 and txsize=5,
			// commits happen after events 5, 10, 15 and 20.
			if (consumed % txSize != 0)
				continue;

			txTarg.commit();

			// When the last batch is full, the reference is nulled so the trailing commit below is
			// skipped and the transaction is not committed twice.
			if (consumed >= messageCount)
			{
				txTarg = null;
				break;
			}

			txTarg = nTransactionFactory.create(txAttrib);
		}

		// Commits a partial final batch: with count=7 and txsize=5, events 1–5 commit in the loop
		// and events 6–7 commit here.
		if (txTarg != null)
			txTarg.commit();

		logger.fine(getToolName() + " has now executed");
	}

	public static void main(String[] args)
	{
		UMToolCommon.executeTool(new PublishTX(), args, false);
	}

	@SuppressWarnings("rawtypes")
	public void initialise(Map<String, String> optArgs, Logger logger) throws Exception
	{
		this.logger = logger;
		// Snapshot taken before any keys are removed, so the log line at the end shows every
		// argument supplied.
		String args = optArgs.toString();

		String rName = optArgs.remove(RNAME);
		this.session = UMToolCommon.createSession(rName);

		String chName = optArgs.remove(STORE_NAME);
		nChannelAttributes chAtts = new nChannelAttributes(chName);
		// Only one attributes entry is passed, so only res[0] is read.
		nFindResult[] res = session.find(new nChannelAttributes[] { chAtts });
		if (res[0].wasSuccessful())
		{
			// A found store is held as a channel when it is one, and otherwise as a queue.
			store = res[0].isChannel() ? res[0].getChannel() : res[0].getQueue();
		}
		else
		{
			logger.severe("Failed to find channel or queue - " + res[0].getException());
			UMToolCommon.exit(ErrorCodes.ChannelNotFound);
		}

		// Runs after rname and storename are removed, so any remaining key that is not optional is
		// reported as invalid.
		addOptionalArguments(optArgs);

		// Only the -size path leaves message null; a body of messageSize bytes is then generated.
		if (message == null)
			message =  UMToolCommon.generateMessage(messageSize);

		
		// Set at the end of setup, so the elapsed time printed in close covers execute.
		start = System.currentTimeMillis();
		
		this.logger.fine("We have initialised " + getToolName() + " with: " + args);		
	}

	public void close() throws Exception
	{
		// Byte total is count × size: 20 events of "hello world" (11 bytes) give 220.
		UMToolCommon.printStatistics(messageCount, messageCount*messageSize , (System.currentTimeMillis()-start), session);
		nSessionFactory.close(session);
	}

	public String getToolName()
	{
		return "PublishTX";
	}

	public String getToolDescription()
	{
		return getToolName() + " publishes events, as a part of a transaction, to a Universal Messaging channel or queue";
	}

	public String[] getToolExamples()
	{
		return new String[] {
				getToolName() + " -" + RNAME + "=nsp://localhost:9000 -" + STORE_NAME + "=myStore -" + MESSAGE + "=\"hello world\" -" + COUNT + "=20 -" + TX_SIZE + "=5",
				getToolName() + " -" + RNAME + "=nsp://localhost:9000 -" + STORE_NAME + "=myStore -" + SIZE + "=2048" };

	}

	public String getToolCategory()
	{
		return "4. Publish tools";
	}

	public String[] getToolArgumentsRequired()
	{
		return new String[] { RNAME, STORE_NAME };
	}

	public String[] getToolArgumentsOptional()
	{
		return new String[] { MESSAGE, COUNT, SIZE, TX_SIZE };
	}

	/**
	 * Matches exact case only, unlike getNormalisedParameter, which ignores case.
	 */
	public String getParameterDescription(String param)
	{
		if (param.equals(RNAME))
			return "Connection URL to the realm where the channel exists";
		if (param.equals(STORE_NAME))
			return "Name of the channel or queue on the Universal Messaging Realm";
		if (param.equals(MESSAGE))
			return "Message to send. Put the message in quotes if it contains spaces. You can't use -" + SIZE + " along with -" + MESSAGE;
		if (param.equals(SIZE))
			return "Size in bytes of the message to send. Message will be generated. You can't use -" + MESSAGE + " along with -" + SIZE;
		if (param.equals(COUNT))
			return "How many times to send the event. Default " +  Integer.toString(DEFAULT_MESSAGE_COUNT);
		if (param.equals(TX_SIZE))
			return "How many events to batch in a single transaction. Default " +  Integer.toString(DEFAULT_TX_SIZE);

		return "Unknown Parameter";
	}

	public String getNormalisedParameter(String param)
	{
		if (param.equalsIgnoreCase(RNAME))
			return RNAME;
		if (param.equalsIgnoreCase(STORE_NAME))
			return STORE_NAME;
		if (param.equalsIgnoreCase(MESSAGE))
			return MESSAGE;
		if (param.equalsIgnoreCase(SIZE))
			return SIZE;
		if (param.equalsIgnoreCase(COUNT))
			return COUNT;
		if (param.equalsIgnoreCase(TX_SIZE))
			return TX_SIZE;

		return param;
	}

	/**
	 * Reads the remaining optional arguments; exactly one of message or size must be given.
	 */
	private void addOptionalArguments(Map<String, String> argMap) throws nUMToolMustTerminateException
	{
		// Checked before parsing: exactly one of -message and -size must be present.
		if (argMap.containsKey(MESSAGE) && argMap.containsKey(SIZE))
		{
			logger.fine("Both -" + MESSAGE + " and -" + SIZE + " given, please use only one.");
			UMToolCommon.exit(32);
		}
		else if (!argMap.containsKey(MESSAGE) && !argMap.containsKey(SIZE))
		{
			logger.fine("Please specify either -" + MESSAGE + " or -" + SIZE);
			UMToolCommon.exit(ErrorCodes.NotEnoughParametersSupplied);
		}

		for (Map.Entry<String, String> arg : argMap.entrySet())
		{
			String k = arg.getKey();
			if (k.equalsIgnoreCase(PublishTX.COUNT))
			{
				// Integer.parseInt throws NumberFormatException on non-numeric input, and it is
				// not caught here.
				messageCount = Integer.parseInt(arg.getValue());
				if (messageCount < 1)
				{
					logger.severe("Amount of messages to send should be at least 1");
					UMToolCommon.exit(ErrorCodes.IllegalArgument);
				}
			}
			else if (k.equalsIgnoreCase(PublishTX.MESSAGE))
			{
				message = arg.getValue();
				// Size is the byte count in the default charset, for example "hello world" gives
				// 11.
				messageSize = message.getBytes().length;
			}
			else if (k.equalsIgnoreCase(PublishTX.SIZE))
			{
				messageSize = Integer.parseInt(arg.getValue());				
				if (messageSize < 1)
				{
					logger.severe("Size of message should be at least 1");
					UMToolCommon.exit(ErrorCodes.IllegalArgument);
				}
			}
			else if (k.equalsIgnoreCase(PublishTX.TX_SIZE))
			{
				txSize = Integer.parseInt(arg.getValue());
				if (txSize < 1)
				{
					logger.severe("Size of transactions should be at least 1");
					UMToolCommon.exit(ErrorCodes.IllegalArgument);
				}
			}
			else
			{
				logger.severe(ErrorCodes.getErrorContext(ErrorCodes.InvalidArgumentKeyword, k));
				UMToolCommon.exit(ErrorCodes.InvalidArgumentKeyword);
			}

		}
	}

}
