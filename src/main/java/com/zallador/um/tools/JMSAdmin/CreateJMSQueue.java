/*
 * Creates a queue store on a messaging server and binds a JMS queue object for it under the same
 * name in a naming context. `initialise` takes the `rname` and `queuename` entries out of the
 * option map, opens the session and the naming context, and keeps the rest of the map as optional
 * settings. `execute` builds the store attributes and permission from those settings, optionally
 * creates a dead event store, creates the queue, then binds the JMS object. `close` releases the
 * context and the session. The session, queue name, settings map and context are set by
 * `initialise`, so it must run before `execute` or `close` use them.
 */
package com.zallador.um.tools.JMSAdmin;

import com.zalvavio.nirvana.client.nChannelAlreadyExistsException;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zalvavio.nirvana.client.nStorePermission;
import com.zalvavio.nirvana.nJMS.QueueImpl;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.utils.JMSAdminCommon;
import com.zallador.um.tools.utils.StoreCommon;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.naming.Context;

/**
 * Supplies the metadata that the shared tool runner reads (name, description, examples, category,
 * required and optional keys, per-key help and key normalisation) as well as the initialise,
 * execute and close steps.
 */
public class CreateJMSQueue implements UMToolInterface
{
    /**
     * Each constant is a lower-case option key; the two required keys plus the 28 optional ones
     * cover every constant exactly once, and `getNormalisedParameter` maps any casing of a key
     * back to these exact strings.
     */
    public static final String RNAME = "rname";
    public static final String QUEUE_NAME = "queuename";
    public static final String ACL_PEEK = "peek";
    public static final String ACL_POP = "pop";
    public static final String ACL_PUSH = "push";
    public static final String SUBJECT = "subject";
    public static final String IS_GROUP_PERMISSION = "group";
    public static final String ACL_FULL = "fullprivileges";
    public static final String ACL_MANAGE = "manage";
    public static final String ACL_PURGE = "purge";
    public static final String TTL = "ttl";
    public static final String TYPE = "type";
    public static final String MAX_EVENTS = "maxevents";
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
    public static final String FANOUT_ARC_TARGET = "fanoutarchivetarget";
    public static final String PRIORITY = "priority";
    public static final String STAMP_DICT = "stampdictionary";
    public static final String MULTI_FILE_EVENTS_PER_SPINDLE = "multifileeventsperspindle";
    public static final String DEAD_EVENT_STORE="deadeventstore";
    public static final String DEAD_EVENT_STORE_TYPE="deadeventstoretype";
    private Logger logger;
    /**
     * Opened from the `rname` URL in `initialise` and handed back to `nSessionFactory.close` in
     * `close`.
     */
    private nSession session;
    private String queueName;
    /**
     * Refers to the very map passed to `initialise`, with `rname` and `queuename` already removed,
     * so every later step sees only the optional settings.
     */
    private Map<String, String> optArgs;
    /**
     * Assigned last in `initialise`, so it stays null if session creation or context creation
     * throws; `close` checks for that.
     */
    private Context context;

    public CreateJMSQueue()
    {
        super();
    }

    public void execute() throws Exception
    {
        // Store names use slashes where the JMS name uses dots, so "orders.eu.in" becomes the
        // store "orders/eu/in" while the binding below keeps "orders.eu.in"; this needs
        // `queueName` to be set by `initialise`.
        nChannelAttributes attribs = new nChannelAttributes(queueName.replace('.', '/'));
        // A null result means no permission entry was requested, which chooses the plain
        // `createQueue` call below.
        nStorePermission permission = StoreCommon.parseAvailableQueuePermissions(optArgs);
        //Set the attributes
        StoreCommon.addOptionalArguments(attribs, optArgs, logger);
        //Optional arguments for creating the dead event store, if any
        
		if (StoreCommon.deadEventStore != null) {
			// Runs only when `StoreCommon`'s static `deadEventStore` is non-null, using the static
			// type beside it; it comes after `addOptionalArguments` so the attributes passed in
			// already carry the optional settings.
			StoreCommon.createDeadEventStore(session, attribs, StoreCommon.deadEventStoreType);
		}
        
        // Create the queue
        try
        {
            if (permission != null)
            {
                // The permission-taking overload of `createQueue` expects a list, so the single
                // parsed entry is wrapped in a one-element list.
                List<nStorePermission> permList = Arrays.asList(
                        new nStorePermission[] { permission });
                // Creates the queue with the given attributes and the single permission entry.
                session.createQueue(attribs, permList);
            }
            else
            {
                // Without a parsed permission the queue is created from the attributes alone.
                session.createQueue(attribs);
            }
        }
        catch (nChannelAlreadyExistsException e)
        {
            // Only the already-exists case is caught here; any other failure from `createQueue`
            // propagates out of `execute`.
            int exitCode = ErrorCodes.ChannelAlreadyExists;
            // Logs at severe level the error context built for this exit code around a message
            // naming the queue.
            logger.severe(ErrorCodes.getErrorContext(exitCode,new Exception(queueName +" already exists, Please specify vaild queue")));
            // Passes the already-exists code to the shared exit helper.
            UMToolCommon.exit(exitCode);
        }

        // Bind the JMS Queue object
        QueueImpl queue = new QueueImpl(queueName);
        // Under standard JNDI semantics `rebind` replaces any object already bound under this
        // dotted name instead of failing, so rerunning the tool refreshes the binding.
        context.rebind(queueName, queue);
        
        // Execution is done
        logger.fine(this.getToolName() + " has now executed");
    }

