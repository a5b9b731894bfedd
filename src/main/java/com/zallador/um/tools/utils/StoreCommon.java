/*
 * Turns user-supplied option maps into store settings. addOptionalArguments walks a key/value map,
 * matches each key case-insensitively against the keyword constants and applies it to an
 * nChannelAttributes or its properties; the two dead-event-store keys are instead recorded in
 * public static fields. createDeadEventStore later reads the deadEventStore field, so a name must
 * have been recorded there before it is called. The two permission parsers consume subject, group
 * and ACL flags from a map, removing them as they go, and build one nStorePermission for a user or
 * a group. Invalid input is logged and its error code is passed to UMToolCommon.exit.
 */
package com.zallador.um.tools.utils;

import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nChannelPublishKeys;
import com.zalvavio.nirvana.client.nChannelStorePermission;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.client.nQueueStorePermission;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nStorePermission;
import com.zalvavio.nirvana.client.nStorePermissionGenerator;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.ToolUtilsCommonBase;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.nUMToolMustTerminateException;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Common functionality needed for tools dealing with nStores, dead store etc
 */
public class StoreCommon extends ToolUtilsCommonBase {
	/**
	 * Option keywords for addOptionalArguments, compared with equalsIgnoreCase, so "MaxEvents" and
	 * "MAXEVENTS" both match MAX_EVENTS.
	 */
	private static final String MAX_EVENTS="maxevents";
	private static final String TTL="ttl";
	private static final String TYPE="type";
	private static final String DURABLE="isdurable";
	private static final String SYNC_WRITE="synceachwrite";
	private static final String MULTI_FILE_EVENTS_PER_SPINDLE="multifileeventsperspindle";
	private static final String BATCH_SIZE="syncbatchsize";
	private static final String BATCH_TIME="syncbatchtime";
	private static final String PRIORITY="priority";
	private static final String STAMP_DICT="stampdictionary";
	private static final String AUTO_MAINT="isautomaintenance";
	private static final String HONOUR_CAP="honourcapacity";
	private static final String CACHING="enablecaching";
	private static final String CACHE_ON_RELOAD="cacheonreload";
	private static final String MULTICAST="enablemulticast";
	private static final String PUB_KEYS="publishkeys";
	private static final String JMS_ENGINE="usejmsengine";
	private static final String MERGE_ENGINE="usemergeengine";
	private static final String AUTO_DEL="isautodelete";
	private static final String DEAD_EVENT_STORE="deadeventstore";
	private static final String DEAD_EVENT_STORE_TYPE="deadeventstoretype";
    public final static String READ_BUFF="enablereadbuffering";
    public final static String BUFF_SIZE="readbuffersize";
	
	/**
	 * Permission keywords, looked up through isOptionSet with exact, case-sensitive map keys,
	 * unlike the case-insensitive matching in addOptionalArguments.
	 */
	private static final String SUBJECT="subject";
	private static final String IS_GROUP_PERMISSION="group";
	private static final String ACL_FULL="fullprivileges";
	private static final String ACL_MANAGE="manage";
	private static final String ACL_PURGE="purge";
	private static final String ACL_SUBSCRIBE="subscribe";
	private static final String ACL_PUBLISH="publish";
	private static final String ACL_NAMED="named";
	private static final String ACL_GET_LAST_EID="getlasteid";
	//Queue only
	private static final String ACL_PEEK="peek";
	private static final String ACL_POP="pop";
	private static final String ACL_PUSH="push";

	/**
	 * Static and shared by all callers: stays null until addOptionalArguments sees the
	 * deadeventstore key, and createDeadEventStore uses it as the name of the store to find or
	 * create.
	 */
	public static String deadEventStore;

	/**
	 * Recorded from the deadeventstoretype key; an empty value is stored as "C".
	 */
	public static String deadEventStoreType;

	private StoreCommon()
	{
		// Throwing here means the class can only be used through its static members.
		throw new IllegalStateException("Instantiating utility class.");
	}
	
