package com.zallador.um.tools.security;

import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.nAdminAPI.nACLEntry;
import com.zalvavio.nirvana.nAdminAPI.nChannelACLEntry;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nSecurityGroup;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.utils.SecurityCommon;

import java.util.Map;
import java.util.logging.Logger;

public class ModifyChannelACLEntry implements UMToolInterface
{
	/** Name of the command line parameter for the realm URL */
	public static final String RNAME = "rname";
	
	/** Name of the command line parameter for the channel name */
	public static final String CHAN_NAME = "channelname";
	
	/** Name of the command line parameter for the type of ACL */
	public static final String TYPE = "type";
	
	/** Possible option for the ACL type: Group */
	public static final String TYPE_GROUP = "group";
	
	/** Possible option for the ACL type: User/Host pair */
	public static final String TYPE_SUBJECT = "subject";
	
	/** Name of the command line parameter for the group name */
	public static final String GROUP_NAME = "groupname";
	
	/** Name of the command line parameter for the username */
	public static final String USER = "user";
	
	/** Name of the command line parameter for the host */
	public static final String HOST = "host";
	
	/** Name of the command line parameter for the List ACL permission */
	public static final String LIST_ACL = "canlistacl";
	
	/** Name of the command line parameter for the Modify ACL permission */
	public static final String MODIFY_ACL = "canmodifyacl";
	
	/** Name of the command line parameter for the Full permissions ACL permission */
	public static final String FULL_PRIVS = "fullprivileges";
	
	/** Name of the command line parameter for the Get last EID ACL permission */
	public static final String GET_LAST_EID = "cangetlasteid";
	
	/** Name of the command line parameter for the Read ACL permission */
	public static final String CAN_READ = "canread";
	
	/** Name of the command line parameter for the Write ACL permission */
	public static final String CAN_WRITE = "canwrite";
	
	/** Name of the command line parameter for the Purge ACL permission */
	public static final String CAN_PURGE = "canpurge";
	
	/** Name of the command line parameter for the Named subscription ACL permission */
	public static final String CAN_NAMED = "cannamed";
	
	/** Reference to the nRealmNode of the server specified in the URL */
	private nRealmNode realmNode;
	
	/** Reference to the logging mechanism, as provided by UMToolCommon. */
	private Logger logger;
	
	/** Name of the channel for which the ACL entry is being modified */
	private String channelName;
	
	/** Type of ACL entry: either Group or Subject */
	private String type;
	
	/** Name of the group for which the ACL entry is being modified. Set only when type = group. */
	private String groupName;
	
	/** User for which the ACL entry is being modified. Set only when type = subject. */
	private String user;
	
	/** Host for which the ACL entry is being modified. Set only when type = subject. */
	private String host;
	
	/** Map of optional arguments, which are the permissions to add in this case */
	private Map<String, String> optArgs;
	
	public void execute() throws Exception
	{
		nLeafNode channel = SecurityCommon.getNode(this.channelName, this.realmNode, this.logger);
		nACLEntry aclsearch = null;
		if(this.type.equalsIgnoreCase(ModifyChannelACLEntry.TYPE_GROUP))
		{
			//try to find an entry for the group specified
			nSecurityGroup grp = this.realmNode.getSecurityGroupManager().getGroup(this.groupName);
			if(grp == null)
			{
				int errCode = ErrorCodes.SecurityGroupNotFound;
				this.logger.severe(ErrorCodes.getDescription(errCode));
				UMToolCommon.exit(errCode);
			}
			aclsearch = new nACLEntry(grp);
		}
		else if(this.type.equalsIgnoreCase(ModifyChannelACLEntry.TYPE_SUBJECT))
		{
			//try to find an entry for the subject specified
			aclsearch = new nACLEntry(this.user, this.host);
		}
		else
		{
			//oops, type isn't allowed
			int errCode = ErrorCodes.IllegalArgument;
			this.logger.severe(ErrorCodes.getErrorContext(errCode, ModifyChannelACLEntry.TYPE));
			UMToolCommon.exit(errCode);
		}
		
		//get the existing entry, and then modify it
		nChannelACLEntry currentEntry = (nChannelACLEntry) channel.getACLs().find(aclsearch);
		if(currentEntry == null)
		{
			throw new Exception("No ACL entry exists on channel " + this.channelName + " for the specified " + this.type);
		}
		SecurityCommon.setOptionalPermissionsChannel(currentEntry, this.optArgs);
		//replace the entry
		channel.modACLEntry(currentEntry);
		this.logger.fine(this.getToolName()+" has now executed");
	}

	public static void main(String[] args)
	{
		ModifyChannelACLEntry tool = new ModifyChannelACLEntry();
		UMToolCommon.executeTool(tool, args, false);
	}

	public void initialise(Map<String, String> arguments, Logger logger)
			throws Exception
	{
		this.logger = logger;
		String args = arguments.toString();//keep for logging after removal
		this.channelName = arguments.remove(ModifyChannelACLEntry.CHAN_NAME);
		this.realmNode = UMToolCommon.createRealmNode(new nSessionAttributes(arguments.remove(ModifyChannelACLEntry.RNAME)));
		this.type = arguments.remove(ModifyChannelACLEntry.TYPE);
		this.groupName = arguments.remove(ModifyChannelACLEntry.GROUP_NAME);
		this.user= arguments.remove(ModifyChannelACLEntry.USER);
		this.host = arguments.remove(ModifyChannelACLEntry.HOST);
		
		this.optArgs = arguments;
		this.logger.fine("We have initialised " + getToolName() + " with: " + args);
	}

