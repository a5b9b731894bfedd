/*
 * Command-line tool that creates one channel on a server, optionally with a single user or group
 * permission entry. initialise must run before execute, since it sets the static logger, the
 * session, the channel name and the argument map that execute and parseAvailablePermissions use.
 * execute builds the channel attributes and creates the channel, and close ends the session. The
 * argument map is shared state: parseAvailablePermissions removes the permission keys from it
 * before StoreCommon applies the keys that remain to the attributes. getNormalisedParameter maps
 * option names in any case onto the lower-case constants that the other lookups compare against
 * exactly.
 */
package com.zallador.um.tools.store;

import com.zalvavio.nirvana.base.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelStorePermission;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zalvavio.nirvana.client.nStorePermission;
import com.zalvavio.nirvana.client.nStorePermissionGenerator;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.nUMToolMustTerminateException;
import com.zallador.um.tools.utils.StoreCommon;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Map;
import java.util.logging.Logger;

/**
 * CreateChannel is a UMTool that creates a channel based upon CommandLine args
 */
public class CreateChannel implements UMToolInterface
{    
    /** Command line option String */
    public static final String RNAME                = "rname";
    /**
     * Required together with rname; initialise removes both from the argument map, so they never
     * reach StoreCommon.addOptionalArguments.
     */
    public static final String CHAN_NAME            = "channelname";
    
    // Optional fields
    public static final String MAX_EVENTS          = "maxevents";
    public static final String TTL                  = "ttl";
    /**
     * Store type letter; when multifileeventsperspindle is given, initialise compares it with "R",
     * and a missing type is treated the same as "R".
     */
    public static final String TYPE                 = "type";
    public static final String PUB_KEYS              = "publishkeys";
    public static final String JMS_ENGINE            = "usejmsengine";
    public static final String MERGE_ENGINE          = "usemergeengine";
    public static final String AUTO_DEL              = "isautodelete";
    public static final String DURABLE               = "isdurable";
    public static final String AUTO_MAINT            = "isautomaintenance";
    public static final String HONOUR_CAP            = "honourcapacity";
    public static final String CACHING               = "enablecaching";
    public static final String CACHE_ON_RELOAD       = "cacheonreload";
    public static final String MULTICAST             = "enablemulticast";
    public static final String SYNC_WRITE            = "synceachwrite";
    public static final String BATCH_SIZE            = "syncbatchsize";
    public static final String BATCH_TIME            = "syncbatchtime";
    public static final String PRIORITY              = "priority";
    public static final String STAMP_DICT            = "stampdictionary";

    /**
     * Keys for the optional permission entry; parseAvailablePermissions reads and removes them,
     * but only when subject is present, otherwise the group and ACL keys below stay in the map.
     */
    public static final String SUBJECT = "subject";
    public static final String IS_GROUP_PERMISSION = "group";

    /**
     * Each ACL key that is set adds one nChannelStorePermission flag; fullprivileges maps to
     * FULL_PRIVILEGES and getlasteid maps to LAST_EID.
     */
    public static final String ACL_FULL = "fullprivileges";
    public static final String ACL_MANAGE = "manage";
    public static final String ACL_PURGE = "purge";
    public static final String ACL_SUBSCRIBE = "subscribe";
    public static final String ACL_PUBLISH = "publish";
    public static final String ACL_NAMED = "named";
    public static final String ACL_GET_LAST_EID = "getlasteid";

    /**
     * Accepted only when type is given and is not "R"; otherwise initialise exits with
     * InvalidArgumentKeyword.
     */
    public static final String MULTI_FILE_EVENTS_PER_SPINDLE = "multifileeventsperspindle";
    
    /** The Logger */
    private static Logger logger;
    
    /** Session used to connect to the cluster */
    private nSession session;
    /** Name of the channel to create */
    private String channelName;
    /** Remaining optional arguments */
    private Map<String, String> optArgs;
        
