/*
 * Nests one existing data group inside another on a realm. initialise opens the session from the
 * rname argument and takes the child and parent names, rejecting any leftover keyword. execute
 * resolves each name to exactly one group through getSingleDataGroup and adds the child to the
 * parent, and close shuts the session. execute depends on initialise having run first, since the
 * session and both names are set there.
 */
package com.zallador.um.tools.datagroup;

import com.zalvavio.nirvana.client.nDataGroup;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;

import java.util.Map;
import java.util.logging.Logger;

public class AddDataGroup implements UMToolInterface
{
	public final static String RNAME = "rname";
	public final static String DATAGROUP_NAME = "datagroupname";
	public final static String PARENT_NAME = "parentname";
	
	private Logger logger;

	private nSession session;
	
	private String datagroupName;
	private String parentName;

	@Override
	public void execute() throws Exception
	{
		nDataGroup child = getSingleDataGroup(datagroupName);
		nDataGroup parent = getSingleDataGroup(parentName);
		parent.add(child);
		logger.fine(getToolName() + " has now executed");
	}

	public static void main(String[] args)
	{
		UMToolCommon.executeTool(new AddDataGroup(), args, false);
	}

	@Override
	public void initialise(Map<String, String> opt, Logger logger) throws Exception
	{
		this.logger = logger;
		// The argument map is captured as text before the removals below empty it, so the final
		// log line shows every argument as it was given.
		String init = opt.toString();
		session = UMToolCommon.createSession(opt.remove(RNAME));
		
		datagroupName = opt.remove(DATAGROUP_NAME);
		parentName = opt.remove(PARENT_NAME);

		// Each recognised keyword has already been removed, so anything left is unknown; every
		// leftover key is logged before exit is called with InvalidArgumentKeyword.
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
		return "AddDataGroup";
	}

	@Override
	public String getToolDescription()
	{
		return getToolName() + " adds a child data group to a parent data group. Both of these data groups must exist.";
	}

	@Override
	public String[] getToolExamples()
	{
		String[] result = {getToolName() + " -" + RNAME + "=" + "nsp://localhost:9000 -" + DATAGROUP_NAME + "=mydatagroup01 -" + PARENT_NAME + "=mydatagroup02"};
		return result;
	}
	
	@Override
	public String getToolCategory() {
		return "4. Data group tools";
	}
	
	@Override
	public String[] getToolArgumentsRequired()
	{
		String[] args = { RNAME, DATAGROUP_NAME, PARENT_NAME };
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
			return "Connection URL to the realm where the data groups exist";
		} else if (arg.equals(DATAGROUP_NAME)) {
			return "Name of the child data group";
		} else if (arg.equals(PARENT_NAME)) {
			return "Name of the parent data group";
		}
		return "Unknown Parameter";
	}

	@Override
	public String getNormalisedParameter(String arg)
	{
		// Matching ignores case and returns the canonical lower-case key, so "RName" becomes
		// "rname"; names not listed here come back unchanged.
		if (arg.equalsIgnoreCase(RNAME))
		{
			return RNAME;
		}
		if (arg.equalsIgnoreCase(DATAGROUP_NAME))
		{
			return DATAGROUP_NAME;
		}
		if (arg.equalsIgnoreCase(PARENT_NAME))
		{
			return PARENT_NAME;
		}
		return arg;
	}

	private nDataGroup getSingleDataGroup(String name) throws Exception
	{
		nDataGroup[] dgs = session.getDataGroups(name);
		// One match is taken if its name is identical; with several, an exact name match wins; with
		// none or no exact match, the tool exits with 31.
		if (dgs.length != 1)
		{
			if (dgs.length == 0)
				this.logger.fine("Data group with the name " + name + " does not exist on the server");
			else
			{
				// With several results, the first whose name is equal to the argument, compared
				// case-sensitively, is returned; if the server returns "dg1" and "dg10" for "dg1",
				// the loop returns "dg1".
				for (nDataGroup dg : dgs)
				{
					if (dg.getName().equals(name))
						return dg;
				}
				this.logger.fine("More than one data group beginning with " + name + " exists on the server");
			}

			UMToolCommon.exit(ErrorCodes.IllegalArgument);
		}
		// Reached when exactly one group came back, which is used only if its name is
		// identical to the one asked for.
		if (!dgs[0].getName().equals(name))
		{
			this.logger.fine("Data group with the name " + name + " does not exist on the server");
			UMToolCommon.exit(ErrorCodes.IllegalArgument);
		}
		return dgs[0];
	}
}
