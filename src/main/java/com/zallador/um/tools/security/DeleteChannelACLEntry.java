/*
 * Command-line tool that removes one ACL entry from a channel on a realm. main passes a new
 * instance and the argument strings to UMToolCommon.executeTool. initialise consumes the keyword
 * map: it opens a realm node from rname, stores the channel name, entry type, group name, user and
 * host, and rejects any leftover keyword. execute finds the channel through
 * SecurityCommon.getNode, builds an nACLEntry from either a security group on the realm or a user
 * and host pair, and removes that entry from the channel. close releases the realm node, and the
 * other methods supply help text, examples and keyword normalisation.
 */
package com.zallador.um.tools.security;

import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.nAdminAPI.nACLEntry;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nSecurityGroup;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.utils.SecurityCommon;

import java.util.Map;
import java.util.logging.Logger;

/**
 * DeleteChannelACLEntry
 * <p>
 * 
 * Deletes the ACL entry from the specified channel with the specified user and
 * host
 * <p>
 *
 */
public class DeleteChannelACLEntry implements UMToolInterface {
 
	/**
	 * These constants are the exact map keys that initialise removes and the spellings that
	 * getNormalisedParameter returns, so renaming one changes the keyword the tool accepts.
	 */
	public static final String RNAME = "rname";
	public static final String CHAN_NAME = "channelname";
	public static final String TYPE = "type";
	/**
	 * Accepted values of the type keyword. execute compares them ignoring case, so "Group" or
	 * "SUBJECT" also match.
	 */
	public static final String TYPE_GROUP = "group";
	public static final String TYPE_SUBJECT = "subject";
	public static final String GROUP_NAME = "groupname";
	public static final String USER = "user";
	public static final String HOST = "host";
	
	/**
	 * Opened in initialise from the rname value. It is used both to find the channel and to look
	 * up security groups, and close calls close on it.
	 */
	private nRealmNode realmNode;
	private Logger logger;
	private String channelName;
	/**
	 * Required keyword. execute calls equalsIgnoreCase on it, so it must be non-null by the time
	 * execute runs.
	 */
	private String type;
	/**
	 * groupName is read only when type is group, and user and host only when type is subject, so
	 * the unused values may stay null.
	 */
	private String groupName;
	private String user;
	private String host;

	@Override
	public void execute() throws Exception {
		// The channel is resolved before the type is examined, so an unknown channel name reaches
		// SecurityCommon.getNode before any group lookup happens.
		nLeafNode node = SecurityCommon.getNode(this.channelName, realmNode, logger);
		
		nACLEntry entry = null;
		// For example, type=group with groupname=security_group0 looks that group up on the realm
		// and wraps it, while type=subject pairs the user and host strings.
		if (this.type.equalsIgnoreCase(TYPE_GROUP)) {
			nSecurityGroup group = realmNode.getSecurityGroupManager().getGroup(groupName);
			// A group name unknown to the realm's group manager gives null here. The
			// SecurityGroupNotFound description is logged and that code is passed to
			// UMToolCommon.exit.
			if (group == null) {
				int errorCode = ErrorCodes.SecurityGroupNotFound;
				logger.severe(ErrorCodes.getDescription(errorCode));
				UMToolCommon.exit(errorCode);
			}
			entry = new nACLEntry(group);
		}
		else if (this.type.equalsIgnoreCase(TYPE_SUBJECT)) {
			entry = new nACLEntry(user, host);
		}
		else {
			// Any other type value, such as "user", is logged as IllegalArgument with the type
			// keyword as context.
			int errorCode = ErrorCodes.IllegalArgument;
			logger.severe(ErrorCodes.getErrorContext(errorCode, TYPE));
			UMToolCommon.exit(errorCode);
		}
		
		// In the group case the entry passed for removal wraps the group object itself, not its
		// name.
		node.removeACLEntry(entry);
		logger.fine(getToolName() + " has now executed");
	}

	/**
	 * Entry point: hands a new instance, the raw arguments and a false flag to
	 * UMToolCommon.executeTool.
	 */
	public static void main(String[] args){
		UMToolCommon.executeTool(new DeleteChannelACLEntry(), args, false);
	}
	
