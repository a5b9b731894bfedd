package com.zallador.um.tools.security;

import com.zalvavio.nirvana.client.nSessionAttributes;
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
 * This tool adds a realm ACL entry to the specified realm.
 * 
 * The type of entry is either specified by group or subject. If group is specified, then a groupname should be
 * given, and the group must already exist. Otherwise a user and host should be given.
 */
public class AddRealmACLEntry implements UMToolInterface {
    // Tool Specific
    /** Normalised name of the realm name parameter */
    public static final String RNAME = "rname";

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

    /** Requests 'use admin api' permission */
    public static final String CAN_USE_ADMIN_API = "canuseadminapi";

    /** Requests 'manage realm' permission */
    public static final String CAN_MANAGE_REALMS = "canmanagerealms";

    /** Requests 'manage joins' permission */
    public static final String CAN_MANAGE_JOINS = "canmanagejoins";

    /** Requests 'manage channels' permission */
    public static final String CAN_MANAGE_CHANNELS = "canmanagechannels";

    /** Requests 'can access' permission */
    public static final String CAN_ACCESS = "canaccess";

    /** Requests 'can override connection count' permission */
    public static final String CAN_OVERRIDE_CONNECTION_COUNT = "canoverrideconnectioncount";

    /** Requests 'can configure' permission */
    public static final String CAN_CONFIGURE = "canconfigure";

    /** Realm node that we are modifying */
    private nRealmNode realmNode;

    /** Our logging object */
    private Logger logger;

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
        nRealmACLEntry entry = null;

        if (type.equalsIgnoreCase(TYPE_GROUP)) {
            nSecurityGroup group = realmNode.getSecurityGroupManager().getGroup(groupName);
            if (group == null) {
                logger.severe(ErrorCodes.getDescription(ErrorCodes.SecurityGroupNotFound));
                UMToolCommon.exit(ErrorCodes.SecurityGroupNotFound);
            }
            entry = new nRealmACLEntry(group);

        } else if (type.equalsIgnoreCase(TYPE_SUBJECT)) {
            entry = new nRealmACLEntry(user, host);

        } else {
            logger.severe(ErrorCodes.getErrorContext(ErrorCodes.IllegalArgument, TYPE));
            UMToolCommon.exit(ErrorCodes.IllegalArgument);
        }

        SecurityCommon.setOptionalPermissions(entry, optArgs);

        realmNode.addACLEntry(entry);

        logger.fine(getToolName() + " has now executed");
    }

    /**
     * Runs this tool with the given command line arguments.
     */
    public static void main(String[] args) {
        UMToolCommon.executeTool(new AddRealmACLEntry(), args, false);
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
        return "AddRealmACLEntry";
    }

    /**
     * {@inheritDoc}
     * 
     * @see UMToolInterface#getToolDescription()
     */
    @Override
    public String getToolDescription() {
        return getToolName() + " adds an ACL entry on the specified realm for the specified user and host";
    }

    /**
     * {@inheritDoc}
     * 
     * @see UMToolInterface#getToolExamples()
     */
    @Override
    public String[] getToolExamples() {
        return new String[] {
                getToolName() + " -" + RNAME + "=nsp://localhost:9000 -" + TYPE + "=" + TYPE_GROUP + " -"
                        + GROUP_NAME + "=security_group0 -" + FULL_PRIVS + "=true",
                getToolName() + " -" + RNAME + "=nsp://localhost:9000 -" + TYPE + "=" + TYPE_SUBJECT + " -" + USER
                        + "=username -" + HOST + "=127.0.0.1 -" + FULL_PRIVS + "=true" };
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
        return new String[] { RNAME, TYPE };
    }

    /**
     * {@inheritDoc}
     * 
     * @see UMToolInterface#getToolArgumentsOptional()
     */
    @Override
    public String[] getToolArgumentsOptional() {
        return new String[] { GROUP_NAME, USER, HOST, LIST_ACL, MODIFY_ACL, FULL_PRIVS, CAN_USE_ADMIN_API,
                CAN_MANAGE_REALMS, CAN_MANAGE_JOINS, CAN_MANAGE_CHANNELS, CAN_ACCESS, CAN_OVERRIDE_CONNECTION_COUNT,
                CAN_CONFIGURE };
    }

    /**
     * {@inheritDoc}
     * 
     * @see UMToolInterface#getParameterDescription(String)
     */
    @Override
    public String getParameterDescription(String name) {
        if (name.equals(RNAME))
            return "URL of the realm to which the ACL entry is being applied";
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

        if (name.equals(CAN_USE_ADMIN_API))
            return "Specify that the 'use admin api' ACL permission should be added";
        if (name.equals(CAN_MANAGE_REALMS))
            return "Specify that the 'manage realms' ACL permission should be added";
        if (name.equals(CAN_MANAGE_JOINS))
            return "Specify that the 'manage joins' ACL permission should be added";
        if (name.equals(CAN_MANAGE_CHANNELS))
            return "Specify that the 'manage channels' ACL permission should be added";
        if (name.equals(CAN_ACCESS))
            return "Specify that the 'access' ACL permission should be added";
        if (name.equals(CAN_OVERRIDE_CONNECTION_COUNT))
            return "Specify that the 'override connection count' ACL permission should be added";
        if (name.equals(CAN_CONFIGURE))
            return "Specify that the 'configuration' ACL permission should be added";

        return "Unknown Parameter";
    }

    /**
     * {@inheritDoc}
     * 
     * @see UMToolInterface#getNormalisedParameter(String)
     */
    @Override
    public String getNormalisedParameter(String name) {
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

        if (name.equalsIgnoreCase(CAN_USE_ADMIN_API))
            return CAN_USE_ADMIN_API;
        if (name.equalsIgnoreCase(CAN_MANAGE_REALMS))
            return CAN_MANAGE_REALMS;
        if (name.equalsIgnoreCase(CAN_MANAGE_JOINS))
            return CAN_MANAGE_JOINS;
        if (name.equalsIgnoreCase(CAN_MANAGE_CHANNELS))
            return CAN_MANAGE_CHANNELS;
        if (name.equalsIgnoreCase(CAN_ACCESS))
            return CAN_ACCESS;
        if (name.equalsIgnoreCase(CAN_OVERRIDE_CONNECTION_COUNT))
            return CAN_OVERRIDE_CONNECTION_COUNT;
        if (name.equalsIgnoreCase(CAN_CONFIGURE))
            return CAN_CONFIGURE;
        return name;
    }

}
