/*
 * Command-line tool that creates a store (channel) on a server and binds a JMS topic object for it
 * in a JNDI context. initialise takes rname and channelname out of the parsed argument map, opens
 * an nSession and an initial context from rname, and keeps the remaining keys as store and
 * permission options. initialise must run before execute, because execute reads the session,
 * context, name and options it stores. execute builds channel attributes from the name and hands
 * the leftover options to StoreCommon for permissions and attribute settings. It then optionally
 * creates a dead event store, creates the channel, and rebinds a TopicImpl under the original
 * name. close releases the context and the session.
 */
package com.zallador.um.tools.JMSAdmin;

import com.zalvavio.nirvana.client.nChannelAlreadyExistsException;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zalvavio.nirvana.client.nStorePermission;
import com.zalvavio.nirvana.nJMS.TopicImpl;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.utils.JMSAdminCommon;
import com.zallador.um.tools.utils.StoreCommon;

import java.util.Arrays;
import java.util.Map;
import java.util.logging.Logger;

import javax.naming.Context;

public class CreateJMSTopic implements UMToolInterface
{

	/**
	 * Keys of the argument map, all in lower case. getNormalisedParameter maps any case variant of
	 * a key onto these exact strings. Every key here is listed in getToolArgumentsRequired or
	 * getToolArgumentsOptional and is described in getParameterDescription, so a new option needs
	 * an entry in all three places.
	 */
	public static final String RNAME = "rname";

	public static final String CHAN_NAME = "channelname";

	public static final String SUBJECT = "subject";

	/**
	 * SUBJECT, this flag and the ACL_ keys below stay in the map after initialise, and execute
	 * passes that map to StoreCommon.parseAvailableChannelPermissions.
	 */
	public static final String IS_GROUP_PERMISSION = "group";

	public static final String ACL_FULL = "fullprivileges";

	public static final String ACL_MANAGE = "manage";

	public static final String ACL_PURGE = "purge";

	public static final String ACL_SUBSCRIBE = "subscribe";

	public static final String ACL_PUBLISH = "publish";

	public static final String ACL_NAMED = "named";

	public static final String ACL_GET_LAST_EID = "getlasteid";

	/**
	 * PUB_KEYS through DEAD_EVENT_STORE_TYPE are store settings that stay in the option map, which
	 * execute passes to StoreCommon.addOptionalArguments.
	 */
	public static final String PUB_KEYS = "publishkeys";

	public static final String JMS_ENGINE = "usejmsengine";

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
	
	public static final String DEAD_EVENT_STORE = "deadeventstore";
	
	public static final String DEAD_EVENT_STORE_TYPE = "deadeventstoretype";

	private Logger logger;

	/**
	 * Opened from rname in initialise, used by execute to create the channel, and closed in close.
	 */
	private nSession session;

	/**
	 * Name as given on the command line. execute uses it with dots replaced by slashes for the
	 * store, and unchanged as the JNDI name.
	 */
	private String channelName;

	/**
	 * The parsed arguments with rname and channelname removed, so only optional store and
	 * permission keys remain. The same map object is also handed to createInitialContext.
	 */
	private Map<String, String> optArgs;

	/**
	 * JNDI context that the topic is bound into. It stays null until initialise reaches
	 * createInitialContext, which is why close checks it.
	 */
	private Context context;

	/**
	 * Needs initialise to have run first, since every field it reads is set there.
	 */
	@Override
	public void execute() throws Exception
	{
		// Dots become slashes for the store name: channelname=a.b.c creates store a/b/c, while the
		// JNDI entry below is bound as a.b.c.
		nChannelAttributes cAttrs = new nChannelAttributes(this.channelName.replace('.', '/'));
		// Permissions are parsed from the leftover option map. A null result means no permission
		// entry, and the plain createChannel overload is used instead of passing a one-element
		// list.
		nStorePermission perm = StoreCommon.parseAvailableChannelPermissions(optArgs);
		StoreCommon.addOptionalArguments(cAttrs, this.optArgs, logger);
		// Reads static StoreCommon state after addOptionalArguments has run on the options, so
		// this check must stay below that call. The dead event store is created before the channel
		// itself.
		if(StoreCommon.deadEventStore != null)
		{
			StoreCommon.createDeadEventStore(session, cAttrs, StoreCommon.deadEventStoreType);
		}
		try
		{
			if (perm != null)
			{
				this.session.createChannel(cAttrs, 0L, Arrays.asList(perm));
			}
			else
			{
				this.session.createChannel(cAttrs);
			}
		}
		catch (nChannelAlreadyExistsException e)
		{
			// error code for a channel that already exists
			final int ERR_CODE = ErrorCodes.ChannelAlreadyExists;
			// A channel that already exists is reported with the ChannelAlreadyExists code, which
			// is handed to UMToolCommon.exit rather than rethrown.
			logger.severe(ErrorCodes.getErrorContext(ERR_CODE, new Exception(channelName
					+ " already exists, Please specify vaild channel")));
			UMToolCommon.exit(ERR_CODE);
		}
		// TopicImpl gets the dotted name, not the slash form used for the store.
		TopicImpl t = new TopicImpl(this.channelName);
		// rebind replaces any object already bound under this name, so an earlier JNDI entry with
		// the same name is overwritten without an error.
		this.context.rebind(this.channelName, t);

		logger.fine(getToolName() + " has now executed");
	}