	/**
	 * Configures the nChannelAttributes with the optional arguments entered by the user
	 */
	public static void addOptionalArguments(nChannelAttributes attrs, Map<String,String> additionalArguments,Logger logger) throws nUMToolMustTerminateException{
		// A null map means no options were given, and the attributes are left unchanged.
		if (additionalArguments==null)
			return;
		for (Map.Entry<String, String> entry : additionalArguments.entrySet()) {
			try {	
				String key=entry.getKey();
				// Integer.parseInt and Long.parseLong throw NumberFormatException on non-numeric
				// values, which the nIllegalArgumentException handler below does not catch, so it
				// reaches the caller.
				if (key.equalsIgnoreCase(MAX_EVENTS)) {
					attrs.setMaxEvents(Integer.parseInt(entry.getValue()));
				}
				else if (key.equalsIgnoreCase(TTL)) {
					attrs.setTTL(Long.parseLong(entry.getValue()));
				}
				else if (key.equalsIgnoreCase(TYPE)) {
					String type=entry.getValue();
					// Letters are matched ignoring case and mapped R→1, P→2, M→3; any other value
					// is reported as IllegalChannelType.
					if (type.equalsIgnoreCase("R")){
						attrs.setType(1);
					}	
					else if (type.equalsIgnoreCase("P")){
						attrs.setType(2);
					}
					else if (type.equalsIgnoreCase("M")){
						attrs.setType(3);
					}
					else{
						int retval=ErrorCodes.IllegalChannelType;
						getLogger().severe(ErrorCodes.getDescription(retval));
						UMToolCommon.exit(retval);
					}
						
				}
				else if (key.equalsIgnoreCase(PUB_KEYS)){
					// Expects "name,size;name,size"; see parseKeys for how each segment is split.
					attrs.setPublishKeys(parseKeys(entry.getValue(),logger));
				}
				else if (key.equalsIgnoreCase(JMS_ENGINE))
					attrs.useJMSEngine(Boolean.parseBoolean(entry.getValue()));
				else if (key.equalsIgnoreCase(MERGE_ENGINE))
					attrs.useMergeEngine(Boolean.parseBoolean(entry.getValue()));
				else if (key.equalsIgnoreCase(AUTO_DEL))
					attrs.setAutoDelete(Boolean.parseBoolean(entry.getValue()));
				else if (key.equalsIgnoreCase(DURABLE))
					attrs.setDurable(Boolean.parseBoolean(entry.getValue()));
				else if (key.equalsIgnoreCase(AUTO_MAINT))
					attrs.getProperties().setPerformAutomaticMaintenance(Boolean.parseBoolean(entry.getValue()));
				else if (key.equalsIgnoreCase(HONOUR_CAP))
					attrs.getProperties().setHonorCapacityWhenFull(Boolean.parseBoolean(entry.getValue()));
				else if (key.equalsIgnoreCase(CACHING))
					attrs.getProperties().setEnableCaching(Boolean.parseBoolean(entry.getValue()));
				else if (key.equalsIgnoreCase(CACHE_ON_RELOAD))
					attrs.getProperties().setCacheOnReload(Boolean.parseBoolean(entry.getValue()));
				else if (key.equalsIgnoreCase(MULTICAST))
					attrs.getProperties().enableMulticast(Boolean.parseBoolean(entry.getValue()));
				else if (key.equalsIgnoreCase(SYNC_WRITE))
					attrs.getProperties().setSyncOnEachWrite(Boolean.parseBoolean(entry.getValue()));
				else if (key.equalsIgnoreCase(BATCH_SIZE))
					attrs.getProperties().setSyncMaxBatchSize(Integer.parseInt(entry.getValue()));
				else if (key.equalsIgnoreCase(BATCH_TIME))
					attrs.getProperties().setSyncBatchTime(Integer.parseInt(entry.getValue()));
				else if (key.equalsIgnoreCase(PRIORITY))
					attrs.getProperties().setPriority(Integer.parseInt(entry.getValue()));
				else if (key.equalsIgnoreCase(STAMP_DICT))
					attrs.getProperties().setStampDictionary(Integer.parseInt(entry.getValue()));
				else if (key.equalsIgnoreCase(MULTI_FILE_EVENTS_PER_SPINDLE))
					attrs.getProperties().setMultiFileEventsPerSpindle(Integer.parseInt(entry.getValue()));
				else if (key.equalsIgnoreCase(DEAD_EVENT_STORE))
					deadEventStore=entry.getValue();
				else if (key.equalsIgnoreCase(DEAD_EVENT_STORE_TYPE))
					deadEventStoreType=entry.getValue().isEmpty()?"C":entry.getValue();
				else
				{
					// Every key not matched by a branch above ends up here, and the offending key
					// is logged as context.
					int retval=ErrorCodes.InvalidArgumentKeyword;
					getLogger().severe(ErrorCodes.getErrorContext(retval, key));
					UMToolCommon.exit(retval);
				}
			} catch (nIllegalArgumentException e) {
				// Rejections thrown by the attribute setters are turned into tool error codes, and
				// the key whose value failed is logged with them.
				int retval=ErrorCodes.getErrorType(e) ;
				getLogger().severe(ErrorCodes.getErrorContext(retval, entry.getKey()));
				
				UMToolCommon.exit(retval);
			}
		}
	}
	
	
	/**
	 * A flag is only set if there is an associated key in the map and its value parses as true
	 */
	public static boolean isOptionSet(Map<String,String> argMap, String key)
	{
		// Returns false when the key is missing or its value is anything other than "true" in any
		// case. For example, "TRUE" gives true, while "yes" or "1" give false.
		return argMap.containsKey(key) && Boolean.parseBoolean(argMap.get(key));
	}
	/**
	 * Splits on ';' into segments, then splits each segment on ','. The first part becomes the key
	 * name and the second its integer size. For example, "id,10;region,5" yields ("id",10) and
	 * ("region",5), and "a,1,2" yields ("a",1) because extra parts are ignored. A segment without
	 * a comma is rejected, and so is "a,", because split drops the trailing empty part and leaves
	 * only one element, which causes the caught index exception.
	 */
	private static nChannelPublishKeys[] parseKeys(String commandKeys,Logger logger) throws nIllegalArgumentException, nUMToolMustTerminateException{
		String[] pubKeys=commandKeys.split(";");
		String[] keys=new String[pubKeys.length];
		int[] sizes=new int[pubKeys.length];
		for (int i=0; i<pubKeys.length;i++)
		{
			if (!pubKeys[i].contains(","))
			{
				int retval=ErrorCodes.IllegalArgument;
				logger.severe(ErrorCodes.getDescription(retval));
				UMToolCommon.exit(retval);
			}
			String[] subKeys=pubKeys[i].split(",");
			try
			{
				keys[i]=subKeys[0];
				sizes[i]=Integer.parseInt(subKeys[1]);
			}
			catch (ArrayIndexOutOfBoundsException ex)
			{
				int retval=ErrorCodes.IllegalArgument;
				logger.severe(ErrorCodes.getDescription(retval));
				UMToolCommon.exit(retval);
			}
			
		}
		// The library objects are built in a second pass, only after every segment has been parsed
		// into the two parallel arrays.
		nChannelPublishKeys[] cPubKeys=new nChannelPublishKeys[keys.length];
		for (int i=0; i<keys.length;i++)
			cPubKeys[i]=new nChannelPublishKeys(keys[i],sizes[i]);
		return cPubKeys;
	}
	