    /**
     * Hands a fresh instance and the raw command-line arguments to the shared runner, which drives
     * the tool's lifecycle.
     */
    public static void main(String[] args)
    {
        UMToolCommon.executeTool(new CreateJMSQueue(), args, false);
    }

    /**
     * Order matters: the string of all options is taken first so the log line shows the full
     * input, then the required keys are removed so that only optional settings remain in the map.
     */
    public void initialise(Map<String, String> opts, Logger log) throws Exception
    {
        this.logger = log;

        // Initialise
        String argsStr = opts.toString();
        // Retrieve all the required options
        String rname = opts.remove(RNAME);
        // `rname` comes from `Map.remove`, which yields null when the key is absent, and the
        // session is opened from that value.
        this.session = UMToolCommon.createSession(rname);
        // Removing the key keeps the queue name out of the optional settings that `StoreCommon`
        // later parses.
        this.queueName = opts.remove(QUEUE_NAME);
        // Deal with any optional args for creating the store
        this.optArgs = opts;

        // Prepare JMS client environment for queue creation
        context = JMSAdminCommon.createInitialContext(rname, this.optArgs);
        // Logs at fine level the option string captured before any keys were removed.
        this.logger.fine("We have initialised " + getToolName() + " with: " + argsStr);
    }

    /**
     * The null check covers an `initialise` that threw before the context was assigned; the
     * session is handed to the factory for closing in every case.
     */
    public void close() throws Exception
    {
        if (context != null)
        {
            context.close();
        }
        nSessionFactory.close(this.session);
    }

    /**
     * This string is repeated in log messages, the description and the usage example, so changing
     * it changes all of them.
     */
    public String getToolName()
    {
        return "CreateJMSQueue";
    }

    public String getToolDescription()
    {
        // Builds the help sentence from the tool name.
        return this.getToolName() + " creates a JMS queue with the specified name on the specified session";
    }

    public String[] getToolExamples()
    {
        // Builds one command that sets the two required keys plus `maxevents`, each written as
        // "-key=value".
        String cmd = getToolName() + " -" + RNAME + "=nsp://localhost:9000 -" + QUEUE_NAME + "=queue0 -"
                + CreateJMSQueue.MAX_EVENTS + "=1000";
        String[] examples = { cmd };
        return examples;
    }

    public String getToolCategory()
    {
        // Returns the category label as a fixed string.
        return "8. JMS tools";
    }

    public String[] getToolArgumentsRequired()
    {
        // Only these two keys are removed in `initialise`; everything else stays in the
        // optional-settings map.
        String[] args = { RNAME, QUEUE_NAME };
        return args;
    }

    public String[] getToolArgumentsOptional()
    {
        // The order here is the order in which the optional keys are listed; it does not affect
        // parsing.
        String[] args = { MAX_EVENTS, TTL, TYPE, MERGE_ENGINE, AUTO_DEL, DURABLE, AUTO_MAINT, HONOUR_CAP,
                CACHING, CACHE_ON_RELOAD, MULTICAST, SYNC_WRITE, BATCH_SIZE, BATCH_TIME, FANOUT_ARC_TARGET,
                PRIORITY, STAMP_DICT, SUBJECT, IS_GROUP_PERMISSION, ACL_MANAGE, ACL_FULL, ACL_PURGE,
                ACL_POP, ACL_PEEK, ACL_PUSH, MULTI_FILE_EVENTS_PER_SPINDLE,DEAD_EVENT_STORE,DEAD_EVENT_STORE_TYPE };
        return args;
    }