	/**
	 * Hands a fresh instance and the raw arguments to UMToolCommon.executeTool.
	 */
	public static void main(String[] args)
	{
		UMToolCommon.executeTool(new CreateJMSTopic(), args, false);
	}

	@Override
	public void initialise(Map<String, String> optArgs, Logger logger) throws Exception
	{
		this.logger = logger;
		// Captured before any removal, so the log line at the end shows every argument given,
		// including rname and channelname.
		String toString = optArgs.toString();
		// Removing these keys, rather than just reading them, keeps them out of the map that
		// execute passes to StoreCommon. A missing key yields null.
		String rname = optArgs.remove(RNAME);
		this.session = UMToolCommon.createSession(rname);
		this.channelName = optArgs.remove(CHAN_NAME);
		this.optArgs = optArgs;
		// Leftover keys are not checked here; they stay in optArgs for both the context and
		// execute.
		this.context = JMSAdminCommon.createInitialContext(rname, this.optArgs);
		logger.fine("We have initialised " + getToolName() + " with: " + toString);
	}

	@Override
	public void close() throws Exception
	{
		// context is null if initialise stopped before creating it, so it is closed only when
		// present. The session is closed regardless.
		if (this.context != null)
		{
			this.context.close();
		}
		nSessionFactory.close(this.session);

	}

	@Override
	public String getToolName()
	{
		return "CreateJMSTopic";
	}

	@Override
	public String getToolDescription()
	{
		return getToolName() + " creates a JMS topic with the specified name on the specified session";
	}

	@Override
	public String[] getToolExamples()
	{
		return new String[] { getToolName() + " -rname=nsp://localhost:9000 -channelname=channel0" };
	}

	@Override
	public String getToolCategory()
	{
		return "8. JMS tools";
	}

	/**
	 * Only rname and channelname are mandatory, and initialise removes exactly these two from the
	 * map.
	 */
	@Override
	public String[] getToolArgumentsRequired()
	{
		return new String[] { RNAME, CHAN_NAME };
	}

