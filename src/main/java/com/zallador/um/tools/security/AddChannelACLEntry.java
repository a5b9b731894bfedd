/*
 * Adds one ACL entry to a named channel on a realm, driven by command-line arguments through the
 * UMToolInterface lifecycle. initialise takes the fixed arguments out of the argument map,
 * connects a realm node, and keeps whatever keys remain as permission flags. execute then builds
 * either a group entry or a user/host entry, applies the remaining flags through SecurityCommon,
 * finds the channel node and adds the entry to it. close closes the realm node, so the expected
 * order is initialise, execute, close. The other methods give the tool's name, help text, examples
 * and argument lists, and map argument names of any case onto the canonical lowercase keys.
 */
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
 * Holds per-run state that initialise fills and execute reads; none of the fields are set by the
 * constructor, so execute and close depend on initialise having run first.
 */
public class AddChannelACLEntry implements UMToolInterface
{
        public static final String RNAME = "rname";
        public static final String CHAN_NAME = "channelname";
        /**
         * Selects which kind of entry execute builds; its value is compared with TYPE_GROUP and
         * TYPE_SUBJECT ignoring case, so "Group" or "SUBJECT" are accepted.
         */
        public static final String TYPE = "type";
        public static final String TYPE_GROUP = "group";
        public static final String TYPE_SUBJECT = "subject";
        public static final String GROUP_NAME = "groupname";
        public static final String USER = "user";
        public static final String HOST = "host";
        /**
         * These permission keys, down to CAN_POP, are never removed by initialise, so they stay in
         * optArgs and are read by SecurityCommon.setOptionalPermissionsChannel rather than by this
         * class.
         */
        public static final String LIST_ACL = "canlistacl";
        public static final String MODIFY_ACL = "canmodifyacl";
        public static final String FULL_PRIVS = "fullprivileges";
        public static final String GET_LAST_EID = "cangetlasteid";
        public static final String CAN_READ = "canread";
        public static final String CAN_WRITE = "canwrite";
        public static final String CAN_PURGE = "canpurge";
        public static final String CAN_NAMED = "cannamed";
        public static final String CAN_POP = "canpop";

        /**
         * Connection created in initialise from the rname argument; execute uses it for the group
         * lookup and channel lookup, and close closes it.
         */
        private nRealmNode realmNode;
        /**
         * Static, so it is shared by every instance of this class and holds whichever logger the
         * most recent initialise call passed in.
         */
        private static Logger logger;
        private String channelName;
        private String type;
        private String groupName;
        private String user;
        private String host;
        /**
         * The same map object that initialise received, left holding only the keys it did not
         * remove (the permission flags and any unrecognised names).
         */
        private Map<String, String> optArgs;

        @Override
        public void execute() throws Exception
        {
                // Starts as null and is assigned only on the group or subject path; on the other
                // paths UMToolCommon.exit is called instead.
                nChannelACLEntry entry = null;
                // type comes straight from the argument map, so it is null when no type argument
                // was supplied and this call would then throw NullPointerException; TYPE is listed
                // as a required argument.
                if (type.equalsIgnoreCase(TYPE_GROUP))
                {
                        // Looks the group up by the groupname argument through the realm's
                        // security group manager; a null groupName is passed as is when the
                        // argument was not given.
                        nSecurityGroup group = realmNode.getSecurityGroupManager().getGroup(groupName);
                        // A null result means no group of that name exists on the realm; the
                        // SecurityGroupNotFound code is logged with its description and passed to
                        // UMToolCommon.exit.
                        if (group == null)
                        {
                                int err = ErrorCodes.SecurityGroupNotFound;
                                logger.severe(ErrorCodes.getDescription(err));
                                UMToolCommon.exit(err);
                        }
                        // The entry is bound to the group object just found, so the permissions
                        // set below apply to all members of that group.
                        entry = new nChannelACLEntry(group);
                }
                else
                {
                        if (type.equalsIgnoreCase(TYPE_SUBJECT))
                        {
                                // user and host are whatever initialise removed from the map; if
                                // either argument was not supplied, null is passed to the
                                // constructor.
                                entry = new nChannelACLEntry(user, host);
                        }
                        else
                        {
                                // Any type value other than group or subject ends here, and the
                                // log message carries the TYPE key as context so the user can see
                                // which argument was rejected.
                                int err = ErrorCodes.IllegalArgument;
                                logger.severe(ErrorCodes.getErrorContext(err, TYPE));
                                UMToolCommon.exit(err);
                        }
                }
                // Must run after the entry exists and before it is added, because the flags read
                // from optArgs are set on this entry object; for example an argument map left
                // holding fullprivileges=true marks the entry for full privileges.
                SecurityCommon.setOptionalPermissionsChannel(entry, optArgs);
                // SecurityCommon.getNode resolves the channel name against the realm node, and the
                // entry is added on the node it returns; the logger is passed so lookup failures
                // are reported through the same log.
                SecurityCommon.getNode(channelName, realmNode, logger).addACLEntry(entry);
                // Logged at fine level only, so this confirmation appears only when the logger is
                // configured for detailed output.
                logger.fine(getToolName() + " has now executed");

        }

