/*
 * Creates one queue by name on the server at the rname URL, optionally with a single user or group
 * permission entry. initialise opens the session, takes the queue name out of the argument map,
 * refuses publishkeys, and keeps the rest of the map for execute. execute first lets
 * parseAvailablePermissions consume the subject, group and ACL keys from that map. It then passes
 * what remains to StoreCommon.addOptionalArguments to set the store attributes, and creates the
 * queue with or without the permission. This order matters, because a permission key that has been
 * consumed is no longer in the map when the attribute step reads it.
 */
package com.zallador.um.tools.store;

import com.zalvavio.nirvana.base.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nQueueStorePermission;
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
 * CreateQueue tool creates a new queue with the specified name, on the specified server. When creating a queue, various optional settings can be
 * specified.
 * 
 * 
 */
public class CreateQueue implements UMToolInterface {

    /**
     * Command-line keys: RNAME and QUEUE_NAME are required, while SUBJECT, IS_GROUP_PERMISSION and
     * the ACL_ keys together describe the one optional permission entry.
     */
    public static final String RNAME = "rname";
    public static final String QUEUE_NAME = "queuename";
    public static final String ACL_PEEK = "peek";
    public static final String ACL_POP = "pop";
    public static final String ACL_PUSH = "push";

    public static final String MAX_EVENTS = "maxevents";
    public static final String TTL = "ttl";
    public static final String TYPE = "type";
    /**
     * Kept as a named key so that initialise can reject it explicitly; it is absent from the
     * optional argument list.
     */
    public static final String PUB_KEYS = "publishkeys";
    public static final String JMS_ENGINE = "usejmsengine";
    public static final String MERGE_ENGINE = "usemergeengine";
    public static final String AUTO_DEL = "isautodelete";
    public static final String DURABLE = "isdurable";
    public static final String AUTO_MAINT = "isautomaintenance";
    public static final String HONOUR_CAP = "honourcapacity";
    public static final String CACHING = "enablecaching";
    public static final String CACHE_ON_RELOAD = "cacheonreload";
    public static final String MULTICAST = "enablemulticast";
    public static final String SYNC_WRITE = "synceachwrite";
    public static final String BATCH_SIZE = "syncbatchsize";
    public static final String BATCH_TIME = "syncbatchtime";
    public static final String PRIORITY = "priority";
    public static final String STAMP_DICT = "stampdictionary";
    public static final String SUBJECT = "subject";
    public static final String IS_GROUP_PERMISSION = "group";
    public static final String ACL_FULL = "fullprivileges";
    public static final String ACL_MANAGE = "manage";
    public static final String ACL_PURGE = "purge";

    /**
     * Static so that the static parseAvailablePermissions can log. initialise must set it before
     * execute runs, and every instance shares it.
     */
    private static Logger logger;

    /**
     * Opened in initialise from the rname URL and closed in close.
     */
    private nSession session;
    private String queueName;
    /**
     * The argument map after rname and queuename have been removed; execute removes the permission
     * keys from it before the store attributes are applied.
     */
    private Map<String, String> optArgs;

    /*
     * (non-Javadoc)
     * 
     * @see com.zallador.um.tools.UMToolInterface#execute()
     */
    public void execute() throws Exception {

        // The attributes start from the name alone, and the other settings are applied afterwards
        // by StoreCommon.addOptionalArguments.
        nChannelAttributes attr = new nChannelAttributes(queueName);
        // Must run before the attribute step, because when a subject is present it removes the
        // subject, group and ACL keys from optArgs.
        nStorePermission permission = parseAvailablePermissions(optArgs);
        StoreCommon.addOptionalArguments(attr, optArgs, logger);

        // A null permission means no subject was given, so the queue is created without an
        // explicit permission list.
        if (permission != null) {
            // Arrays.asList wraps the single entry as a one-element list.
            this.session.createQueue(attr, Arrays.asList(permission));
        } else {
            this.session.createQueue(attr);
        }

        logger.fine(this.getToolName() + " has now executed");
    }