	public void close() throws Exception
	{
		this.realmNode.close();
	}

	public String getToolName()
	{
		return "ModifyChannelACLEntry";
	}

	public String getToolDescription()
	{
		return this.getToolName() + " updates an ACL entry on the specified channel for the specified user and host, on the specified session";
	}

	public String[] getToolExamples()
	{
		return new String[] {getToolName() + " -" + RNAME + "=nsp://localhost:9000 -" + CHAN_NAME + "=channel0 -" + TYPE + "=" + TYPE_GROUP+ " -" + GROUP_NAME+ "=security_group0 -" + FULL_PRIVS + "=true", 
				getToolName()+ " -" + RNAME + "=nsp://localhost:9000 -" + CHAN_NAME + "=channel0 -" + TYPE + "=" + TYPE_SUBJECT + " -" + USER + "=username -" + HOST + "=127.0.0.1 -" + FULL_PRIVS + "=true"};
	}

	public String getToolCategory()
	{
		return "6. Security tools";
	}

	public String[] getToolArgumentsRequired()
	{
		return new String[]{ModifyChannelACLEntry.CHAN_NAME, ModifyChannelACLEntry.RNAME, ModifyChannelACLEntry.TYPE};
	}

	public String[] getToolArgumentsOptional()
	{
		return new String[]{ModifyChannelACLEntry.GROUP_NAME, ModifyChannelACLEntry.USER, ModifyChannelACLEntry.HOST, ModifyChannelACLEntry.LIST_ACL, ModifyChannelACLEntry.MODIFY_ACL, ModifyChannelACLEntry.FULL_PRIVS, ModifyChannelACLEntry.GET_LAST_EID, ModifyChannelACLEntry.CAN_READ, ModifyChannelACLEntry.CAN_WRITE, ModifyChannelACLEntry.CAN_PURGE, ModifyChannelACLEntry.CAN_NAMED};
	}

	public String getParameterDescription(String arg)
	{
		if(arg.equals(CHAN_NAME))
			return "Name of the channel on which the ACL entry is being updated";
		if(arg.equals(RNAME))
			return "URL of the server on which the channel exists";
		if(arg.equals(TYPE))
			return "Type of ACL entry, either 'group' or 'subject'. If group is chosen, 'groupname' must be set. Otherwise 'user' and 'host' must be set";
		if(arg.equals(GROUP_NAME))
			return "Name of the group for which ACL is being updated";
		if(arg.equals(USER))
			return "User for which ACL is being updated";
		if(arg.equals(HOST))
			return "Host for which ACL is being updated";
		if(arg.equals(LIST_ACL))
			return "Specify that the 'list' ACL permission should be added";
		if(arg.equals(MODIFY_ACL))
			return "Specify that the 'modify' ACL permission should be added";
		if(arg.equals(FULL_PRIVS))
			return "Specify that the 'full permissions' ACL permission should be added";
		if(arg.equals(GET_LAST_EID))
			return "Specify that the 'get last EID' ACL permission should be added";
		if(arg.equals(CAN_READ))
			return "Specify that the 'read' ACL permission should be added";
		if(arg.equals(CAN_WRITE))
			return "Specify that the 'write' ACL permission should be added";
		if(arg.equals(CAN_PURGE))
			return "Specify that the 'purge' ACL permission should be added";
		if(arg.equals(CAN_NAMED))
			return "Specify that the 'named' ACL permission should be added";
		return "Unknown Parameter";
	}

	public String getNormalisedParameter(String arg)
	{
		if(arg.equalsIgnoreCase(CHAN_NAME))
			return CHAN_NAME;
		if(arg.equalsIgnoreCase(RNAME))
			return RNAME;
		if(arg.equalsIgnoreCase(TYPE))
			return TYPE;
		if(arg.equalsIgnoreCase(GROUP_NAME))
			return GROUP_NAME;
		if(arg.equalsIgnoreCase(USER))
			return USER;
		if(arg.equalsIgnoreCase(HOST))
			return HOST;
		if(arg.equalsIgnoreCase(LIST_ACL))
			return LIST_ACL;
		if(arg.equalsIgnoreCase(MODIFY_ACL))
			return MODIFY_ACL;
		if(arg.equalsIgnoreCase(FULL_PRIVS))
			return FULL_PRIVS;
		if(arg.equalsIgnoreCase(GET_LAST_EID))
			return GET_LAST_EID;
		if(arg.equalsIgnoreCase(CAN_READ))
			return CAN_READ;
		if(arg.equalsIgnoreCase(CAN_WRITE))
			return CAN_WRITE;
		if(arg.equalsIgnoreCase(CAN_PURGE))
			return CAN_PURGE;
		if(arg.equalsIgnoreCase(CAN_NAMED))
			return CAN_NAMED;
		return arg;
	}
}