        /**
         * Hands a new tool instance and the raw command-line arguments to
         * UMToolCommon.executeTool, which drives the lifecycle methods of this class.
         */
        public static void main(String[] args)
        {
                UMToolCommon.executeTool(new AddChannelACLEntry(), args, false);
        }

        @Override
        public void initialise(Map<String, String> arguments, Logger l) throws Exception
        {
                // Stored in the static field, so it replaces the logger for all instances of this
                // class.
                logger = l;
                // Captured before any removal so the log line below shows every argument the tool
                // was given, not just the leftover permission flags.
                String argsText = arguments.toString();
                // Keys are removed with their exact lowercase spelling, so an argument given as,
                // say, ChannelName is only found here if it was normalised to channelname
                // beforehand; otherwise it stays in optArgs.
                channelName = arguments.remove(CHAN_NAME);
                // The realm URL is removed from the map and used to build session attributes; the
                // realm node is connected here, during initialise, rather than in execute.
                nSessionAttributes nsa = new nSessionAttributes(arguments.remove(RNAME));
                realmNode = UMToolCommon.createRealmNode(nsa);
                // Each remaining fixed argument is removed so that only permission flags are left
                // in the map; any of these fields is null if its argument was absent.
                type = arguments.remove(TYPE);
                groupName = arguments.remove(GROUP_NAME);
                user = arguments.remove(USER);
                host = arguments.remove(HOST);
                // No copy is made, so later changes to the caller's map are also seen through
                // optArgs.
                optArgs = arguments;
                logger.fine("We have initialised " + getToolName() + " with: " + argsText);
        }

        @Override
        public void close() throws Exception
        {
                // Closes the connection opened in initialise; realmNode is null if initialise
                // never ran, in which case this call throws NullPointerException.
                realmNode.close();
        }

        @Override
        public String getToolName()
        {
                // The returned name is used as the prefix in the description, the examples and the
                // execute and initialise log lines.
                return "AddChannelACLEntry";
        }

        @Override
        public String getToolDescription()
        {
                // Built from getToolName so the help text follows the tool name.
                return getToolName() + " adds an ACL entry on the specified channel for the specified user and host, on the specified session";
        }

        @Override
        public String[] getToolExamples()
        {
                // Returns two sample command lines: one for a group entry using groupname, one for
                // a subject entry using user and host, both with fullprivileges=true. Each key is
                // written as a dash followed by the key, an equals sign and its value.
                return new String[]{getToolName() + " -" + RNAME + "=nsp://localhost:9000 -" + CHAN_NAME + "=channel0 -" + TYPE + "=" + TYPE_GROUP + " -" + GROUP_NAME + "=security_group0 -" + FULL_PRIVS + "=true", getToolName() + " -" + RNAME + "=nsp://localhost:9000 -" + CHAN_NAME + "=channel0 -" + TYPE + "=" + TYPE_SUBJECT + " -" + USER + "=username -" + HOST + "=127.0.0.1 -" + FULL_PRIVS + "=true"};
        }

