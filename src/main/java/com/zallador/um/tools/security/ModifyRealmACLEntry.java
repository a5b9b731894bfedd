package com.zallador.um.tools.security;

import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.nAdminAPI.nACLEntry;
import com.zalvavio.nirvana.nAdminAPI.nRealmACLEntry;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nSecurityGroup;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.utils.SecurityCommon;

import java.util.Map;
import java.util.logging.Logger;

/**
 * Modifies a current ACL entry on the specified realm for the specified user, host or group
 */
public class ModifyRealmACLEntry implements UMToolInterface
{
	/**
	 * The RNAME parameter representing the URL of the realm on which the ACL is being updated
	 */
	public static final String RNAME = "rname";
	/**
	 * The TYPE parameter representing the type of the ACL entry. This can be either TYPE_GROUP or TYPE_SUBJECT
	 */
	public static final String TYPE = "type";
	/**
	 * The TYPE_GROUP parameter value type representing a group ACL
	 */
	public static final String TYPE_GROUP = "group";
	/**
	 * The TYPE_SUBJECT parameter value type representing an ACL based on user and host
	 */
	public static final String TYPE_SUBJECT = "subject";
	/**
	 * The GROUP_NAME parameter representing the group name of this ACL
	 */
	public static final String GROUP_NAME = "groupname";
	/**
	 * The USER parameter representing the user name used in this ACL
	 */
	public static final String USER = "user";
	/**
	 * The HOST parameter representing the host name used in this ACL
	 */
	public static final String HOST = "host";
	/**
	 * The LIST_ACL parameter representing the list ACL privilege that is being set on this ACL entry
	 */
	public static final String LIST_ACL = "canlistacl";
	/**
	 * The MODIFY_ACL parameter representing the modify ACL privilege that is being set on this ACL entry
	 */
	public static final String MODIFY_ACL = "canmodifyacl";
	/**
	 * The FULL_PRIVS parameter representing the full privileges ACL privilege that is being set on this ACL entry
	 */
	public static final String FULL_PRIVS = "fullprivileges";
	/**
	 * The CAN_USE_ADMIN_API parameter representing the use admin api ACL privilege that is being set on this ACL entry
	 */
	public static final String CAN_USE_ADMIN_API = "canuseadminapi";
	/**
	 * The CAN_MANAGE_REALMS parameter representing the manage realms ACL privilege that is being set on this ACL entry
	 */
	public static final String CAN_MANAGE_REALMS = "canmanagerealms";
	/**
	 * The CAN_MANAGE_JOINS parameter representing the manage joins ACL privilege that is being set on this ACL entry
	 */
	public static final String CAN_MANAGE_JOINS = "canmanagejoins";
	/**
	 * The CAN_MANAGE_CHANNELS parameter representing the manage channels ACL privilege that is being set on this ACL entry
	 */
	public static final String CAN_MANAGE_CHANNELS = "canmanagechannels";
	/**
	 * The CAN_ACCESS parameter representing the access ACL privilege that is being set on this ACL entry
	 */
	public static final String CAN_ACCESS = "canaccess";
	/**
	 * The CAN_OVERRIDE_CONNECTION_COUNT parameter representing the override connection count ACL privilege that is being set on this ACL
	 * entry
	 */
	public static final String CAN_OVERRIDE_CONNECTION_COUNT = "canoverrideconnectioncount";
	/**
	 * The CAN_CONFIGURE parameter representing the configuration ACL privilege that is being set on this ACL entry
	 */
	public static final String CAN_CONFIGURE = "canconfigure";

	private nRealmNode realmNode;
	private Logger logger;
	private String type;
	private String groupName;
	private String user;
	private String host;
	private Map<String, String> optArgs;

	@Override
	public void execute() throws Exception
	{
		nACLEntry aclEntry = null;
		if (type.equalsIgnoreCase(TYPE_GROUP))
		{
			nSecurityGroup group = realmNode.getSecurityGroupManager().getGroup(groupName);
			if (group == null)
			{
				logger.severe(ErrorCodes.getDescription(ErrorCodes.SecurityGroupNotFound));
				UMToolCommon.exit(ErrorCodes.SecurityGroupNotFound);
			}
			aclEntry = new nACLEntry(group);
		}
		else if (type.equalsIgnoreCase(TYPE_SUBJECT))
		{
			aclEntry = new nACLEntry(user, host);
		}
		else
		{
			logger.severe(ErrorCodes.getErrorContext(ErrorCodes.IllegalArgument, TYPE));
			UMToolCommon.exit(ErrorCodes.IllegalArgument);
		}

		nRealmACLEntry aclEntryNode = (nRealmACLEntry) realmNode.getACLs().find(aclEntry);
		if (aclEntryNode == null)
		{
			throw new Exception("No existing ACL entry found on the realm for the specified " + type);
		}
		SecurityCommon.setOptionalPermissions(aclEntryNode, optArgs);

		realmNode.modACLEntry(aclEntryNode);

		logger.fine(this.getToolName() + " has now executed");

	}

	public static void main(String[] args)
	{
		UMToolCommon.executeTool(new ModifyRealmACLEntry(), args, false);
	}

	@Override
	public void initialise(Map<String, String> args, Logger log) throws Exception
	{
		this.logger = log;
		String originalArgs = args.toString();

		realmNode = UMToolCommon.createRealmNode(new nSessionAttributes(args.remove(RNAME)));

		type = args.remove(TYPE);
		groupName = args.remove(GROUP_NAME);
		user = args.remove(USER);
		host = args.remove(HOST);

		optArgs = args;

		logger.fine("We have initialised " + this.getToolName() + " with: " + originalArgs);
	}