	/**
	 * Matching is exact and case-sensitive, unlike getNormalisedParameter. For example, RName
	 * returns Unknown Parameter here, while getNormalisedParameter first maps it to rname.
	 */
	@Override
	public String getParameterDescription(String parameterName)
	{
		if (parameterName.equals(RNAME))
		{
			return "URL of the session to which the channel will be connected";
		}
		else if (parameterName.equals(CHAN_NAME))
		{
			return "Name of the channel to be created";
		}
		else if (parameterName.equals(MAX_EVENTS))
		{
			return "Capacity of the new store (default 0)";
		}
		else if (parameterName.equals(TTL))
		{
			return "Time to Live for the new store in milliseconds (default 0)";
		}
		else if (parameterName.equals(TYPE))
		{
			return "Type of the new store (default S)\n" + "R - Reliable (stored in memory), with persistent EIDs\n"
					+ "P - Persistent (stored on disk)\n" + "M - Mixed (allows both memory and persistent events)";
		}
		else if (parameterName.equals(PUB_KEYS))
		{
			return "Set of publish keys for the new store (default null)\n" + "Multiple pairs - each pair is separated by a ';'\n"
					+ "Pairs - each name and depth is separated by a ','\n" + " e.g. name,depth;name2,depth2";
		}
		else if (parameterName.equals(JMS_ENGINE))
		{
			return "Whether to use the JMS style fanout engine";
		}
		else if (parameterName.equals(MERGE_ENGINE))
		{
			return "Whether to use the merge style fanout engine";
		}
		else if (parameterName.equals(AUTO_DEL))
		{
			return "Whether the store is auto-deleted upon disconnection of its creator";
		}
		else if (parameterName.equals(DURABLE))
		{
			return "Whether the store is durable (restores after a server restart)";
		}
		else if (parameterName.equals(AUTO_MAINT))
		{
			return "Whether the store will have automatic maintenance as events are being removed";
		}
		else if (parameterName.equals(HONOUR_CAP))
		{
			return "Whether the store capacity setting will prevent publishing of any more data once full";
		}
		else if (parameterName.equals(CACHING))
		{
			return "Whether the server will cache events in memory or will always refer back to the file-backed store";
		}
		else if (parameterName.equals(CACHE_ON_RELOAD))
		{
			return "Whether the server will cache events in memory for fast replay upon restart";
		}
		else if (parameterName.equals(MULTICAST))
		{
			return "Whether multicast is supported on the new store";
		}
		else if (parameterName.equals(SYNC_WRITE))
		{
			return "Whether each write to the store will also call sync on the file system to ensure all data is written to disk";
		}
		else if (parameterName.equals(BATCH_SIZE))
		{
			return "Maximum size of batch written to disk on sync";
		}
		else if (parameterName.equals(BATCH_TIME))
		{
			return "Time for writing data to disk on sync";
		}
		else if (parameterName.equals(FANOUT_ARC_TARGET))
		{
			return "Name of fanout archive target to be configured";
		}
		else if (parameterName.equals(PRIORITY))
		{
			return "The default message priority for events on the new store";
		}
		else if (parameterName.equals(STAMP_DICT))
		{
			return "StampDictionary setting value for the new store";
		}
		else if (parameterName.equals(SUBJECT))
		{
			return "The subject in format user@host for which the permission will be set. "
					+ "In case of a group permission this value will be set as a group name. "
					+ "If this parameter is missing the rest of the parameters related to the permission entry are considered invalid.";
		}
		else if (parameterName.equals(IS_GROUP_PERMISSION))
		{
			return "Whether a group permission entry must be created. Such permissions can be applied during channel creation only for already existing security groups.";
		}
		else if (parameterName.equals(ACL_MANAGE))
		{
			return "Whether the subject or group has permissions to manage ACLs (default is set to false)";
		}
		else if (parameterName.equals(ACL_FULL))
		{
			return "Whether the subject or group has full permissions for this channel (default is set to false)";
		}
		else if (parameterName.equals(ACL_PUBLISH))
		{
			return "Whether the subject or group has permissions to publish events to this channel (default is set to false)";
		}
		else if (parameterName.equals(ACL_SUBSCRIBE))
		{
			return "Whether the subject or group has permissions to subscribe to the channel (default is set to false)";
		}
		else if (parameterName.equals(ACL_PURGE))
		{
			return "Whether the subject or group has permissions to purge events from the channel (default is set to false)";
		}
		else if (parameterName.equals(ACL_GET_LAST_EID))
		{
			return "Whether the subject or group has permissions to get last event id (default is set to false)";
		}
		else if (parameterName.equals(ACL_NAMED))
		{
			return "Whether the subject or group has permissions to use named subscription on the channel (default is set to false)";
		}
		else if(parameterName.equals(MULTI_FILE_EVENTS_PER_SPINDLE))
		{
			return "Number of events that will be stored per individual file for a store (default is 50000)";
		}else if(parameterName.equals(DEAD_EVENT_STORE))
		{
			return "Dead event store for the specified topic, dead store to store the events that were expired it's TTL/ channel's TTL or exceeds channel capacity ";
		}else if(parameterName.equals(DEAD_EVENT_STORE_TYPE))
		{
			return "Dead event store type, if this is not specified then store type will be \"queue\" by default. If the store type has to be channel then one must specify "
					+ " -"+DEAD_EVENT_STORE_TYPE+"=c";
		}
		// Any name not matched above falls through to this text.
		return "Unknown Parameter";	
	}