        @Override
        public String getToolCategory()
        {
                // Category text used to group this tool with other security tools in listings.
                return "6. Security tools";
        }

        @Override
        public String[] getToolArgumentsRequired()
        {
                // Only the channel, realm and type are required here; whether groupname or user
                // and host are needed depends on the type value and is checked only inside
                // execute.
                return new String[]{CHAN_NAME, RNAME, TYPE};
        }

        @Override
        public String[] getToolArgumentsOptional()
        {
                // Lists every other key this tool knows, including all the permission flags that
                // initialise leaves in optArgs.
                return new String[]{GROUP_NAME, USER, HOST, LIST_ACL, MODIFY_ACL, FULL_PRIVS, GET_LAST_EID, CAN_READ, CAN_WRITE, CAN_PURGE, CAN_NAMED, CAN_POP};
        }

        @Override
        public String getParameterDescription(String argument)
        {
                // Matching uses equals, so it is case-sensitive: channelname gets its description
                // but ChannelName falls through every branch and yields "Unknown Parameter".
                if (argument.equals(CHAN_NAME))
                {
                        return "Name of the channel to which the ACL entry is being applied";
                }
                else
                {
                        if (argument.equals(RNAME))
                        {
                                return "URL of the server on which the channel exists";
                        }
                        else
                        {
                                if (argument.equals(TYPE))
                                {
                                        // Explains the dependency execute enforces: group requires
                                        // groupname, and subject requires user and host.
                                        return "Type of ACL entry, either '" + TYPE_GROUP + "' or '" + TYPE_SUBJECT + "'. If group is chosen, '" + GROUP_NAME + "' must be set. Otherwise '" + USER + "' and '" + HOST + "' must be set";
                                }
                                else
                                {
                                        if (argument.equals(GROUP_NAME))
                                        {
                                                return "Name of the group for which ACL is being updated";
                                        }
                                        else
                                        {
                                                if (argument.equals(USER))
                                                {
                                                        return "User for which ACL is being updated";
                                                }
                                                else
                                                {
                                                        if (argument.equals(HOST))
                                                        {
                                                                return "Host for which ACL is being updated";
                                                        }
                                                        else
                                                        {
                                                                if (argument.equals(LIST_ACL))
                                                                {
                                                                        return "Specify that the 'list' ACL permission should be added";
                                                                }
                                                                else
                                                                {
                                                                        if (argument.equals(MODIFY_ACL))
                                                                        {
                                                                                return "Specify that the 'modify' ACL permission should be added";
                                                                        }
                                                                        else
                                                                        {
                                                                                if (argument.equals(FULL_PRIVS))
                                                                                {
                                                                                        return "Specify that the 'full permissions' ACL permission should be added";
                                                                                }
                                                                                else
                                                                                {
                                                                                        if (argument.equals(GET_LAST_EID))
                                                                                        {
                                                                                                return "Specify that the 'get last EID' ACL permission should be added";
                                                                                        }
                                                                                        else
                                                                                        {
                                                                                                if (argument.equals(CAN_READ))
                                                                                                {
                                                                                                        return "Specify that the 'read' ACL permission should be added";
                                                                                                }
                                                                                                else
                                                                                                {
                                                                                                        if (argument.equals(CAN_WRITE))
                                                                                                        {
                                                                                                                return "Specify that the 'write' ACL permission should be added";
                                                                                                        }
                                                                                                        else
                                                                                                        {
                                                                                                                if (argument.equals(CAN_PURGE))
                                                                                                                {
                                                                                                                        return "Specify that the 'purge' ACL permission should be added";
                                                                                                                }
                                                                                                                else
                                                                                                                {
                                                                                                                        if (argument.equals(CAN_NAMED))
                                                                                                                        {
                                                                                                                                return "Specify that the 'named' ACL permission should be added";
                                                                                                                        }
                                                                                                                        else
                                                                                                                        {
                                                                                                                                if (argument.equals(CAN_POP))
                                                                                                                                {
                                                                                                                                        return "Specify that the 'pop' ACL permission should be added";
                                                                                                                                }
                                                                                                                                else
                                                                                                                                {
                                                                                                                                        // Reached for any argument that does not exactly
                                                                                                                                        // match one of the known keys.
                                                                                                                                        return "Unknown Parameter";
                                                                                                                                }
                                                                                                                        }
                                                                                                                }
                                                                                                        }
                                                                                                }
                                                                                        }
                                                                                }
                                                                        }
                                                                }
                                                        }
                                                }
                                        }
                                }
                        }
                }
        }