	@Override
	public void close() throws Exception
	{
		realmNode.close();
	}

	@Override
	public String getToolName()
	{
		return "ModifyRealmACLEntry";
	}

	@Override
	public String getToolDescription()
	{
		return getToolName() + " modifies an ACL entry on the specified realm for the specified user and host";
	}

	@Override
	public String[] getToolExamples()
	{
		return new String[] { getToolName() + " -" + RNAME + "=nsp://localhost:9000 -" + TYPE + "=" + TYPE_GROUP + " -" + GROUP_NAME
				+ "=security_group0 -" + FULL_PRIVS + "=true",
				getToolName() + " -" + RNAME + "=nsp://localhost:9000 -" + TYPE + "=" + TYPE_SUBJECT + " -" + USER + "=username -" + HOST
						+ "=127.0.0.1 -" + FULL_PRIVS + "=true" };
	}

	@Override
	public String getToolCategory()
	{
		return "6. Security tools";
	}

	@Override
	public String[] getToolArgumentsRequired()
	{
		return new String[] { RNAME, TYPE };
	}

	@Override
	public String[] getToolArgumentsOptional()
	{
		return new String[] { GROUP_NAME, USER, HOST, LIST_ACL, MODIFY_ACL, FULL_PRIVS, CAN_USE_ADMIN_API, CAN_MANAGE_REALMS,
				CAN_MANAGE_JOINS, CAN_MANAGE_CHANNELS, CAN_ACCESS, CAN_OVERRIDE_CONNECTION_COUNT, CAN_CONFIGURE };
	}

	@Override
	public String getParameterDescription(String param)
	{
		if (param.equals(RNAME))
		{
			return "URL of the realm on which ACL is being updated";
		}
		if (param.equals(TYPE))
		{
			return "Type of ACL entry, either 'group' or 'subject'. If group is chosen, 'groupname' must be set. Otherwise 'user' and 'host' must be set";
		}
		if (param.equals(GROUP_NAME))
		{
			return "Name of the group for which ACL is being updated";
		}
		if (param.equals(USER))
		{
			return "User for which ACL is being updated";
		}
		if (param.equals(HOST))
		{
			return "Host for which ACL is being updated";
		}
		if (param.equals(LIST_ACL))
		{
			return "Specify that the 'list' ACL permission should be added";
		}
		if (param.equals(MODIFY_ACL))
		{
			return "Specify that the 'modify' ACL permission should be added";
		}
		if (param.equals(FULL_PRIVS))
		{
			return "Specify that the 'full permissions' ACL permission should be added";
		}
		if (param.equals(CAN_USE_ADMIN_API))
		{
			return "Specify that the 'use admin api' ACL permission should be added";
		}
		if (param.equals(CAN_MANAGE_REALMS))
		{
			return "Specify that the 'manage realms' ACL permission should be added";
		}
		if (param.equals(CAN_MANAGE_JOINS))
		{
			return "Specify that the 'manage joins' ACL permission should be added";
		}
		if (param.equals(CAN_MANAGE_CHANNELS))
		{
			return "Specify that the 'manage channels' ACL permission should be added";
		}
		if (param.equals(CAN_ACCESS))
		{
			return "Specify that the 'access' ACL permission should be added";
		}
		if (param.equals(CAN_OVERRIDE_CONNECTION_COUNT))
		{
			return "Specify that the 'override connection count' ACL permission should be added";
		}
		if (param.equals(CAN_CONFIGURE))
		{
			return "Specify that the 'configuration' ACL permission should be added";
		}
		return "Unknown Parameter";
	}

	/*
	 * Matches the given argument case-insensitively and returns its normalised name.
	 */
	@Override
	public String getNormalisedParameter(String param)
	{
		if (param.equalsIgnoreCase(RNAME))
		{
			return RNAME;
		}
		if (param.equalsIgnoreCase(TYPE))
		{
			return TYPE;
		}
		if (param.equalsIgnoreCase(GROUP_NAME))
		{
			return GROUP_NAME;
		}
		if (param.equalsIgnoreCase(USER))
		{
			return USER;
		}
		if (param.equalsIgnoreCase(HOST))
		{
			return HOST;
		}
		if (param.equalsIgnoreCase(LIST_ACL))
		{
			return LIST_ACL;
		}
		if (param.equalsIgnoreCase(MODIFY_ACL))
		{
			return MODIFY_ACL;
		}
		if (param.equalsIgnoreCase(FULL_PRIVS))
		{
			return FULL_PRIVS;
		}
		if (param.equalsIgnoreCase(CAN_USE_ADMIN_API))
		{
			return CAN_USE_ADMIN_API;
		}
		if (param.equalsIgnoreCase(CAN_MANAGE_REALMS))
		{
			return CAN_MANAGE_REALMS;
		}
		if (param.equalsIgnoreCase(CAN_MANAGE_JOINS))
		{
			return CAN_MANAGE_JOINS;
		}
		if (param.equalsIgnoreCase(CAN_MANAGE_CHANNELS))
		{
			return CAN_MANAGE_CHANNELS;
		}
		if (param.equalsIgnoreCase(CAN_ACCESS))
		{
			return CAN_ACCESS;
		}
		if (param.equalsIgnoreCase(CAN_OVERRIDE_CONNECTION_COUNT))
		{
			return CAN_OVERRIDE_CONNECTION_COUNT;
		}
		if (param.equalsIgnoreCase(CAN_CONFIGURE))
		{
			return CAN_CONFIGURE;
		}
		return param;
	}
}
