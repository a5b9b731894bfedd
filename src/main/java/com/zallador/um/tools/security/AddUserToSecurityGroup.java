/*
 * Adds a user-and-host subject as a member of an existing security group on a realm. initialise
 * takes the realm URL, group name, user and host out of the argument map, opens the realm node and
 * rejects any leftover keyword. execute looks the group up by name and reports
 * SecurityGroupNotFound if the manager returns null. It then builds the subject, registers it, and
 * maps an IllegalArgumentException from registration to SecuritySubjectNotFound. initialise must
 * run before execute and close, since both rely on the realmNode it sets.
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
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A tool to add a user and host subject to an existing security group within a given realm
 * 
 */
public class AddUserToSecurityGroup implements UMToolInterface {

    public static final String RNAME = "rname";

    public static final String GROUP_NAME = "groupname";

    public static final String USER = "user";

    public static final String HOST = "host";

    /**
     * Connection to the realm; it is created in initialise, used twice in execute for the security
     * group manager, and closed in close.
     */
    private nRealmNode realmNode;

    private Logger logger;

    /**
     * Name of the existing group to join; it is looked up rather than created, so the group must
     * already be registered on the realm.
     */
    private String groupName;

    /**
     * User part of the subject; it is joined with host as user@host in execute.
     */
    private String user;

    private String host;

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public void execute() throws Exception {
        // The lookup result decides the path: a null group means no group of that name exists on
        // this realm.
        nSecurityGroup group = realmNode.getSecurityGroupManager().getGroup(groupName);

        if (group == null) {
            logger.severe(ErrorCodes.getDescription(ErrorCodes.SecurityGroupNotFound));
            UMToolCommon.exit(ErrorCodes.SecurityGroupNotFound);
        }

        nSubject subject = new nSubject(user + "@" + host);

        try {
            // An IllegalArgumentException thrown here is the one failure this method turns into an
            // error code; the exception is logged with it, and any other exception propagates from
            // execute.
            realmNode.getSecurityGroupManager().registerGroupMember(group, subject);
        } catch (IllegalArgumentException e) {
            logger.log(Level.SEVERE, ErrorCodes.getDescription(ErrorCodes.SecuritySubjectNotFound), e);
            UMToolCommon.exit(ErrorCodes.SecuritySubjectNotFound);
        }

        logger.fine(getToolName() + " has now executed");
    }

    /**
     * Runs this tool with the given command line arguments.
     */
    public static void main(String[] args) {
        UMToolCommon.executeTool(new AddUserToSecurityGroup(), args, false);
    }

    /**
     * {@inheritDoc}
     * 
     * @see UMToolInterface#initialise(Map, Logger)
     */
    @Override
    public void initialise(Map<String, String> optArgs, Logger logger) throws Exception {
        this.logger = logger;
        // Captured before any remove, so the closing log line shows every argument that was
        // supplied.
        String optArgsText = optArgs.toString();

        realmNode = UMToolCommon.createRealmNode(new nSessionAttributes(optArgs.remove(RNAME)));
        groupName = optArgs.remove(GROUP_NAME);
        user = optArgs.remove(USER);
        host = optArgs.remove(HOST);

        // Any argument left over is unknown to this tool
        if (!optArgs.isEmpty()) {
            // Only the first leftover key from the iterator is named in the error, even when
            // several unknown keys remain.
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
        return "AddUserToSecurityGroup";
    }

    /**
     * {@inheritDoc}
     * 
     * @see UMToolInterface#getToolDescription()
     */
    @Override
    public String getToolDescription() {
        return getToolName()
                + " adds a specified user and host subject to a given security group on a specified realm";
    }

    /**
     * {@inheritDoc}
     * 
     * @see UMToolInterface#getToolExamples()
     */
    @Override
    public String[] getToolExamples() {
        return new String[] { getToolName() + " -" + RNAME + "=nsp://localhost:9000 -" + GROUP_NAME
                + "=security_group0 -" + USER + "=username -" + HOST + "=127.0.0.1" };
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
        // All four values are required, because the subject needs both user and host and the group
        // must be named.
        return new String[] { RNAME, GROUP_NAME, USER, HOST };
    }

    /**
     * {@inheritDoc}
     * 
     * @see UMToolInterface#getToolArgumentsOptional()
     */
    @Override
    public String[] getToolArgumentsOptional() {
        // An empty optional list matches initialise, which rejects any key it did not remove.
        return new String[0];
    }

    /**
     * {@inheritDoc}
     * 
     * @see UMToolInterface#getParameterDescription(String)
     */
    @Override
    public String getParameterDescription(String name) {
        // Case-sensitive comparison means only normalised names such as 'groupname' get a
        // description; anything else yields 'Unknown Parameter'.
        if (name.equals(RNAME))
            return "URL of the realm on which is the security group";
        if (name.equals(GROUP_NAME))
            return "Name of the security group to which the user is being added";
        if (name.equals(USER))
            return "User of the subject being added to security group";
        if (name.equals(HOST))
            return "Host of the subject being added to security group";

        return "Unknown Parameter";
    }

    /**
     * {@inheritDoc}
     * 
     * @see UMToolInterface#getNormalisedParameter(String)
     */
    @Override
    public String getNormalisedParameter(String name) {
        // Any capitalisation maps to the lowercase constant, e.g. 'HOST' becomes 'host'; an
        // unmatched name is returned unchanged.
        if (name.equalsIgnoreCase(RNAME))
            return RNAME;
        if (name.equalsIgnoreCase(GROUP_NAME))
            return GROUP_NAME;
        if (name.equalsIgnoreCase(USER))
            return USER;
        if (name.equalsIgnoreCase(HOST))
            return HOST;
        return name;
    }
}