	/**Examines all the possible channel permission flags for inclusion and adds them to the set.
	 * Returns the resulting permission for the subject, or null if no subject is given */
	public static nStorePermission parseAvailableChannelPermissions(Map<String,String> paramMap) throws nUMToolMustTerminateException
	{
		/*
		 * Subject is mandatory if any other permissions are entered
		 */
		if (!paramMap.containsKey(SUBJECT))
		{
			return null;
		}
		
		
		// remove both reads the subject and consumes it. Each key this method handles is removed,
		// so only keys it did not handle are left in the caller's map.
		final String subject=paramMap.remove(SUBJECT);
		
		// If the group flag is absent or not "true", the permission is created for a user.
		final boolean isGroupPermission=isOptionSet(paramMap,IS_GROUP_PERMISSION);
		paramMap.remove(IS_GROUP_PERMISSION);
		// Starts empty, so a subject with no true flags still yields a permission built from an
		// empty set.
		Set<nChannelStorePermission> chosenPermissions=EnumSet.noneOf(nChannelStorePermission.class);
		
		
		
		if (isOptionSet(paramMap,ACL_MANAGE))
			chosenPermissions.add(nChannelStorePermission.MANAGE);
		
		if (isOptionSet(paramMap,ACL_FULL))
			chosenPermissions.add(nChannelStorePermission.FULL_PRIVILEGES);
		
		if (isOptionSet(paramMap,ACL_PURGE))
			chosenPermissions.add(nChannelStorePermission.PURGE);
		
		
		if (isOptionSet(paramMap,ACL_SUBSCRIBE))
			chosenPermissions.add(nChannelStorePermission.SUBSCRIBE);
		
		if (isOptionSet(paramMap,ACL_PUBLISH))
			chosenPermissions.add(nChannelStorePermission.PUBLISH);
		
		if (isOptionSet(paramMap,ACL_GET_LAST_EID))
			chosenPermissions.add(nChannelStorePermission.LAST_EID);
		
		if (isOptionSet(paramMap,ACL_NAMED))
			chosenPermissions.add(nChannelStorePermission.NAMED);
		
		// Removes every channel ACL key, whether its value was true or false. Queue-only keys such
		// as push, peek and pop stay in the map.
		List<String> allPermissions=Arrays.asList(ACL_FULL,ACL_MANAGE,ACL_GET_LAST_EID,ACL_NAMED,ACL_PUBLISH,ACL_SUBSCRIBE,ACL_PURGE);
		for (String perm:allPermissions)
			paramMap.remove(perm);
		
		// The library folds the chosen enum values into one long value that is passed to the
		// permission factory.
		long compoundPermission=nStorePermissionGenerator.getChannelPermissions(chosenPermissions);
		
		try
		{
			return isGroupPermission ? nStorePermission.createForGroup(subject, compoundPermission): nStorePermission.createForUser(subject, compoundPermission);
		}
		catch (com.zalvavio.nirvana.base.nIllegalArgumentException ex)
		{
			// A subject the library rejects is reported as IllegalPermissionFormat, and the
			// library's own message is logged as well.
			int retval=ErrorCodes.IllegalPermissionFormat;
			getLogger().severe(ErrorCodes.getDescription(retval));
			getLogger().severe(ex.getMessage());
			UMToolCommon.exit(retval);
		}
		// Reached only if UMToolCommon.exit returns instead of throwing.
		return null;

	}
	
	
	
	
	