    /**
     * Creates the channel from the arguments that initialise leaves in place. The permission is
     * parsed before the optional attributes are applied, because parsing removes the subject,
     * group and ACL keys from optArgs, so StoreCommon sees only store attributes. With no subject
     * the single-argument createChannel is used; otherwise the entry is passed as a one-element
     * list.
     */
    public void execute() throws Exception
    {
        nChannelAttributes chAttr = new nChannelAttributes(channelName);
        nStorePermission storePermission = parseAvailablePermissions(optArgs);

        StoreCommon.addOptionalArguments(chAttr, optArgs, logger);

        if(storePermission != null)
        {
            session.createChannel(chAttr, 0L, Arrays.asList(storePermission));
        }
        else
        {
            session.createChannel(chAttr);
        }

        logger.fine(getToolName() + " has now executed");
    }

    /**
     * @see com.zallador.um.tools.UMToolInterface#close()
     */
    public void close() throws Exception
    {
        // Closes the session that initialise opened, through the session factory.
        nSessionFactory.close(session);
    }

    public static void main(String[] args)
    {
        UMToolCommon.executeTool(new CreateChannel(), args, false);
    }
    
    @Override
    public void initialise(Map<String, String> optArgs, Logger l) throws Exception
    {
        logger = l;
        // Captured before the removals below so that the final log line shows every argument the
        // caller supplied.
        String args = optArgs.toString();
        session = UMToolCommon.createSession(optArgs.remove(RNAME));
        channelName = optArgs.remove(CHAN_NAME);

        // The caller's map object is kept, not copied, so later removals in
        // parseAvailablePermissions also change the caller's map.
        this.optArgs = optArgs;

        if(this.optArgs.containsKey(MULTI_FILE_EVENTS_PER_SPINDLE))
        {
            // The containsKey test runs first, so get(TYPE) is read only when the key is present.
            // Example: type=P passes, while type=R or no type at all exits.
            if(!this.optArgs.containsKey(TYPE) || this.optArgs.get(TYPE).equals("R"))
            {
                logger.severe("Invalid argument \""+MULTI_FILE_EVENTS_PER_SPINDLE+"\" ! Channel type does not persist to disk");
                UMToolCommon.exit(ErrorCodes.InvalidArgumentKeyword);
            }
        }

        logger.fine("We have initialised " + getToolName() + " with: " + args);
    }
    
    /**
     * @see com.zallador.um.tools.UMToolInterface#getToolExamples()
     */
    public String[] getToolExamples()
    {
        // Sample command line built from the tool name, showing the two required options and one
        // optional one.
        String [] examples = {getToolName() + " -rname=nsp://localhost:9000 -channelname=channel0 -maxevents=10"};
        return examples;
    }

    /**
     * @see com.zallador.um.tools.UMToolInterface#getToolName()
     */
    public String getToolName() { return "CreateChannel"; }

    /**
     * @see com.zallador.um.tools.UMToolInterface#getToolDescription()
     */
    public String getToolDescription()
    {
        return getToolName() + " creates a channel with the specified name on the specified server. " +
                "A single permission can be set during channel creation using optional arguments. " +
                "For adding a set of permissions use the client API.";
    }

    @Override
    public String getToolCategory() {
        return "1. Store tools";
    }