	@Override
	public void initialise(Map<String, String> rawArguments, Logger logger)
			throws Exception {
		this.logger = logger;
		// Taken as text before the remove calls below empty the map, so the final log line still
		// lists every supplied argument.
		String parameterList = rawArguments.toString();
		// Each remove both reads a value and consumes its key. It matches only the exact constant
		// spelling, and an absent keyword yields null.
		this.channelName = rawArguments.remove(CHAN_NAME);
		
		// The realm session is built from rname before unused keywords are checked, so the realm
		// node already exists when a bad keyword is reported.
		this.realmNode = UMToolCommon.createRealmNode(new nSessionAttributes(rawArguments.remove(RNAME)));
		
		this.type = rawArguments.remove(TYPE);
		this.groupName = rawArguments.remove(GROUP_NAME);
		this.user = rawArguments.remove(USER);
		this.host = rawArguments.remove(HOST);
		
		// Make sure all the parameters are used
		if(!rawArguments.isEmpty()){
			int errorCode = ErrorCodes.InvalidArgumentKeyword;
			// Only the first leftover key in the map's iteration order is named. With {extra=1,
			// other=2} left over, just one of the two appears in the message.
			logger.severe(ErrorCodes.getErrorContext(errorCode, rawArguments.entrySet().iterator().next().getKey()));
			UMToolCommon.exit(errorCode);
		}
		
		this.logger.fine("We have initialised " + getToolName() + " with: " + parameterList);		
	}

	@Override
	public void close() throws Exception {
		// Releases the realm node that initialise opened.
		realmNode.close();
	}

	@Override
	public String getToolName() {
		return "DeleteChannelACLEntry";
	}

	@Override
	public String getToolDescription() {
		return getToolName() + " deletes the ACL entry from the specified channel with the specified user and host";
	}

	@Override
	public String[] getToolExamples() {
		// One example for each entry type, showing which optional keywords that type uses.
		return new String[] {getToolName() + " -" + RNAME + "=nsp://localhost:9000 -" + CHAN_NAME + "=channel0 -" + TYPE + "=" + TYPE_GROUP + " -" + GROUP_NAME + "=security_group0",
							 getToolName() + " -" + RNAME + "=nsp://localhost:9000 -" + CHAN_NAME + "=channel0 -" + TYPE + "=" + TYPE_SUBJECT + " -" + USER + "=username -" + HOST + "=127.0.0.1"};
	}

	@Override
	public String getToolCategory() {		
		return "6. Security tools";
	}

	@Override
	public String[] getToolArgumentsRequired() {
		// Only channel, realm and type are required as keywords. Which optional keywords a run
		// actually needs depends on type.
		return new String[] {CHAN_NAME, RNAME, TYPE};
	}

	@Override
	public String[] getToolArgumentsOptional() {
		return new String[] {GROUP_NAME, USER, HOST};
	}

	@Override
	public String getParameterDescription(String parameter) {
		// Matches case-sensitively with equals, unlike getNormalisedParameter, so "ChannelName"
		// falls through to "Unknown Parameter".
		if (parameter.equals(CHAN_NAME))
			return "Name of the channel from which the ACL entry is being removed";
		else if (parameter.equals(RNAME))
			return "URL of the server on which the channel exists";
		else if (parameter.equals(TYPE))
			return "Type of ACL entry, either '" + TYPE_GROUP + "' or '" + TYPE_SUBJECT + "'. If group is chosen, '" + GROUP_NAME + "' must be set. Otherwise '" + USER + "' and '" + HOST +"' must be set";
		else if (parameter.equals(GROUP_NAME))
			return "Name of the group for which the ACL entry is being removed";
		else if (parameter.equals(USER))
			return "User for which the ACL entry is being removed";
		else if (parameter.equals(HOST))
			return "Host for which the ACL entry is being removed";
		
		return "Unknown Parameter";
	}

	@Override
	public String getNormalisedParameter(String parameter) {
		// Maps any casing of a known keyword to its constant, so "RName" becomes "rname". Unknown
		// keywords are returned unchanged.
		if (parameter.equalsIgnoreCase(CHAN_NAME))
			return CHAN_NAME;
		
		else if (parameter.equalsIgnoreCase(RNAME))
			return RNAME;
		
		else if (parameter.equalsIgnoreCase(TYPE))
			return TYPE;
		
		else if (parameter.equalsIgnoreCase(GROUP_NAME))
			return GROUP_NAME;
		
		else if (parameter.equalsIgnoreCase(USER))
			return USER;
		
		else if (parameter.equalsIgnoreCase(HOST))
			return HOST;

		return parameter;
	}

}
