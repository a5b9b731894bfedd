/*
 * Command-line tool that removes a JMS connection factory binding from the JNDI context reached
 * through rname. initialise removes factoryname and rname from the argument map and rejects any
 * other key before it creates the initial context. execute looks the name up and unbinds it only
 * when the bound object is a ConnectionFactoryImpl; otherwise it reports an error code.
 */
package com.zallador.um.tools.JMSAdmin;

import com.zalvavio.nirvana.nJMS.ConnectionFactoryImpl;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.utils.JMSAdminCommon;

import java.util.Map;
import java.util.logging.Logger;

import javax.naming.Context;

public class DeleteConnectionFactory implements UMToolInterface
{
	public static final String RNAME = "rname";
	public static final String FACTORY_NAME = "factoryname";

	/**
	 * Set once in the constructor and not replaced by initialise, so execute and the closing log
	 * line of initialise use this UMTool logger.
	 */
	private Logger logger;
	private String factoryName;
	private Map<String, String> optArgs;
	private Context context;

	public DeleteConnectionFactory()
	{
		logger = Logger.getLogger("UMTool");
	}

	public static void main(String[] args)
	{
		UMToolCommon.executeTool(new DeleteConnectionFactory(), args, false);
	}

	@Override
	public void execute() throws Exception
	{
		// Only a ConnectionFactoryImpl is unbound, so any other object bound under the name is
		// left in place and reported as not found. A name that is not bound at all makes lookup
		// throw a NamingException instead of reaching the else branch.
		if (context.lookup(factoryName) instanceof ConnectionFactoryImpl)
		{
			context.unbind(factoryName);
		}
		else
		{
			// error code for a JNDI entry that was not found
			final int ERR_CODE = 38;
			logger.severe(ErrorCodes.getErrorContext(ERR_CODE, new Exception(factoryName
					+ " not found, Please specify valid connection factory name")));
			UMToolCommon.exit(ERR_CODE);
		}
		logger.fine(getToolName() + " has now executed");

	}

	@Override
	public void initialise(Map<String, String> optArgs, Logger logger) throws Exception
	{
		// Captured before removal, so the log shows every argument given.
		String toString = optArgs.toString();
		factoryName = optArgs.remove(FACTORY_NAME);
		String rname = optArgs.remove(RNAME);
		this.optArgs = optArgs;

		// Any key left after removing factoryname and rname is unsupported. For example,
		// -factoryname=f0 -foo=1 leaves {foo}, and the error names foo, the first key the iterator
		// yields. This check runs before createInitialContext.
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
		// context stays null if initialise did not reach createInitialContext.
		if (this.context != null)
		{
			this.context.close();
		}
	}

	@Override
	public String getToolName()
	{
		return "DeleteConnectionFactory";
	}

	@Override
	public String getToolDescription()
	{
		return getToolName() + " deletes a JMS connection factory with the specified server";
	}

	@Override
	public String[] getToolExamples()
	{
		return new String[] { getToolName() + " -rname=nsp://localhost:9000 -factoryname=factory0" };
	}

	@Override
	public String getToolCategory()
	{
		return "8. JMS tools";
	}

	@Override
	public String[] getToolArgumentsRequired()
	{
		return new String[] { RNAME, FACTORY_NAME };
	}

	@Override
	public String[] getToolArgumentsOptional()
	{
		return new String[0];
	}

	@Override
	public String getParameterDescription(String parameterName)
	{
		if (parameterName.equals(RNAME))
		{
			return "URL of the realm to which the ConnectionFactory is attached";
		}
		else if (parameterName.equals(FACTORY_NAME))
		{
			return "Name of the connection factory to deleted";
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
		else if (parameterName.equalsIgnoreCase(FACTORY_NAME))
			return FACTORY_NAME;
		else
			return parameterName;
	}

}