    /**
     * @see com.zallador.um.tools.UMToolInterface#getParameterDescription(java.lang.String)
     */
    public String getParameterDescription(String parameter)
    {
        // Matches with case-sensitive equals against the lower-case constants;
        // getNormalisedParameter maps other spellings onto them, and any other name falls through
        // to "Unknown Parameter".
        if (parameter.equals( RNAME )) return "URL of the session to which the channel will be connected";
        if (parameter.equals( CHAN_NAME )) return "Name of the channel to be created";

        if (parameter.equals( MAX_EVENTS )) return "Capacity of the new store (default 0)";
        if (parameter.equals( TTL )) return "Time to Live for the new store in milliseconds (default 0)";
        if (parameter.equals( TYPE )) return "Type of the new store (default S)\nR - Reliable (stored in memory), with persistent EIDs\nP - Persistent (stored on disk)\nM - Mixed (allows both memory and persistent events)";
        if (parameter.equals( PUB_KEYS )) return "Set of publish keys for the new store (default null)\nMultiple pairs - each pair is separated by a ';'\nPairs - each name and depth is separated by a ','\n e.g. name,depth;name2,depth2";
        if (parameter.equals( JMS_ENGINE )) return "Whether to use the JMS style fanout engine";
        if (parameter.equals( MERGE_ENGINE)) return "Whether to use the merge style fanout engine";
        if (parameter.equals( AUTO_DEL)) return "Whether the store is auto-deleted upon disconnection of its creator";
        if (parameter.equals( DURABLE)) return "Whether the store is durable (restores after a server restart)";
        if (parameter.equals( AUTO_MAINT)) return "Whether the store will have automatic maintenance as events are being removed";
        if (parameter.equals( HONOUR_CAP)) return "Whether the store capacity setting will prevent publishing of any more data once full";
        if (parameter.equals( CACHING)) return "Whether the server will cache events in memory or will always refer back to the file-backed store";
        if (parameter.equals( CACHE_ON_RELOAD)) return "Whether the server will cache events in memory for fast replay upon restart";
        if (parameter.equals( MULTICAST)) return "Whether multicast is supported on the new store";
        if (parameter.equals( SYNC_WRITE)) return "Whether each write to the store will also call sync on the file system to ensure all data is written to disk";
        if (parameter.equals( BATCH_SIZE)) return "Maximum size of batch written to disk on sync";
        if (parameter.equals( BATCH_TIME)) return "Time for writing data to disk on sync";
        if (parameter.equals( PRIORITY)) return "The default message priority for events on the new store";
        if (parameter.equals( STAMP_DICT)) return "StampDictionary setting value for the new store";
        if (parameter.equals( SUBJECT)) return "The subject in format user@host for which the permission will be set. " +
                "In case of a group permission this value will be set as a group name. If this parameter is missing " +
                "the rest of the parameters related to the permission entry are considered invalid.";
        if (parameter.equals( IS_GROUP_PERMISSION)) return "Whether a group permission entry must be created. Such permissions " +
                "can be applied during channel creation only for already existing security groups.";
        if (parameter.equals( ACL_MANAGE)) return "Whether the subject or group has permissions to manage ACLs (default is set to false)";
        if (parameter.equals( ACL_FULL)) return "Whether the subject or group has full permissions for this channel (default is set to false)";
        if (parameter.equals( ACL_PUBLISH)) return "Whether the subject or group has permissions to publish events to this channel (default is set to false)";
        if (parameter.equals( ACL_SUBSCRIBE)) return "Whether the subject or group has permissions to subscribe to the channel (default is set to false)";
        if (parameter.equals( ACL_PURGE)) return "Whether the subject or group has permissions to purge events from the channel (default is set to false)";
        if (parameter.equals( ACL_GET_LAST_EID)) return "Whether the subject or group has permissions to get last event id (default is set to false)";
        if (parameter.equals( ACL_NAMED)) return "Whether the subject or group has permissions to use named subscription on the channel (default is set to false)";
        if (parameter.equals( MULTI_FILE_EVENTS_PER_SPINDLE)) return "Number of events that will be stored per individual file for a store (default is 50000)";
        
        return "Unknown Parameter";
    }

    /**
     * @see com.zallador.um.tools.UMToolInterface#getToolArgumentsRequired()
     */
    @Override
    public String[] getToolArgumentsRequired()
    {
        // rname and channelname are the only required options; every other key is listed in
        // getToolArgumentsOptional.
        return new String[] {RNAME, CHAN_NAME};
    }