	@Override
	public String getNormalisedParameter(String parameterName)
	{
		// Case-insensitive lookup that returns the canonical lower-case key; for example,
		// ChannelName becomes channelname. A name that matches no key is returned unchanged.
		if (parameterName.equalsIgnoreCase(RNAME))
			return RNAME;
		else if (parameterName.equalsIgnoreCase(CHAN_NAME))
			return CHAN_NAME;
		else if (parameterName.equalsIgnoreCase(MAX_EVENTS))
			return MAX_EVENTS;
		else if (parameterName.equalsIgnoreCase(SYNC_WRITE))
			return SYNC_WRITE;
		else if (parameterName.equalsIgnoreCase(TTL))
			return TTL;
		else if (parameterName.equalsIgnoreCase(TYPE))
			return TYPE;
		else if (parameterName.equalsIgnoreCase(PUB_KEYS))
			return PUB_KEYS;
		else if (parameterName.equalsIgnoreCase(JMS_ENGINE))
			return JMS_ENGINE;
		else if (parameterName.equalsIgnoreCase(MERGE_ENGINE))
			return MERGE_ENGINE;
		else if (parameterName.equalsIgnoreCase(AUTO_DEL))
			return AUTO_DEL;
		else if (parameterName.equalsIgnoreCase(DURABLE))
			return DURABLE;
		else if (parameterName.equalsIgnoreCase(AUTO_MAINT))
			return AUTO_MAINT;
		else if (parameterName.equalsIgnoreCase(HONOUR_CAP))
			return HONOUR_CAP;
		else if (parameterName.equalsIgnoreCase(CACHING))
			return CACHING;
		else if (parameterName.equalsIgnoreCase(CACHE_ON_RELOAD))
			return CACHE_ON_RELOAD;
		else if (parameterName.equalsIgnoreCase(MULTICAST))
			return MULTICAST;
		else if (parameterName.equalsIgnoreCase(BATCH_SIZE))
			return BATCH_SIZE;
		else if (parameterName.equalsIgnoreCase(BATCH_TIME))
			return BATCH_TIME;
		else if (parameterName.equalsIgnoreCase(FANOUT_ARC_TARGET))
			return FANOUT_ARC_TARGET;
		else if (parameterName.equalsIgnoreCase(PRIORITY))
			return PRIORITY;
		else if (parameterName.equalsIgnoreCase(STAMP_DICT))
			return STAMP_DICT;
		else if (parameterName.equalsIgnoreCase(SUBJECT))
			return SUBJECT;
		else if (parameterName.equalsIgnoreCase(IS_GROUP_PERMISSION))
			return IS_GROUP_PERMISSION;
		else if (parameterName.equalsIgnoreCase(ACL_FULL))
			return ACL_FULL;
		else if (parameterName.equalsIgnoreCase(ACL_MANAGE))
			return ACL_MANAGE;
		else if (parameterName.equalsIgnoreCase(ACL_PUBLISH))
			return ACL_PUBLISH;
		else if (parameterName.equalsIgnoreCase(ACL_PURGE))
			return ACL_PURGE;
		else if (parameterName.equalsIgnoreCase(ACL_NAMED))
			return ACL_NAMED;
		else if (parameterName.equalsIgnoreCase(ACL_SUBSCRIBE))
			return ACL_SUBSCRIBE;
		else if (parameterName.equalsIgnoreCase(ACL_GET_LAST_EID))
			return ACL_GET_LAST_EID;
		else if (parameterName.equalsIgnoreCase(MULTI_FILE_EVENTS_PER_SPINDLE))
			return MULTI_FILE_EVENTS_PER_SPINDLE;
		else if(parameterName.equalsIgnoreCase(DEAD_EVENT_STORE))
			return DEAD_EVENT_STORE;
		else if(parameterName.equalsIgnoreCase(DEAD_EVENT_STORE_TYPE))
			return DEAD_EVENT_STORE_TYPE;
		else
			return parameterName;
	}

	/**
	 * Every key constant except rname and channelname, which getToolArgumentsRequired lists.
	 */
	@Override
	public String[] getToolArgumentsOptional()
	{
		return new String[] { MAX_EVENTS, TTL, TYPE, PUB_KEYS, JMS_ENGINE, MERGE_ENGINE, AUTO_DEL, DURABLE, AUTO_MAINT,
				HONOUR_CAP, CACHING, CACHE_ON_RELOAD, MULTICAST, SYNC_WRITE, BATCH_SIZE, BATCH_TIME, FANOUT_ARC_TARGET,
				PRIORITY, STAMP_DICT, SUBJECT, IS_GROUP_PERMISSION, ACL_MANAGE, ACL_PUBLISH, ACL_SUBSCRIBE, ACL_PURGE,
				ACL_FULL, ACL_GET_LAST_EID, ACL_NAMED, MULTI_FILE_EVENTS_PER_SPINDLE, DEAD_EVENT_STORE, DEAD_EVENT_STORE_TYPE };
	}

}
