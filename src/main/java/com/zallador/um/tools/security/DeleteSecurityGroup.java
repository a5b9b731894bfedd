/*
 * Command-line tool that removes a named security group from a realm. initialise opens a realm
 * node from rname, keeps the group name and flags any other keyword. execute then passes that name
 * to the realm's security group manager for deregistration, and close releases the realm node. The
 * remaining methods supply help text and keyword normalisation.
 */
package com.zallador.um.tools.security;

import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;

import java.util.Map;
import java.util.logging.Logger;

/**
 * DeleteSecurityGroup
 * <p>
 * 
 * Removes the named security group if it exists on realm specified
 * <p>
 *
 */
public class DeleteSecurityGroup implements UMToolInterface {
 
	/**
	 * The exact keys initialise removes from the argument map, and the spellings
	 * getNormalisedParameter returns.
	 */
	public static final String RNAME = "rname";
	public static final String GROUP_NAME = "groupname";
	
	/**
	 * Opened from rname in initialise. execute uses its security group manager and close shuts it.
	 */
	private nRealmNode realmNode;
	private Logger logger;
	private String groupName;

	@Override
	public void execute() throws Exception {
		// The name goes straight to deregisterSecurityGroup, with no existence check in this
		// class.
		realmNode.getSecurityGroupManager().deregisterSecurityGroup(groupName);
		logger.fine(getToolName() + " has now executed");
	}

	public static void main(String[] args){
		UMToolCommon.executeTool(new DeleteSecurityGroup(), args, false);
	}
	
	@Override
	public void initialise(Map<String, String> rawArguments, Logger logger)
			throws Exception {
		this.logger = logger;
		// Taken before the removes shrink the map, so the log line lists all supplied arguments.
		String parameterList = rawArguments.toString();
		
		// The realm node is created before unknown keywords are checked.
		this.realmNode = UMToolCommon.createRealmNode(new nSessionAttributes(rawArguments.remove(RNAME)));
		
		// A missing groupname keyword leaves this null. It is the only value execute needs besides
		// the realm.
		this.groupName = rawArguments.remove(GROUP_NAME);		
		
		// Make sure all the parameters are used
		if(!rawArguments.isEmpty()){
			int errorCode = ErrorCodes.InvalidArgumentKeyword;
			// Only the first remaining key in iteration order is reported, for example "group"
			// when that shorter spelling was used.
			logger.severe(ErrorCodes.getErrorContext(errorCode, rawArguments.entrySet().iterator().next().getKey()));
			UMToolCommon.exit(errorCode);
		}
		
		this.logger.fine("We have initialised " + getToolName() + " with: " + parameterList);		
	}

	@Override
	public void close() throws Exception {
		realmNode.close();
	}

	@Override
	public String getToolName() {
		return "DeleteSecurityGroup";
	}

	@Override
	public String getToolDescription() {
		return getToolName() + " removes a security group from the specified realm with the specified name";
	}

	@Override
	public String[] getToolExamples() {
		return new String[] {getToolName() + " -" + RNAME + "=nsp://localhost:9000 -" + GROUP_NAME + "=security_groupp"};
	}

	@Override
	public String getToolCategory() {		
		return "6. Security tools";
	}

	@Override
	public String[] getToolArgumentsRequired() {
		return new String[] {RNAME, GROUP_NAME};
	}

	@Override
	public String[] getToolArgumentsOptional() {
		// No optional keywords: any key other than rname or groupname is left in the map and
		// reported by initialise.
		return new String[0];
	}

	@Override
	public String getParameterDescription(String parameter) {
		// Case-sensitive equals, so only the constant spellings get a description.
		if (parameter.equals(RNAME))
			return "URL of the realm from which the security group is being removed";
		else if (parameter.equals(GROUP_NAME))
			return "Name of the security group to be removed";
		
		return "Unknown Parameter";
	}

	@Override
	public String getNormalisedParameter(String parameter) {
		// Maps any casing of the two keywords onto their constants. Other keywords are returned
		// unchanged.
		if (parameter.equalsIgnoreCase(RNAME))
			return RNAME;
		
		else if (parameter.equalsIgnoreCase(GROUP_NAME))
			return GROUP_NAME;
		
		return parameter;
	}

}