    @Override
    public String getNormalisedParameter(String parameter)
    {
        // Case-insensitive match that returns the canonical constant, e.g. "ChannelName" becomes
        // "channelname"; a name that matches nothing is returned unchanged, e.g. "foo" stays
        // "foo".
        if (parameter.equalsIgnoreCase(RNAME)) return RNAME;
        if (parameter.equalsIgnoreCase(CHAN_NAME)) return CHAN_NAME;

        // Optional fields
        if (parameter.equalsIgnoreCase(MAX_EVENTS)) return MAX_EVENTS;
        if (parameter.equalsIgnoreCase(TTL)) return TTL;
        if (parameter.equalsIgnoreCase(TYPE)) return TYPE;
        if (parameter.equalsIgnoreCase(PUB_KEYS)) return PUB_KEYS;
        if (parameter.equalsIgnoreCase(JMS_ENGINE)) return JMS_ENGINE;
        if (parameter.equalsIgnoreCase(MERGE_ENGINE)) return MERGE_ENGINE;
        if (parameter.equalsIgnoreCase(AUTO_DEL)) return AUTO_DEL;
        if (parameter.equalsIgnoreCase(DURABLE)) return DURABLE;
        if (parameter.equalsIgnoreCase(AUTO_MAINT)) return AUTO_MAINT;
        if (parameter.equalsIgnoreCase(HONOUR_CAP)) return HONOUR_CAP;
        if (parameter.equalsIgnoreCase(CACHING)) return CACHING;
        if (parameter.equalsIgnoreCase(CACHE_ON_RELOAD)) return CACHE_ON_RELOAD;
        if (parameter.equalsIgnoreCase(MULTICAST)) return MULTICAST;
        if (parameter.equalsIgnoreCase(SYNC_WRITE)) return SYNC_WRITE;
        if (parameter.equalsIgnoreCase(BATCH_SIZE)) return BATCH_SIZE;
        if (parameter.equalsIgnoreCase(BATCH_TIME)) return BATCH_TIME;
        if (parameter.equalsIgnoreCase(PRIORITY)) return PRIORITY;
        if (parameter.equalsIgnoreCase(STAMP_DICT)) return STAMP_DICT;
        if (parameter.equalsIgnoreCase(SUBJECT)) return SUBJECT;
        if (parameter.equalsIgnoreCase(IS_GROUP_PERMISSION)) return IS_GROUP_PERMISSION;
        if (parameter.equalsIgnoreCase(ACL_FULL)) return ACL_FULL;
        if (parameter.equalsIgnoreCase(ACL_MANAGE)) return ACL_MANAGE;
        if (parameter.equalsIgnoreCase(ACL_SUBSCRIBE)) return ACL_SUBSCRIBE;
        if (parameter.equalsIgnoreCase(ACL_PUBLISH)) return ACL_PUBLISH;
        if (parameter.equalsIgnoreCase(ACL_PURGE)) return ACL_PURGE;
        if (parameter.equalsIgnoreCase(ACL_NAMED)) return ACL_NAMED;
        if (parameter.equalsIgnoreCase(ACL_GET_LAST_EID)) return ACL_GET_LAST_EID;

        if (parameter.equalsIgnoreCase(MULTI_FILE_EVENTS_PER_SPINDLE)) return MULTI_FILE_EVENTS_PER_SPINDLE;

        return parameter;
    }

    /**
     * @see com.zallador.um.tools.UMToolInterface#getToolArgumentsOptional()
     */
    @Override
    public String[] getToolArgumentsOptional()
    {
        // Contains every optional key that getNormalisedParameter recognises, including the
        // permission keys that parseAvailablePermissions consumes.
        return new String[] {MAX_EVENTS, TTL, TYPE, PUB_KEYS, JMS_ENGINE,
                MERGE_ENGINE, AUTO_DEL, DURABLE, AUTO_MAINT, HONOUR_CAP,
                CACHING, CACHE_ON_RELOAD,MULTICAST, SYNC_WRITE, BATCH_SIZE, BATCH_TIME,
                PRIORITY, STAMP_DICT, SUBJECT, IS_GROUP_PERMISSION, ACL_MANAGE, ACL_PUBLISH, ACL_SUBSCRIBE,
                ACL_PURGE, ACL_FULL, ACL_GET_LAST_EID, ACL_NAMED, MULTI_FILE_EVENTS_PER_SPINDLE};
    }
    
