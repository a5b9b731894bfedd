/*
 * Removes a named data group from a realm. initialise opens the session from rname and takes the
 * group name, calling exit with InvalidArgumentKeyword if any other keyword remains. execute
 * passes the name straight to deleteDataGroup, without first resolving it to a single group as
 * AddDataGroup does. close then shuts the session.
 */
package com.zallador.um.tools.datagroup;

import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;

import java.util.Map;
import java.util.logging.Logger;

public class DeleteDataGroup implements UMToolInterface
{
	public final static String RNAME = "rname";
	public final static String DATAGROUP_NAME = "datagroupname";

	private Logger logger;

	private nSession session;
	
	private String datagroupName;

	@Override
	public void execute() throws Exception
	{
		session.deleteDataGroup(datagroupName);
		logger.fine(getToolName() + " has now executed");
	}

	public static void main(String[] args)
	{
		UMToolCommon.executeTool(new DeleteDataGroup(), args, false);
	}

	@Override
	public void initialise(Map<String, String> opt, Logger logger) throws Exception
	{
		this.logger = logger;
		// The map is captured as text before the removals, so the log shows every argument as
		// given.
		String init = opt.toString();
		session = UMToolCommon.createSession(opt.remove(RNAME));
		
		datagroupName = opt.remove(DATAGROUP_NAME);

		// Leftover keys are logged here at severe level, where the other data group tools use
		// fine.
		if (!opt.isEmpty())
		{
			int code = ErrorCodes.InvalidArgumentKeyword;
			for (Map.Entry<String, String> entry : opt.entrySet())
			{
				logger.severe(ErrorCodes.getErrorContext(code, entry.getKey()));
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
		return "DeleteDataGroup";
	}

	@Override
	public String getToolDescription()
	{
		return getToolName() + " removes the data group with the specified name from the server";
	}

	@Override
	public String[] getToolExamples()
	{
		String[] result = {getToolName() + " -" + RNAME + "=" + "nsp://localhost:9000 -" + DATAGROUP_NAME + "=mydatagroup01"};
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
		String[] result = { };
		return result;
	}
	
	@Override
	public String getParameterDescription(String arg) {
		if (arg.equals(RNAME)) {
			return "Connection URL to the realm from which the data group will be deleted";
		} else if (arg.equals(DATAGROUP_NAME)) {
			return "Name of the data group to be deleted";
		}
		return "Unknown Parameter";
	}

	@Override
	public String getNormalisedParameter(String arg)
	{
		// Matching ignores case and yields the canonical key; any other name is returned as it
		// came in.
		if (arg.equalsIgnoreCase(RNAME))
		{
			return RNAME;
		}
		if (arg.equalsIgnoreCase(DATAGROUP_NAME))
		{
			return DATAGROUP_NAME;
		}
		return arg;
	}
}
