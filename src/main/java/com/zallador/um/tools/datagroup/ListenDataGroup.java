/*
 * Prints each data group event delivered to the session until the user presses enter. initialise
 * hands this object, an nDataStreamListener, to createSession, so delivered events reach
 * onMessage, which counts and displays each one. execute only blocks on standard input and then
 * reports the total. close shuts the session.
 */
package com.zallador.um.tools.datagroup;

import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nDataStreamListener;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;

import java.util.Map;
import java.util.logging.Logger;

public class ListenDataGroup implements UMToolInterface, nDataStreamListener
{
	public final static String RNAME = "rname";

	private Logger logger;

	private nSession session;

	/**
	 * volatile alone does not make the increment atomic, which is why onMessage wraps it in a
	 * synchronized block.
	 */
	private volatile int receivedCount = 0;

	@Override
	public void execute() throws Exception
	{
		logger.info("Now receiving messages... press enter to exit");
		// read returns after one byte arrives or at end of stream, so with standard input closed
		// or empty the tool stops listening at once.
		System.in.read();
		logger.info("Closing connection. Consumed a total of " + receivedCount + " message(s)");
		logger.fine(getToolName() + " has now executed");
	}

	public static void main(String[] args)
	{
		UMToolCommon.executeTool(new ListenDataGroup(), args, false);
	}

	@Override
	public void initialise(Map<String, String> opt, Logger logger) throws Exception
	{
		this.logger = logger;
		String init = opt.toString();
		// Only rname is accepted; any other key that remains is logged, and exit is called with
		// InvalidArgumentKeyword.
		session = UMToolCommon.createSession(opt.remove(RNAME), this);

		if (!opt.isEmpty())
		{
			int code = ErrorCodes.InvalidArgumentKeyword;
			for (Map.Entry<String, String> entry : opt.entrySet())
			{
				logger.fine(ErrorCodes.getErrorContext(code, entry.getKey()));
			}
			UMToolCommon.exit(code);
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
		return "ListenDataGroup";
	}

	@Override
	public String getToolDescription()
	{
		return getToolName() + " listens for data group events on a Universal Messaging realm";
	}

	@Override
	public String[] getToolExamples()
	{
		String[] result = {getToolName() + " -" + RNAME + "=nsp://localhost:9000"};
		return result;
	}
	
	@Override
	public String getToolCategory() {
		return "4. Data group tools";
	}
	
	@Override
	public String[] getToolArgumentsRequired()
	{
		String[] args = { RNAME };
		return args;
	}
	
	@Override
	public String[] getToolArgumentsOptional()
	{
		String[] result = { };
		return result;
	}
	
	@Override
	public String getParameterDescription(String arg) {
		if (arg.equals(RNAME)) {
			return "Connection URL to the realm from which messages will be received";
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
		return arg;
	}

	@Override
	public void onMessage(nConsumeEvent evt)
	{
		// The counter is a volatile int updated under a lock on the delivery callback and read in
		// execute after standard input returns.
		synchronized (this)
		{
			receivedCount++;
		}
		UMToolCommon.displayEvent(evt);
	}
}