    /**
     * Uses exact, case-sensitive matching, so a key should pass through `getNormalisedParameter`
     * first; for example "TTL" would fall through to "Unknown Parameter" while "ttl" matches.
     */
    public String getParameterDescription(String param)
    {
        if (param.equals(RNAME))
        {
            return "URL of the session to which the queue will be connected";
        }
        else if (param.equals(QUEUE_NAME))
        {
            return "Name of the queue to be created";
        }
        else if (param.equals(MAX_EVENTS))
        {
            return "Capacity of the new store (default 0)";
        }
        else if (param.equals(TTL))
        {
            return "Time to Live for the new store in milliseconds (default 0)";
        }
        else if (param.equals(TYPE))
        {
            return "Type of the new store (default S)\n" + "R - Reliable (stored in memory), with persistent EIDs\n"
                    + "P - Persistent (stored on disk)\n" + "M - Mixed (allows both memory and persistent events)";
        }
        else if (param.equals(MERGE_ENGINE))
        {
            return "Whether to use the merge style fanout engine";
        }
        else if (param.equals(AUTO_DEL))
        {
            return "Whether the store is auto-deleted upon disconnection of its creator";
        }
        else if (param.equals(DURABLE))
        {
            return "Whether the store is durable (restores after a server restart)";
        }
        else if (param.equals(AUTO_MAINT))
        {
            return "Whether the store will have automatic maintenance as events "
                    + "are being removed";
        }
        else if (param.equals(HONOUR_CAP))
        {
            return "Whether the store capacity setting will prevent publishing of any more data once full";
        }
        else if (param.equals(CACHING))
        {
            return "Whether the server will cache events in memory or will always refer back to "
                    + "the file-backed store";
        }
        else if (param.equals(CACHE_ON_RELOAD))
        {
            return "Whether the server will cache events in memory for fast replay upon restart";
        }
        else if (param.equals(MULTICAST))
        {
            return "Whether multicast is supported on the new store";
        }
        else if (param.equals(SYNC_WRITE))
        {
            return "Whether each write to the store will also call sync on the file system to "
                    + "ensure all data is written to disk";
        }
        else if (param.equals(BATCH_SIZE))
        {
            return "Maximum size of batch written to disk on sync";
        }
        else if (param.equals(BATCH_TIME))
        {
            return "Time for writing data to disk on sync";
        }
        else if (param.equals(FANOUT_ARC_TARGET))
        {
            return "Name of fanout archive target to be configured";
        }
        else if (param.equals(PRIORITY))
        {
            return "The default message priority for events on the new store";
        }
        else if (param.equals(STAMP_DICT))
        {
            return "StampDictionary setting value for the new store";
        }
        else if (param.equals(SUBJECT))
        {
            return "The subject in format user@host for which the permission will be set. In "
                    + "case of a group permission this value will be set as a group name. If "
                    + "this parameter is missing the rest of the parameters related to the "
                    + "permission entry are considered invalid.";
        }
        else if (param.equals(IS_GROUP_PERMISSION))
        {
            return "Whether a group permission entry must be created. Such permissions can be "
                    + "applied during channel creation only for already existing security "
                    + "groups.";
        }
        else if (param.equals(ACL_MANAGE))
        {
            return "Whether the subject or group has permissions to manage ACLs (default is set to false)";
        }
        else if (param.equals(ACL_FULL))
        {
            return "Whether the subject or group has full permissions for this channel (default is set to false)";
        }
        else if (param.equals(ACL_PURGE))
        {
            return "Whether the subject or group has permissions to purge events from the channel (default is set to false)";
        }
        else if (param.equals(ACL_PEEK))
        {
            return "Whether the subject or group has permissions to peek events from this queue (default is set to false)";
        }
        else if (param.equals(ACL_POP))
        {
            return "Whether the subject or group has permissions to pop events from the queue (default is set to false)";
        }
        else if (param.equals(ACL_PUSH))
        {
            return "Whether the subject or group has permissions to push events in the queue (default is set to false)";
        }
        else if (param.equals(MULTI_FILE_EVENTS_PER_SPINDLE))
        {
            return "Number of events that will be stored per individual file for a store (default is 50000)";
        }
        else if (param.equals(DEAD_EVENT_STORE))
        {
            return "Dead event store for the specified topic, dead store to store the events that were expired it's TTL/ channel's TTL or exceeds channel capacity ";
        }
        else if (param.equals(DEAD_EVENT_STORE_TYPE))
        {
            // The key constant is concatenated into the text so the hint "-deadeventstoretype=c"
            // stays in step if the key changes.
            return "Dead event store type, if this is not specified then store type will be \"queue\" by default. If the store type has to be channel then one must specify  -"+DEAD_EVENT_STORE_TYPE+"=c"; 
        }
        // Returned for any key not listed above.
        return "Unknown Parameter";
    }

