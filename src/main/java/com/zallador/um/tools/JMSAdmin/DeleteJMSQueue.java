/*
 * Command-line tool that removes a JMS queue's JNDI binding and, on request, the queue store
 * behind it on the server. initialise pulls rname, queuename and deletestore out of the argument
 * map, opens an nSession, rejects any leftover key and creates the initial context. execute checks
 * that the JNDI entry is a QueueImpl, unbinds it, and then optionally deletes the store through
 * the session. close releases both the context and the session.
 */
package com.zallador.um.tools.JMSAdmin;

import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zalvavio.nirvana.nJMS.QueueImpl;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.utils.JMSAdminCommon;

import java.util.Map;
import java.util.logging.Logger;

import javax.naming.Context;

public class DeleteJMSQueue implements UMToolInterface
{

	public static final String RNAME = "rname";
	public static final String QUEUE_NAME = "queuename";
	public static final String DELETE_STORE = "deletestore";

	private Logger logger;
	private Map<String, String> optArgs;
	private Context context;
	private String queueName;
	private nSession session;
	/**
	 * False unless deletestore is given with a value that Boolean.valueOf reads as true.
	 */
	private boolean deleteStore = false;

	@Override
	public void execute() throws Exception
	{

		// The store name uses slashes where the JNDI name has dots, so queue a.b maps to store
		// a/b.
		nChannelAttributes cAttrs = new nChannelAttributes(this.queueName.replace('.', '/'));
		// Only QueueImpl bindings qualify, and any other bound type goes to the error branch. A
		// name that is not bound at all makes lookup throw a NamingException instead.
		if (context.lookup(queueName) instanceof QueueImpl)
		{
			// The JNDI entry is removed before the store is touched, so any exception from
			// deleteQueue other than not-found arrives after the binding is already gone.
			context.unbind(queueName);
			try
			{
				if (deleteStore)
				{
					this.session.deleteQueue(cAttrs);
				}
			}
			catch (nChannelNotFoundException ce)
			{
				// A store that does not exist is only logged at fine level, so removing the
				// binding still completes normally.
				logger.fine("Store is not found/already deleted");
			}

		}
		else
		{
			// error code for a JNDI entry that was not found
			final int ERR_CODE = 38;
			logger.severe(ErrorCodes.getErrorContext(ERR_CODE, new Exception(queueName
					+ " not found, Please specify valid destination of type queue")));
			UMToolCommon.exit(ERR_CODE);
		}
		logger.fine(getToolName() + " has now executed");

	}

	public static void main(String[] args)
	{
		UMToolCommon.executeTool(new DeleteJMSQueue(), args, false);
	}

	@Override
	public void initialise(Map<String, String> optArgs, Logger logger) throws Exception
	{
		this.logger = logger;
		String toString = optArgs.toString();
		String rname = optArgs.remove(RNAME);
		this.queueName = optArgs.remove(QUEUE_NAME);
		// Boolean.valueOf is true only for "true" in any letter case. A missing key gives null and
		// so false, and -deletestore=yes also gives false.
		this.deleteStore = Boolean.valueOf(optArgs.remove(DELETE_STORE));
		this.optArgs = optArgs;
		// The session is opened before the leftover-key check, so it already exists when an
		// unsupported argument is reported, and close shuts it.
		this.session = UMToolCommon.createSession(rname);
		// Keys other than rname, queuename and deletestore are unsupported, and the error names
		// the first one the iterator yields.
		if (!optArgs.isEmpty())
		{
			// error code for an unsupported argument
			final int ERR_CODE = ErrorCodes.InvalidArgumentKeyword;
			logger.severe(ErrorCodes.getErrorContext(ERR_CODE, optArgs.entrySet().iterator().next().getKey()));
			UMToolCommon.exit(ERR_CODE);
		}
		this.context = JMSAdminCommon.createInitialContext(rname, this.optArgs);
		this.logger.fine("We have initialised " + getToolName() + " with: " + toString);
	}

	@Override
	public void close() throws Exception
	{
		// context may be null if initialise stopped early. The session is closed unconditionally.
		if (this.context != null)
		{
			this.context.close();
		}
		nSessionFactory.close(this.session);

	}

	@Override
	public String getToolName()
	{
		return "DeleteJMSQueue";
	}

	@Override
	public String getToolDescription()
	{
		return getToolName() + " delete a JMS queue with the specified name on the specified context";
	}

	@Override
	public String[] getToolExamples()
	{
		return new String[] { getToolName() + " -rname=nhp://localhost:9000 -queuename=queue0",
				getToolName() + " -rname=nhp://localhost:9000 -queuename=queue0 -deletestore=true" };
	}

	@Override
	public String getToolCategory()
	{
		return "8. JMS tools";
	}

	@Override
	public String[] getToolArgumentsRequired()
	{
		return new String[] { RNAME, QUEUE_NAME };
	}

	@Override
	public String[] getToolArgumentsOptional()
	{
		return new String[] { DELETE_STORE };
	}

	@Override
	public String getParameterDescription(String parameterName)
	{
		if (parameterName.equals(RNAME))
		{
			return "URL of the session to which the queue will be connected";
		}
		else if (parameterName.equals(QUEUE_NAME))
		{
			return "Name of the queue to be deleted ";
		}
		else if (parameterName.equals(DELETE_STORE))
		{
			return "True if store to be deleted [default value is false]";
		}
		else
		{
			return "Unknown Parameter";
		}
	}

	@Override
	public String getNormalisedParameter(String parameterName)
	{
		if (parameterName.equalsIgnoreCase(RNAME))
			return RNAME;
		else if (parameterName.equalsIgnoreCase(QUEUE_NAME))
			return QUEUE_NAME;
		else if (parameterName.equalsIgnoreCase(DELETE_STORE))
			return DELETE_STORE;
		else
			return parameterName;
	}

}
