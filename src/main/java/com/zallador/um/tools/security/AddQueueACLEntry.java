package com.zallador.um.tools.security;

import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.nAdminAPI.nChannelACLEntry;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nSecurityGroup;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.utils.SecurityCommon;

import java.util.Map;
import java.util.logging.Logger;

/**
 * This tool adds an ACL entry to the specified queue.
 * 
 * The type of entry is either specified by group or subject. If group is specified, then a groupname should be
 * given, and the group must already exist. Otherwise a user and host should be given.
 */
public class AddQueueACLEntry implements UMToolInterface {
    // Tool Specific
    /** Normalised name of the realm name parameter */
    public static final String RNAME = "rname";

    /** Normalised name of the queue parameter */
    public static final String QUEUE_NAME = "queuename";

    /** Normalised name of the type parameter */
    public static final String TYPE = "type";

    /** Signifies we should add a group */
    public static final String TYPE_GROUP = "group";

    /** Signifies we should add a subject */
    public static final String TYPE_SUBJECT = "subject";

    /** Normalised name of the groupname parameter */
    public static final String GROUP_NAME = "groupname";

    /** Normalised name of the user parameter */
    public static final String USER = "user";

    /** Normalised name of the host parameter */
    public static final String HOST = "host";

    // Individual Permissions
    /** Requests 'list acl' permission */
    public static final String LIST_ACL = "canlistacl";

    /** Requests 'modify acl' permissions */
    public static final String MODIFY_ACL = "canmodifyacl";

    /** Requests full permissions */
    public static final String FULL_PRIVS = "fullprivileges";

    /** Requests 'can read' on this queue */
    public static final String CAN_READ = "canread";

    /** Requests 'can write' on this queue */
    public static final String CAN_WRITE = "canwrite";

    /** Requests 'can purge' on this queue */
    public static final String CAN_PURGE = "canpurge";

    /** Requests 'can pop' on this queue */
    public static final String CAN_POP = "canpop";

    /** Realm node that we are modifying */
    private nRealmNode realmNode;

    /** Our logging object */
    private Logger logger;

    /** Name of the queue being updated */
    private String queueName;

    /** Type of the ACL entry, either group or subject */
    private String type;

    /** Name of group to be added to the ACL */
    private String groupName;

    /** User name to be added to the ACL */
    private String user;

    /** Host name to be added to the ACL */
    private String host;

    /** Optional arguments we have been supplied */
    private Map<String, String> optArgs;

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public void execute() throws Exception {
        nChannelACLEntry entry = null;

        if (type.equalsIgnoreCase(TYPE_GROUP)) {
            nSecurityGroup group = realmNode.getSecurityGroupManager().getGroup(groupName);
            if (group == null) {
                logger.severe(ErrorCodes.getDescription(ErrorCodes.SecurityGroupNotFound));
                UMToolCommon.exit(ErrorCodes.SecurityGroupNotFound);
            }
            entry = new nChannelACLEntry(group);

        } else if (type.equalsIgnoreCase(TYPE_SUBJECT)) {
            entry = new nChannelACLEntry(user, host);

        } else {
            logger.severe(ErrorCodes.getErrorContext(ErrorCodes.IllegalArgument, TYPE));
            UMToolCommon.exit(ErrorCodes.IllegalArgument);
        }

        SecurityCommon.setOptionalPermissionsQueue(entry, optArgs);

        SecurityCommon.getNode(queueName, realmNode, logger).addACLEntry(entry);

        logger.fine(getToolName() + " has now executed");
    }

    /**
     * Runs this tool with the given command line arguments.
     */
    public static void main(String[] args) {
        UMToolCommon.executeTool(new AddQueueACLEntry(), args, false);
    }

    /**
     * {@inheritDoc}
     * 
     * @see UMToolInterface#initialise(Map, Logger)
     */
    @Override
    public void initialise(Map<String, String> optArgs, Logger logger) throws Exception {
        this.logger = logger;
        String optArgsText = optArgs.toString();

        queueName = optArgs.remove(QUEUE_NAME);
        realmNode = UMToolCommon.createRealmNode(new nSessionAttributes(optArgs.remove(RNAME)));
        type = optArgs.remove(TYPE);
        groupName = optArgs.remove(GROUP_NAME);
        user = optArgs.remove(USER);
        host = optArgs.remove(HOST);
        this.optArgs = optArgs;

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
        return "AddQueueACLEntry";
    }