    public static void main(String[] args) {
        UMToolCommon.executeTool(new CreateQueue(), args, false);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zallador.um.tools.UMToolInterface#initialise(java.util.Map, java.util.logging.Logger)
     */
    public void initialise(Map<String, String> optArgs, Logger l) throws Exception {

        // Assigns the shared static logger, so a later instance replaces it for all instances.
        CreateQueue.logger = l;
        // Snapshot taken before any removal, so the final log line lists every argument passed in.
        String inpArgs = optArgs.toString();

        String rname = optArgs.remove(RNAME);
        // The session is opened before the queue name is read and before the publishkeys check
        // below.
        this.session = UMToolCommon.createSession(rname);

        this.queueName = optArgs.remove(QUEUE_NAME);
        this.optArgs = optArgs;
        // publishkeys is refused with InvalidArgumentKeyword, and the message names the key.
        if (this.optArgs.containsKey(PUB_KEYS)) {
            final int errorCode = ErrorCodes.InvalidArgumentKeyword;
            logger.severe(ErrorCodes.getErrorContext(errorCode, PUB_KEYS));
            UMToolCommon.exit(errorCode);
        }
        CreateQueue.logger.fine("We have initialised " + this.getToolName() + " with: " + inpArgs);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zallador.um.tools.UMToolInterface#close()
     */
    public void close() throws Exception {
        nSessionFactory.close(this.session);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zallador.um.tools.UMToolInterface#getToolName()
     */
    public String getToolName() {
        return "CreateQueue";
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zallador.um.tools.UMToolInterface#getToolDescription()
     */
    public String getToolDescription() {
        // The text states the single-permission limit, which parseAvailablePermissions follows by
        // building exactly one entry.
        return this.getToolName() + " creates a queue with the specified name on the specified server. " + "A single permission can be set during queue creation using optional arguments. "
                + "For adding a set of permissions use the client API.";
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zallador.um.tools.UMToolInterface#getToolExamples()
     */
    public String[] getToolExamples() {
        // A minimal example: the two required keys plus a capacity of 10 events.
        return new String[] { this.getToolName() + " -" + RNAME + "=nsp://localhost:9000 -" + QUEUE_NAME + "=queue0 -" + MAX_EVENTS + "=10" };
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zallador.um.tools.UMToolInterface#getToolCategory()
     */
    public String getToolCategory() {
        return "1. Store tools";
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zallador.um.tools.UMToolInterface#getToolArgumentsRequired()
     */
    public String[] getToolArgumentsRequired() {
        return new String[] { RNAME, QUEUE_NAME };
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zallador.um.tools.UMToolInterface#getToolArgumentsOptional()
     */
    public String[] getToolArgumentsOptional() {
        // PUB_KEYS is left out of this list, which matches its rejection in initialise.
        return new String[] { MAX_EVENTS, TTL, TYPE, JMS_ENGINE, MERGE_ENGINE, AUTO_DEL, DURABLE, AUTO_MAINT, HONOUR_CAP, CACHING, CACHE_ON_RELOAD, MULTICAST, SYNC_WRITE, BATCH_SIZE, BATCH_TIME,
                PRIORITY, STAMP_DICT, SUBJECT, IS_GROUP_PERMISSION, ACL_MANAGE, ACL_FULL, ACL_PURGE, ACL_POP, ACL_PEEK, ACL_PUSH };
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zallador.um.tools.UMToolInterface#getParameterDescription(java.lang.String)
     */
    public String getParameterDescription(String param) {
        if (param.equals(RNAME)) {
            return "URL of the session to which the queue will be connected";
        } else if (param.equals(QUEUE_NAME)) {
            return "Name of the queue to be created";
        } else if (param.equals(MAX_EVENTS)) {
            return "Capacity of the new store (default 0)";
        } else if (param.equals(TTL)) {
            return "Time to Live for the new store in milliseconds (default 0)";
        } else if (param.equals(TYPE)) {
            // Each store type letter is described on its own line, and the default is S.
            return "Type of the new store (default S)\n" + "R - Reliable (stored in memory), with persistent EIDs\n" + "P - Persistent (stored on disk)\n"
                    + "M - Mixed (allows both memory and persistent events)";
        } else if (param.equals(JMS_ENGINE)) {
            return "Whether to use the JMS style fanout engine";
        } else if (param.equals(MERGE_ENGINE)) {
            return "Whether to use the merge style fanout engine";
        } else if (param.equals(AUTO_DEL)) {
            return "Whether the store is auto-deleted upon disconnection of its creator";
        } else if (param.equals(DURABLE)) {
            return "Whether the store is durable (restores after a server restart)";
        } else if (param.equals(AUTO_MAINT)) {
            return "Whether the store will have automatic maintenance as events are being removed";
        } else if (param.equals(HONOUR_CAP)) {
            return "Whether the store capacity setting will prevent publishing of any more data once full";
        } else if (param.equals(CACHING)) {
            return "Whether the server will cache events in memory or will always refer back to the file-backed store";
        } else if (param.equals(CACHE_ON_RELOAD)) {
            return "Whether the server will cache events in memory for fast replay upon restart";
        } else if (param.equals(MULTICAST)) {
            return "Whether multicast is supported on the new store";
        } else if (param.equals(SYNC_WRITE)) {
            return "Whether each write to the store will also call sync on the file system to ensure all data is written to disk";
        } else if (param.equals(BATCH_SIZE)) {
            return "Maximum size of batch written to disk on sync";
        } else if (param.equals(BATCH_TIME)) {
            return "Time for writing data to disk on sync";
        } else if (param.equals(PRIORITY)) {
            return "The default message priority for events on the new store";
        } else if (param.equals(STAMP_DICT)) {
            return "StampDictionary setting value for the new store";
        } else if (param.equals(SUBJECT)) {
            // The text notes that without a subject the other permission keys do not form a
            // permission entry, which matches the early return in parseAvailablePermissions.
            return "The subject in format user@host for which the permission will be set. In case of a group permission this value will be set " + "as a group name. If this parameter is missing the rest of the parameters related to the permission entry are considered invalid.";
        } else if (param.equals(IS_GROUP_PERMISSION)) {
            return "Whether a group permission entry must be created. Such permissions can be applied during channel creation only for already existing security groups.";
        } else if (param.equals(ACL_MANAGE)) {
            return "Whether the " + SUBJECT + " or group has permissions to manage ACLs (default is set to false)";
        } else if (param.equals(ACL_FULL)) {
            return "Whether the " + SUBJECT + " or group has full permissions for this channel (default is set to false)";
        } else if (param.equals(ACL_PURGE)) {
            return "Whether the " + SUBJECT + " or group has permissions to purge events from the channel (default is set to false)";
        } else if (param.equals(ACL_PEEK)) {
            return "Whether the " + SUBJECT + " or group has permissions to peek events from this queue (default is set to false)";
        } else if (param.equals(ACL_POP)) {
            return "Whether the " + SUBJECT + " or group has permissions to pop events from the queue (default is set to false)";
        } else if (param.equals(ACL_PUSH)) {
            return "Whether the " + SUBJECT + " or group has permissions to push events in the queue (default is set to false)";
        }

        return "Unknown Parameter";
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zallador.um.tools.UMToolInterface#getNormalisedParameter(java.lang.String)
     */
    public String getNormalisedParameter(String normalisedParameter) {
        // Matches ignoring case and maps the name onto the canonical lowercase key; a name that
        // matches none is returned unchanged.
        if (normalisedParameter.equalsIgnoreCase(RNAME)) {
            return RNAME;
        } else if (normalisedParameter.equalsIgnoreCase(QUEUE_NAME)) {
            return QUEUE_NAME;
        } else if (normalisedParameter.equalsIgnoreCase(MAX_EVENTS)) {
            return MAX_EVENTS;
        } else if (normalisedParameter.equalsIgnoreCase(TTL)) {
            return TTL;
        } else if (normalisedParameter.equalsIgnoreCase(TYPE)) {
            return TYPE;
        } else if (normalisedParameter.equalsIgnoreCase(JMS_ENGINE)) {
            return JMS_ENGINE;
        } else if (normalisedParameter.equalsIgnoreCase(MERGE_ENGINE)) {
            return MERGE_ENGINE;
        } else if (normalisedParameter.equalsIgnoreCase(AUTO_DEL)) {
            return AUTO_DEL;
        } else if (normalisedParameter.equalsIgnoreCase(DURABLE)) {
            return DURABLE;
        } else if (normalisedParameter.equalsIgnoreCase(AUTO_MAINT)) {
            return AUTO_MAINT;
        } else if (normalisedParameter.equalsIgnoreCase(HONOUR_CAP)) {
            return HONOUR_CAP;
        } else if (normalisedParameter.equalsIgnoreCase(CACHING)) {
            return CACHING;
        } else if (normalisedParameter.equalsIgnoreCase(CACHE_ON_RELOAD)) {
            return CACHE_ON_RELOAD;
        } else if (normalisedParameter.equalsIgnoreCase(MULTICAST)) {
            return MULTICAST;
        } else if (normalisedParameter.equalsIgnoreCase(SYNC_WRITE)) {
            return SYNC_WRITE;
        } else if (normalisedParameter.equalsIgnoreCase(BATCH_SIZE)) {
            return BATCH_SIZE;
        } else if (normalisedParameter.equalsIgnoreCase(BATCH_TIME)) {
            return BATCH_TIME;
        } else if (normalisedParameter.equalsIgnoreCase(PRIORITY)) {
            return PRIORITY;
        } else if (normalisedParameter.equalsIgnoreCase(STAMP_DICT)) {
            return STAMP_DICT;
        } else if (normalisedParameter.equalsIgnoreCase(SUBJECT)) {
            return SUBJECT;
        } else if (normalisedParameter.equalsIgnoreCase(IS_GROUP_PERMISSION)) {
            return IS_GROUP_PERMISSION;
        } else if (normalisedParameter.equalsIgnoreCase(ACL_FULL)) {
            return ACL_FULL;
        } else if (normalisedParameter.equalsIgnoreCase(ACL_MANAGE)) {
            return ACL_MANAGE;
        } else if (normalisedParameter.equalsIgnoreCase(ACL_POP)) {
            return ACL_POP;
        } else if (normalisedParameter.equalsIgnoreCase(ACL_PUSH)) {
            return ACL_PUSH;
        } else if (normalisedParameter.equalsIgnoreCase(ACL_PURGE)) {
            return ACL_PURGE;
        } else if (normalisedParameter.equalsIgnoreCase(ACL_PEEK)) {
            return ACL_PEEK;
        }
        return normalisedParameter;
    }

    /*
     * Helper method which parses the optArg values related to the ACLs.
     */
    private static nStorePermission parseAvailablePermissions(Map<String, String> optArgs) throws nUMToolMustTerminateException {
        // Starts as null, which is also the value returned when no subject is given.
        nStorePermission result = null;
        // Without a subject the group and ACL keys are left in optArgs untouched, so they are
        // still present when StoreCommon.addOptionalArguments reads the map.
        if (!optArgs.containsKey(SUBJECT)) {
            return result;// return null
        }
        String subject = optArgs.remove(SUBJECT);
        // The group flag is read through StoreCommon.isOptionSet and is then removed whether it
        // was set or not.
        boolean isGroup = StoreCommon.isOptionSet(optArgs, IS_GROUP_PERMISSION);
        optArgs.remove(IS_GROUP_PERMISSION);

        // Starts empty, and each ACL option that isOptionSet reports as set adds one constant. For
        // example, manage and pop together give the set MANAGE and POP, while no ACL option at all
        // leaves the set empty.
        EnumSet<nQueueStorePermission> perms = EnumSet.noneOf(nQueueStorePermission.class);
        if (StoreCommon.isOptionSet(optArgs, ACL_MANAGE))
            perms.add(nQueueStorePermission.MANAGE);
        if (StoreCommon.isOptionSet(optArgs, ACL_FULL))
            perms.add(nQueueStorePermission.FULL_PRIVILEGES);
        if (StoreCommon.isOptionSet(optArgs, ACL_PURGE))
            perms.add(nQueueStorePermission.PURGE);
        if (StoreCommon.isOptionSet(optArgs, ACL_PUSH))
            perms.add(nQueueStorePermission.PUSH);
        if (StoreCommon.isOptionSet(optArgs, ACL_PEEK))
            perms.add(nQueueStorePermission.PEEK);
        if (StoreCommon.isOptionSet(optArgs, ACL_POP))
            perms.add(nQueueStorePermission.POP);

        // All six ACL keys are removed after reading, including those that were not set, so none
        // of them reaches the attribute step.
        for (String permissionOption : Arrays.asList(ACL_FULL, ACL_MANAGE, ACL_PURGE, ACL_POP, ACL_PEEK, ACL_PUSH)) {
            optArgs.remove(permissionOption);
        }
        // The enum set is converted to the single long value that the permission factories take.
        long queuePermissions = nStorePermissionGenerator.getQueuePermissions(perms);
        try {
            // Depending on the group flag, the subject becomes either a group name or a user
            // subject, with the same permission value in both cases.
            result = (isGroup) ? nStorePermission.createForGroup(subject, queuePermissions) : nStorePermission.createForUser(subject, queuePermissions);
        } catch (nIllegalArgumentException e) {
            // A subject the factory rejects is reported with the IllegalPermissionFormat
            // description followed by the exception's own message, and the code is passed to
            // UMToolCommon.exit.
            final int errorCode = ErrorCodes.IllegalPermissionFormat;
            logger.severe(ErrorCodes.getDescription(errorCode));
            logger.severe(e.getMessage());
            UMToolCommon.exit(errorCode);
        }
        return result;
    }
}