        @Override
        public String getNormalisedParameter(String argument)
        {
                // Compares ignoring case and returns the canonical lowercase constant, so
                // "CanRead" becomes "canread", which matches the exact keys that initialise and
                // the permission handling look up.
                if (argument.equalsIgnoreCase(CHAN_NAME))
                {
                        return CHAN_NAME;
                }
                else
                {
                        if (argument.equalsIgnoreCase(RNAME))
                        {
                                return RNAME;
                        }
                        else
                        {
                                if (argument.equalsIgnoreCase(TYPE))
                                {
                                        return TYPE;
                                }
                                else
                                {
                                        if (argument.equalsIgnoreCase(GROUP_NAME))
                                        {
                                                return GROUP_NAME;
                                        }
                                        else
                                        {
                                                if (argument.equalsIgnoreCase(USER))
                                                {
                                                        return USER;
                                                }
                                                else
                                                {
                                                        if (argument.equalsIgnoreCase(HOST))
                                                        {
                                                                return HOST;
                                                        }
                                                        else
                                                        {
                                                                if (argument.equalsIgnoreCase(LIST_ACL))
                                                                {
                                                                        return LIST_ACL;
                                                                }
                                                                else
                                                                {
                                                                        if (argument.equalsIgnoreCase(MODIFY_ACL))
                                                                        {
                                                                                return MODIFY_ACL;
                                                                        }
                                                                        else
                                                                        {
                                                                                if (argument.equalsIgnoreCase(FULL_PRIVS))
                                                                                {
                                                                                        return FULL_PRIVS;
                                                                                }
                                                                                else
                                                                                {
                                                                                        if (argument.equalsIgnoreCase(GET_LAST_EID))
                                                                                        {
                                                                                                return GET_LAST_EID;
                                                                                        }
                                                                                        else
                                                                                        {
                                                                                                if (argument.equalsIgnoreCase(CAN_READ))
                                                                                                {
                                                                                                        return CAN_READ;
                                                                                                }
                                                                                                else
                                                                                                {
                                                                                                        if (argument.equalsIgnoreCase(CAN_WRITE))
                                                                                                        {
                                                                                                                return CAN_WRITE;
                                                                                                        }
                                                                                                        else
                                                                                                        {
                                                                                                                if (argument.equalsIgnoreCase(CAN_PURGE))
                                                                                                                {
                                                                                                                        return CAN_PURGE;
                                                                                                                }
                                                                                                                else
                                                                                                                {
                                                                                                                        if (argument.equalsIgnoreCase(CAN_NAMED))
                                                                                                                        {
                                                                                                                                return CAN_NAMED;
                                                                                                                        }
                                                                                                                        else
                                                                                                                        {
                                                                                                                                if (argument.equalsIgnoreCase(CAN_POP))
                                                                                                                                {
                                                                                                                                        return CAN_POP;
                                                                                                                                }
                                                                                                                                else
                                                                                                                                {
                                                                                                                                        // Names that match no known key are returned
                                                                                                                                        // unchanged rather than rejected.
                                                                                                                                        return argument;
                                                                                                                                }
                                                                                                                        }
                                                                                                                }
                                                                                                        }
                                                                                                }
                                                                                        }
                                                                                }
                                                                        }
                                                                }
                                                        }
                                                }
                                        }
                                }
                        }
                }
        }

}