    /**
     * Matches without regard to case and returns the canonical constant, so "QueueName" becomes
     * "queuename".
     */
    public String getNormalisedParameter(String param)
    {
        if (param.equalsIgnoreCase(RNAME))
        {
            return RNAME;
        }
        else if (param.equalsIgnoreCase(QUEUE_NAME))
        {
            return QUEUE_NAME;
        }
        else if (param.equalsIgnoreCase(MAX_EVENTS))
        {
            return MAX_EVENTS;
        }
        else if (param.equalsIgnoreCase(TTL))
        {
            return TTL;
        }
        else if (param.equalsIgnoreCase(TYPE))
        {
            return TYPE;
        }
        else if (param.equalsIgnoreCase(MERGE_ENGINE))
        {
            return MERGE_ENGINE;
        }
        else if (param.equalsIgnoreCase(AUTO_DEL))
        {
            return AUTO_DEL;
        }
        else if (param.equalsIgnoreCase(DURABLE))
        {
            return DURABLE;
        }
        else if (param.equalsIgnoreCase(AUTO_MAINT))
        {
            return AUTO_MAINT;
        }
        else if (param.equalsIgnoreCase(HONOUR_CAP))
        {
            return HONOUR_CAP;
        }
        else if (param.equalsIgnoreCase(CACHING))
        {
            return CACHING;
        }
        else if (param.equalsIgnoreCase(CACHE_ON_RELOAD))
        {
            return CACHE_ON_RELOAD;
        }
        else if (param.equalsIgnoreCase(MULTICAST))
        {
            return MULTICAST;
        }
        else if (param.equalsIgnoreCase(SYNC_WRITE))
        {
            return SYNC_WRITE;
        }
        else if (param.equalsIgnoreCase(BATCH_SIZE))
        {
            return BATCH_SIZE;
        }
        else if (param.equalsIgnoreCase(BATCH_TIME))
        {
            return BATCH_TIME;
        }
        else if (param.equalsIgnoreCase(FANOUT_ARC_TARGET))
        {
            return FANOUT_ARC_TARGET;
        }
        else if (param.equalsIgnoreCase(PRIORITY))
        {
            return PRIORITY;
        }
        else if (param.equalsIgnoreCase(STAMP_DICT))
        {
            return STAMP_DICT;
        }
        else if (param.equalsIgnoreCase(SUBJECT))
        {
            return SUBJECT;
        }
        else if (param.equalsIgnoreCase(IS_GROUP_PERMISSION))
        {
            return IS_GROUP_PERMISSION;
        }
        else if (param.equalsIgnoreCase(ACL_FULL))
        {
            return ACL_FULL;
        }
        else if (param.equalsIgnoreCase(ACL_MANAGE))
        {
            return ACL_MANAGE;
        }
        else if (param.equalsIgnoreCase(ACL_POP))
        {
            return ACL_POP;
        }
        else if (param.equalsIgnoreCase(ACL_PUSH))
        {
            return ACL_PUSH;
        }
        else if (param.equalsIgnoreCase(ACL_PURGE))
        {
            return ACL_PURGE;
        }
        else if (param.equalsIgnoreCase(ACL_PEEK))
        {
            return ACL_PEEK;
        }
        else if (param.equalsIgnoreCase(MULTI_FILE_EVENTS_PER_SPINDLE))
        {
            return MULTI_FILE_EVENTS_PER_SPINDLE;
        }
        else if (param.equalsIgnoreCase(DEAD_EVENT_STORE))
        {
            return DEAD_EVENT_STORE;
        }
        else if (param.equalsIgnoreCase(DEAD_EVENT_STORE_TYPE))
        {
            return DEAD_EVENT_STORE_TYPE;
        }
        // Unrecognised keys come back unchanged, for example "Foo" stays "Foo", so callers can
        // still report them by their original spelling.
        return param;
    }

}
