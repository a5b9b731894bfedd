package com.zallador.um.tools.security;

import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.nAdminAPI.nACLEntry;
import com.zalvavio.nirvana.nAdminAPI.nChannelACLEntry;
import com.zalvavio.nirvana.nAdminAPI.nContainer;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nSecurityGroup;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.utils.SecurityCommon;

import java.util.Enumeration;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Modifies the permissions for a particular ACL entry on the given container including any leaf nodes and realms of the container and
 * their sub-containers
 */
public class ModifyContainerACLEntry implements UMToolInterface
{
	/**
	 * The RNAME parameter representing the URL of the nserver of whose realm is being searched for the container
	 */
	public static final String RNAME = "rname";
	/**
	 * The CONTAINER_NAME parameter representing the full path to the container which is having its ACL updated.
	 */
	public static final String CONTAINER_NAME = "containername";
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
	 * The GET_LAST_EID parameter representing the get last EID ACL privilege that is being set on this ACL entry
	 */
	public static final String GET_LAST_EID = "cangetlasteid";
	/**
	 * The CAN_READ parameter representing the read ACL privilege that is being set on this ACL entry
	 */
	public static final String CAN_READ = "canread";
	/**
	 * The CAN_WRITE parameter representing the write ACL privilege that is being set on this ACL entry
	 */
	public static final String CAN_WRITE = "canwrite";
	/**
	 * The CAN_PURGE parameter representing the purge ACL privilege that is being set on this ACL entry
	 */
	public static final String CAN_PURGE = "canpurge";
	/**
	 * The CAN_NAMED parameter representing the named ACL privilege that is being set on this ACL entry
	 */
	public static final String CAN_NAMED = "cannamed";
	/**
	 * The CAN_POP parameter representing the pop ACL privilege that is being set on this ACL entry
	 */
	public static final String CAN_POP = "canpop";

	private nRealmNode realmNode;
	private Logger logger;
	private String containerName;
	private String type;
	private String groupName;
	private String user;
	private String host;
	private Map<String, String> optArgs;

	/**
	 * Executes the modification of ACL privileges on an existing ACL entry for the given user, host or security group for the specified
	 * container and its children including realms and their leaf nodes
	 */
	@Override
	public void execute() throws Exception
	{
		nContainer container = AddContainerACLEntry.findContainer(containerName, realmNode);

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
		modifyContainerACLEntries(container, aclEntry, optArgs);
		logger.fine(this.getToolName() + " has now executed");
	}

	public static void main(String[] args)
	{
		UMToolCommon.executeTool(new ModifyContainerACLEntry(), args, false);
	}

	@Override
	public void initialise(Map<String, String> args, Logger log) throws Exception
	{
		this.logger = log;
		String originalArgs = args.toString();
		containerName = args.remove(CONTAINER_NAME);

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
		return "ModifyContainerACLEntry";
	}

	@Override
	public String getToolDescription()
	{
		return "AddContainerACLEntry adds an ACL entry on the specified container for the specified user and host";
	}

	@Override
	public String[] getToolExamples()
	{
		return new String[] { getToolName() + " -" + RNAME + "=nsp://localhost:9000 -" + CONTAINER_NAME + "=container0 -" + TYPE
				+ "=" + TYPE_GROUP + " -" + GROUP_NAME + "=security_group0 -" + FULL_PRIVS + "=true",
				getToolName() + " -" + RNAME + "=nsp://localhost:9000 -" + CONTAINER_NAME + "=container0 -" + TYPE + "=" + TYPE_SUBJECT
						+ " -" + USER + "=username -" + HOST + "=127.0.0.1 -" + FULL_PRIVS + "=true" };
	}

	@Override
	public String getToolCategory()
	{
		return "6. Security tools";
	}

	@Override
	public String[] getToolArgumentsRequired()
	{
		return new String[] { CONTAINER_NAME, RNAME, TYPE };
	}

	@Override
	public String[] getToolArgumentsOptional()
	{
		return new String[] { GROUP_NAME, USER, HOST, LIST_ACL, MODIFY_ACL, FULL_PRIVS, GET_LAST_EID, CAN_READ, CAN_WRITE, CAN_PURGE,
				CAN_NAMED, CAN_POP };
	}

	@Override
	public String getParameterDescription(String param)
	{
		if (param.equals(CONTAINER_NAME))
		{
			return "Name of the container to which the ACL entry is being applied";
		}
		if (param.equals(RNAME))
		{
			return "URL of the server from which to start searching for the container";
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
		if (param.equals(GET_LAST_EID))
		{
			return "Specify that the 'get last EID' ACL permission should be added";
		}
		if (param.equals(CAN_READ))
		{
			return "Specify that the 'read' ACL permission should be added";
		}
		if (param.equals(CAN_WRITE))
		{
			return "Specify that the 'write' ACL permission should be added";
		}
		if (param.equals(CAN_PURGE))
		{
			return "Specify that the 'purge' ACL permission should be added";
		}
		if (param.equals(CAN_NAMED))
		{
			return "Specify that the 'named' ACL permission should be added";
		}
		if (param.equals(CAN_POP))
		{
			return "Specify that the 'pop' ACL permission should be added";
		}
		return "Unknown Parameter";
	}

	/*
	 * Matches the given argument case-insensitively and returns its normalised name.
	 */
	@Override
	public String getNormalisedParameter(String param)
	{
		if (param.equalsIgnoreCase(CONTAINER_NAME))
		{
			return CONTAINER_NAME;
		}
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
		if (param.equalsIgnoreCase(GET_LAST_EID))
		{
			return GET_LAST_EID;
		}
		if (param.equalsIgnoreCase(CAN_READ))
		{
			return CAN_READ;
		}
		if (param.equalsIgnoreCase(CAN_WRITE))
		{
			return CAN_WRITE;
		}
		if (param.equalsIgnoreCase(CAN_PURGE))
		{
			return CAN_PURGE;
		}
		if (param.equalsIgnoreCase(CAN_NAMED))
		{
			return CAN_NAMED;
		}
		if (param.equalsIgnoreCase(CAN_POP))
		{
			return CAN_POP;
		}
		return param;
	}

	private void modifyContainerACLEntries(nContainer container, nACLEntry aclEntry, Map<String, String> optArgs) throws Exception
	{
		Enumeration<?> values = container.getNodes();
		while (values.hasMoreElements())
		{
			Object next = values.nextElement();
			if (next instanceof nLeafNode)
			{
				nLeafNode node = (nLeafNode) next;
				nChannelACLEntry aclEntryNode = (nChannelACLEntry) node.getACLs().find(aclEntry);
				if (aclEntryNode == null)
				{
					continue;
				}

				SecurityCommon.setOptionalPermissionsContainer(aclEntryNode, optArgs);
				node.modACLEntry(aclEntryNode);
			}
			else if (next instanceof nRealmNode)
			{
				modifyContainerACLEntries((nRealmNode) next, aclEntry, optArgs);
			}
			else if (next instanceof nContainer)
			{
				modifyContainerACLEntries((nContainer) next, aclEntry, optArgs);
			}

		}
	}
}