    /**
     * {@inheritDoc}
     * 
     * @see UMToolInterface#getToolDescription()
     */
    @Override
    public String getToolDescription() {
        return getToolName() + " adds an ACL entry on the specified queue for the specified user and host, " +
                "on the specified session";
    }

    /**
     * {@inheritDoc}
     * 
     * @see UMToolInterface#getToolExamples()
     */
    @Override
    public String[] getToolExamples() {
        return new String[] {
                getToolName() + " -" + RNAME + "=nsp://localhost:9000 -" + QUEUE_NAME + "=queue0 -" + TYPE + "="
                        + TYPE_GROUP + " -" + GROUP_NAME + "=security_group0 -" + FULL_PRIVS + "=true",

                getToolName() + " -" + RNAME + "=nsp://localhost:9000 -" + QUEUE_NAME + "=queue0 -" + TYPE + "="
                        + TYPE_SUBJECT + " -" + USER + "=username -" + HOST + "=127.0.0.1 -" + FULL_PRIVS + "=true" };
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
        return new String[] { QUEUE_NAME, RNAME, TYPE };
    }

    /**
     * {@inheritDoc}
     * 
     * @see UMToolInterface#getToolArgumentsOptional()
     */
    @Override
    public String[] getToolArgumentsOptional() {
        return new String[] { GROUP_NAME, USER, HOST, LIST_ACL, MODIFY_ACL, FULL_PRIVS, CAN_READ, CAN_WRITE, CAN_PURGE,
                CAN_POP };
    }

    /**
     * {@inheritDoc}
     * 
     * @see UMToolInterface#getParameterDescription(String)
     */
    @Override
    public String getParameterDescription(String name) {
        if (name.equals(QUEUE_NAME))
            return "Name of the queue to which the ACL entry is being applied";
        if (name.equals(RNAME))
            return "URL of the server on which the queue exists";
        if (name.equals(TYPE))
            return "Type of ACL entry, either 'group' or 'subject'. If group is chosen, 'groupname' must be"
                    + " set. Otherwise 'user' and 'host' must be set";
        if (name.equals(GROUP_NAME))
            return "Name of the group for which ACL is being updated";
        if (name.equals(USER))
            return "User for which ACL is being updated";
        if (name.equals(HOST))
            return "Host for which ACL is being updated";
        if (name.equals(LIST_ACL))
            return "Specify that the 'list' ACL permission should be added";
        if (name.equals(MODIFY_ACL))
            return "Specify that the 'modify' ACL permission should be added";
        if (name.equals(FULL_PRIVS))
            return "Specify that the 'full permissions' ACL permission should be added";
        if (name.equals(CAN_READ))
            return "Specify that the 'read' ACL permission should be added";
        if (name.equals(CAN_WRITE))
            return "Specify that the 'write' ACL permission should be added";
        if (name.equals(CAN_PURGE))
            return "Specify that the 'purge' ACL permission should be added";
        if (name.equals(CAN_POP))
            return "Specify that the 'pop' ACL permission should be added";

        return "Unknown Parameter";
    }

    /**
     * {@inheritDoc}
     * 
     * @see UMToolInterface#getNormalisedParameter(String)
     */
    @Override
    public String getNormalisedParameter(String name) {
        if (name.equalsIgnoreCase(QUEUE_NAME))
            return QUEUE_NAME;
        if (name.equalsIgnoreCase(RNAME))
            return RNAME;
        if (name.equalsIgnoreCase(TYPE))
            return TYPE;
        if (name.equalsIgnoreCase(GROUP_NAME))
            return GROUP_NAME;
        if (name.equalsIgnoreCase(USER))
            return USER;
        if (name.equalsIgnoreCase(HOST))
            return HOST;
        if (name.equalsIgnoreCase(LIST_ACL))
            return LIST_ACL;
        if (name.equalsIgnoreCase(MODIFY_ACL))
            return MODIFY_ACL;
        if (name.equalsIgnoreCase(FULL_PRIVS))
            return FULL_PRIVS;
        if (name.equalsIgnoreCase(CAN_READ))
            return CAN_READ;
        if (name.equalsIgnoreCase(CAN_WRITE))
            return CAN_WRITE;
        if (name.equalsIgnoreCase(CAN_PURGE))
            return CAN_PURGE;
        if (name.equalsIgnoreCase(CAN_POP))
            return CAN_POP;
        return name;
    }

}