    /**
     * Builds at most one permission entry from the subject, group and ACL options and strips those
     * options from argsMap. Returns null when subject is absent, leaving the map untouched.
     * Otherwise it builds a user or group entry whose rights are the union of the ACL flags that
     * are set.
     */
    private static nStorePermission parseAvailablePermissions(Map<String, String> argsMap) throws nUMToolMustTerminateException
    {
        if(!argsMap.containsKey(SUBJECT))
        {
            return null;
        }
        // remove both reads the subject and takes the key out, so it is not applied later as a
        // store attribute.
        String subject = argsMap.remove(SUBJECT);
        boolean isGroup = StoreCommon.isOptionSet(argsMap, IS_GROUP_PERMISSION);
        // Removed after isOptionSet has read it, whatever its value; otherwise the group key would
        // be passed on to StoreCommon.
        argsMap.remove(IS_GROUP_PERMISSION);

        // Starts empty; if no ACL flag is set, the entry is still created, with an empty
        // permission set.
        EnumSet<nChannelStorePermission> permissions = EnumSet.noneOf(nChannelStorePermission.class);

        if(StoreCommon.isOptionSet(argsMap, ACL_MANAGE))
        {
            permissions.add(nChannelStorePermission.MANAGE);
        }
        if(StoreCommon.isOptionSet(argsMap, ACL_FULL))
        {
            permissions.add(nChannelStorePermission.FULL_PRIVILEGES);
        }
        if(StoreCommon.isOptionSet(argsMap, ACL_PURGE))
        {
            permissions.add(nChannelStorePermission.PURGE);
        }
        if(StoreCommon.isOptionSet(argsMap, ACL_SUBSCRIBE))
        {
            permissions.add(nChannelStorePermission.SUBSCRIBE);
        }
        if(StoreCommon.isOptionSet(argsMap, ACL_PUBLISH))
        {
            permissions.add(nChannelStorePermission.PUBLISH);
        }
        if(StoreCommon.isOptionSet(argsMap, ACL_GET_LAST_EID))
        {
            permissions.add(nChannelStorePermission.LAST_EID);
        }
        if(StoreCommon.isOptionSet(argsMap, ACL_NAMED))
        {
            permissions.add(nChannelStorePermission.NAMED);
        }
        // All seven ACL keys are removed whether or not they were set, e.g. publish=false is still
        // taken out of the map.
        for(String arg : Arrays.asList(ACL_FULL, ACL_MANAGE, ACL_GET_LAST_EID, ACL_NAMED, ACL_PUBLISH, ACL_SUBSCRIBE, ACL_PURGE))
        {
            argsMap.remove(arg);
        }

        nStorePermission storePermission;
        // The enum set is turned into the single long value that the nStorePermission factory
        // methods take; e.g. publish and subscribe both set give the value for {SUBSCRIBE,
        // PUBLISH}.
        long channelPermissions  = nStorePermissionGenerator.getChannelPermissions(permissions);
        try
        {
            // isGroup decides which factory receives the subject string; the rights value is the
            // same either way.
            if(isGroup)
            {
                storePermission = nStorePermission.createForGroup(subject, channelPermissions);
            }
            else
            {
                storePermission = nStorePermission.createForUser(subject, channelPermissions);
            }
        }
        catch (nIllegalArgumentException e) {
            // When either factory throws nIllegalArgumentException, the generic description and
            // the library's message are both logged before the tool exits with
            // IllegalPermissionFormat.
            logger.severe(ErrorCodes.getDescription(ErrorCodes.IllegalPermissionFormat));
            logger.severe(e.getMessage());
            UMToolCommon.exit(ErrorCodes.IllegalPermissionFormat);
            // Assigned so that the local is definitely assigned for the return below, since the
            // compiler cannot know whether exit returns.
            storePermission = null;
        }
        return storePermission;
    }

}
