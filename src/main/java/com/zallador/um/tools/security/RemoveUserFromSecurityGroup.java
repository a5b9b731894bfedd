/*
 * Command-line tool that removes one subject, written as user@host, from a named security group on
 * a realm. initialise takes every argument out of the map, opens the realm connection first and
 * rejects any key left over. execute looks up the group through the realm's security group manager
 * and removes the subject from it. close releases the realm node, so initialise must run before
 * execute and close.
 */
package com.zallador.um.tools.security;

import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSubject;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nSecurityGroup;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;

import java.util.Map;
import java.util.logging.Logger;

/**  A tool to allow the removal of an existing user on a security group of a specified realmnode */
public class RemoveUserFromSecurityGroup implements UMToolInterface
{
	/* Parameter for connecting to a realm node */
	public static final String RNAME = "rname";

	/* Parameter for connecting to a security group */
	public static final String GROUP_NAME = "groupname";

	/**
	 * Its value becomes the part of the subject before the '@'.
	 */
	public static final String USER = "user";

	/**
	 * Its value becomes the part of the subject after the '@'.
	 */
	public static final String HOST = "host";

	/**
	 * Opened in initialise, used by execute and closed in close.
	 */
	private nRealmNode realmNode;
	private Logger logger;
	private String groupName;
	private String user;
	private String host;
	
	@Override
	public void initialise(Map<String, String> argMap, Logger logger) throws Exception
	{
		this.logger = logger;
		
		// Taken before the removals below empty the map, so the closing fine-level log shows every
		// argument that was passed.
		String logLine = argMap.toString();

		// The realm connection is made here, before groupname, user and host are read or the
		// leftover keys are checked.
		realmNode = UMToolCommon.createRealmNode(new nSessionAttributes(argMap.remove(RNAME)));
		groupName = argMap.remove(GROUP_NAME);
		user = argMap.remove(USER);
		host = argMap.remove(HOST);
		
		// Each recognised key was removed above, so any key still present is unknown to this tool;
		// only the first such key is named in the log.
		if (!argMap.isEmpty()) 
		{
			// unrecognised argument
			int errCode = ErrorCodes.InvalidArgumentKeyword;
			logger.severe(ErrorCodes.getErrorContext(errCode, argMap.entrySet().iterator().next().getKey()));
			UMToolCommon.exit(errCode);
		}

		
		this.logger.fine("We have initialised "+this.getToolName()+" with: "+logLine);
	}

	@Override
	public void execute() throws Exception
	{
		nSecurityGroup group = realmNode.getSecurityGroupManager().getGroup(groupName);
		// A null group means no group with this name exists, reported as SecurityGroupNotFound.
		if (group == null)
		{
			// security group not defined
			final int errCode = ErrorCodes.SecurityGroupNotFound;
			logger.severe(ErrorCodes.getDescription(errCode));
			UMToolCommon.exit(errCode);
		}

		nSubject subject = new nSubject(user + "@" + host);
		realmNode.getSecurityGroupManager().removeSecurityGroupMember(group, subject);
		
		logger.fine(getToolName()+" has now executed");
	}

	/**
	 * Allows the invocation of this tool from the command line.
	 * 
	 * @param pArgs - the command line arguments
	 */
	public static void main(String[] pArgs)
	{
		UMToolCommon.executeTool(new RemoveUserFromSecurityGroup(), pArgs, false);
	}

	@Override
	public void close() throws Exception
	{
		realmNode.close();
	}
	
	@Override
	public String getToolName()
	{
		return "RemoveUserFromSecurityGroup";
	}

	@Override
	public String getToolDescription()
	{
		return getToolName() + " removes a specified user from a given security group on the specified realm";
	}
	
	@Override
	public String[] getToolExamples()
	{
		return new String[] {getToolName() + " -" + RNAME + "=nsp://localhost:9000 -" + GROUP_NAME + "=security_group0 -" + USER + "=username -" + HOST + "=127.0.0.1"};
	}

	@Override
	public String getToolCategory()
	{
		return "6. Security tools";
	}
	
	@Override
	public String[] getToolArgumentsRequired()
	{
		return new String[] {RNAME, GROUP_NAME, USER, HOST};
	}
	
	@Override
	public String[] getToolArgumentsOptional()
	{
		return new String[] {};
	}
	
	@Override
	public String getParameterDescription(String name) 
	{
		// Uses exact matching, so it expects a name already passed through getNormalisedParameter.
		if (name.equals(RNAME)) return "URL of the realm on which the security group resides";
		if (name.equals(GROUP_NAME)) return "Name of the security group user is being removed from";
		if (name.equals(USER)) return "User being removed from security group";
		if (name.equals(HOST)) return "Host of subject being removed from security group";
		return "Unknown Parameter";
	}

	@Override
	public String getNormalisedParameter(String name)
	{
		// Matching ignores case, e.g. "GroupName" returns "groupname"; unrecognised names come
		// back unchanged.
		if (name.equalsIgnoreCase(RNAME)) return RNAME;
		if (name.equalsIgnoreCase(GROUP_NAME)) return GROUP_NAME;
		if (name.equalsIgnoreCase(USER)) return USER;
		if (name.equalsIgnoreCase(HOST)) return HOST;
		return name;
	}

}