	/**Builds a queue permission if any of the rights are entered.*/
	public static nStorePermission parseAvailableQueuePermissions(Map<String,String> paramMap) throws nUMToolMustTerminateException
	{
		/*
		 * Subject is mandatory if any other permissions are entered
		 */
		if (!paramMap.containsKey(SUBJECT))
		{
			return null;
		}
		
		
		// Follows the same steps as the channel version, but reads the queue flags push, peek and
		// pop in place of publish, subscribe, getlasteid and named.
		final String subject=paramMap.remove(SUBJECT);
		
		final boolean isGroupPermission=isOptionSet(paramMap,IS_GROUP_PERMISSION);
		paramMap.remove(IS_GROUP_PERMISSION);
		Set<nQueueStorePermission> chosenPermissions=EnumSet.noneOf(nQueueStorePermission.class);
		
		
		
		if (isOptionSet(paramMap,ACL_MANAGE))
			chosenPermissions.add(nQueueStorePermission.MANAGE);
		
		if (isOptionSet(paramMap,ACL_FULL))
			chosenPermissions.add(nQueueStorePermission.FULL_PRIVILEGES);
		
		if (isOptionSet(paramMap,ACL_PURGE))
			chosenPermissions.add(nQueueStorePermission.PURGE);
		
		
		if (isOptionSet(paramMap,ACL_PUSH))
			chosenPermissions.add(nQueueStorePermission.PUSH);
		
		if (isOptionSet(paramMap,ACL_PEEK))
			chosenPermissions.add(nQueueStorePermission.PEEK);
		
		if (isOptionSet(paramMap,ACL_POP))
			chosenPermissions.add(nQueueStorePermission.POP);
	
		
		// Removes only the queue ACL keys, so channel-only keys such as publish or named stay in
		// the map.
		List<String> allPermissions=Arrays.asList( ACL_FULL, ACL_MANAGE,ACL_PURGE,ACL_POP,ACL_PEEK,ACL_PUSH);
		for (String perm:allPermissions)
			paramMap.remove(perm);
		
		// Builds the queue form of the combined permission value, which both factories below
		// receive.
		long compoundPermission=nStorePermissionGenerator.getQueuePermissions(chosenPermissions);
		
		try
		{
			return isGroupPermission ? nStorePermission.createForGroup(subject, compoundPermission): nStorePermission.createForUser(subject, compoundPermission);
		}
		catch (com.zalvavio.nirvana.base.nIllegalArgumentException ex)
		{
			int retval=ErrorCodes.IllegalPermissionFormat;
			getLogger().severe(ErrorCodes.getDescription(retval));
			getLogger().severe(ex.getMessage());
			UMToolCommon.exit(retval);
		}
		return null;

	}
	
	
	/**Finds or creates the dead event store and sets it as the dead event handler of the attributes*/
	public static nChannelAttributes createDeadEventStore(nSession thisSession,nChannelAttributes nca,String msgType) throws Exception{
		//In this case reference an nChannel
		if (msgType!=null && msgType.equalsIgnoreCase("C"))
		{
			// This branch runs only for msgType "C" in any case; a null or any other type takes
			// the queue branch below.
			nChannel des=null;
			
			try
			{
				// Tries a lookup first and creates the store only when nChannelNotFoundException
				// reports that it does not exist. The name comes from the static deadEventStore
				// field.
				des=thisSession.findChannel(new nChannelAttributes(deadEventStore));
			}
			catch (nChannelNotFoundException ex)
			{
				des=thisSession.createChannel(new nChannelAttributes(deadEventStore));
			}
		

			// The handler is set only when the find or create produced a store.
			if (des!=null)
				nca.setDeadEventHandler(des);
			
		}
		else
		{
			// The queue branch follows the same find-then-create sequence, and it also relies on
			// nChannelNotFoundException to signal a missing queue.
			nQueue des=null;
			
			try
			{
				des=thisSession.findQueue(new nChannelAttributes(deadEventStore));
			}
			catch (nChannelNotFoundException ex)
			{
				des=thisSession.createQueue(new nChannelAttributes(deadEventStore));
			}
		
			if (des!=null)
				nca.setDeadEventHandler(des);
		}
		
		// Returns the same attributes object it received, now modified in place.
		return nca;
	}
	

	

}
