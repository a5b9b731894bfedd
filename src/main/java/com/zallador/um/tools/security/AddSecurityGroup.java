/*
 * Registers a named security group on a realm, driven by command-line style arguments. initialise
 * takes the realm URL and group name out of the argument map, opens the realm node and rejects any
 * leftover keyword. execute registers the group through the node's security group manager, and
 * close releases the node. initialise must run before execute and close, because both use the
 * realmNode it creates. The remaining methods supply only the name, category, examples and
 * parameter help.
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
 * A tool to create a security group within a given realm
 * 
 */
public class AddSecurityGroup implements UMToolInterface {

    /**
     * Normalised key of the realm URL argument; its value builds the session attributes for the
     * realm node.
     */
    public static final String RNAME = "rname";

    public static final String GROUP_NAME = "groupname";

    /**
     * Connection to the realm; it is created in initialise and closed in close.
     */
    private nRealmNode realmNode;

    private Logger logger;

    /**
     * Name of the group to register; null if the groupname key was absent, since Map.remove
     * returns null for a missing key.
     */
    private String groupName;

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public void execute() throws Exception {
        // Registers the group by name through the realm's security group manager; nothing here
        // checks first whether a group of that name already exists.
        realmNode.getSecurityGroupManager().registerSecurityGroup(groupName);
        logger.fine(getToolName() + " has now executed");
    }

    /**
     * Runs this tool with the given command line arguments.
     */
    public static void main(String[] args) {
        UMToolCommon.executeTool(new AddSecurityGroup(), args, false);
    }

    /**
     * {@inheritDoc}
     * 
     * @see UMToolInterface#initialise(Map, Logger)
     */
    @Override
    public void initialise(Map<String, String> optArgs, Logger logger) throws Exception {
        this.logger = logger;
        // Captured before any remove, so the log line at the end records every argument as
        // supplied rather than only the leftovers.
        String optArgsText = optArgs.toString();

        realmNode = UMToolCommon.createRealmNode(new nSessionAttributes(optArgs.remove(RNAME)));
        groupName = optArgs.remove(GROUP_NAME);

        // Any argument left over is unknown to this tool
        if (!optArgs.isEmpty()) {
            // Only the first leftover key from the iterator is reported; with -rname=...,
            // -groupname=g and -foo=1, the map then holds only foo, so that key is logged.
            logger.severe(ErrorCodes.getErrorContext(ErrorCodes.InvalidArgumentKeyword, optArgs.entrySet().iterator()
                    .next().getKey()));
            UMToolCommon.exit(ErrorCodes.InvalidArgumentKeyword);
        }

        this.logger.fine("We have initialised " + getToolName() + " with: " + optArgsText);
    }

    /**
     * {@inheritDoc}
     * 
     * @see UMToolInterface#close()
     */
    @Override
    public void close() throws Exception {
        realmNode.close();
    }

    /**
     * {@inheritDoc}
     * 
     * @see UMToolInterface#getToolName()
     */
    @Override
    public String getToolName() {
        return "AddSecurityGroup";
    }

    /**
     * {@inheritDoc}
     * 
     * @see UMToolInterface#getToolDescription()
     */
    @Override
    public String getToolDescription() {
        return getToolName() + " adds a security group to the specified realm with the specified name";
    }

    /**
     * {@inheritDoc}
     * 
     * @see UMToolInterface#getToolExamples()
     */
    @Override
    public String[] getToolExamples() {
        return new String[] { getToolName() + " -" + RNAME + "=nsp://localhost:9000 -" + GROUP_NAME
                + "=security_group0" };
    }

    /**
     * {@inheritDoc}
     * 
     * @see UMToolInterface#getToolCategory()
     */
    @Override
    public String getToolCategory() {
        return "6. Security tools";
    }

    /**
     * {@inheritDoc}
     * 
     * @see UMToolInterface#getToolArgumentsRequired()
     */
    @Override
    public String[] getToolArgumentsRequired() {
        return new String[] { RNAME, GROUP_NAME };
    }

    /**
     * {@inheritDoc}
     * 
     * @see UMToolInterface#getToolArgumentsOptional()
     */
    @Override
    public String[] getToolArgumentsOptional() {
        // There are no optional arguments, which is why initialise treats any key beyond rname and
        // groupname as invalid.
        return new String[0];
    }

    /**
     * {@inheritDoc}
     * 
     * @see UMToolInterface#getParameterDescription(String)
     */
    @Override
    public String getParameterDescription(String name) {
        // Matching is case-sensitive, so only normalised names get a description; 'RName' falls
        // through to 'Unknown Parameter'.
        if (name.equals(RNAME))
            return "URL of the realm to which the security group is being added";
        if (name.equals(GROUP_NAME))
            return "Name of the security group to be added";
        return "Unknown Parameter";
    }

    /**
     * {@inheritDoc}
     * 
     * @see UMToolInterface#getNormalisedParameter(String)
     */
    @Override
    public String getNormalisedParameter(String name) {
        // A case-insensitive match maps any spelling to the lowercase constant, e.g. 'GroupName'
        // becomes 'groupname'; an unmatched name is returned unchanged.
        if (name.equalsIgnoreCase(RNAME))
            return RNAME;
        if (name.equalsIgnoreCase(GROUP_NAME))
            return GROUP_NAME;
        return name;
    }
}
