/*
 * Checks that every channel and queue store defined in XML realm exports is configured the same
 * way on all the other realms. initialiseRealmNodes must run before call, because call and both
 * helpers read realmNodes. call walks each realm's channels and then its queues. The first time a
 * store name appears, the store is compared against every other realm: attribute differences
 * become WARN lines, a store missing elsewhere becomes an ERROR line, and store property
 * differences become ERROR lines. A Result carrying the report is returned only when some line was
 * added; otherwise call returns null.
 */
package com.zallador.um.tools.healthchecker.xmlchecker.cluster;

import com.zalvavio.nirvana.nAdminAPI.xml.ChannelAttributesEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.ChannelEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaRealm;
import com.zalvavio.nirvana.nAdminAPI.xml.QueueEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.StorePropertiesEntry;
import com.zallador.um.tools.healthchecker.ExecutionMode;
import com.zallador.um.tools.healthchecker.Result;
import com.zallador.um.tools.healthchecker.fixsets.FixExecutionMode;
import com.zallador.um.tools.healthchecker.xmlchecker.XMLCheck;

import java.util.HashMap;
import java.util.Map;

/**
 * Class which checks the queues and topics for the realms and compares store
 * properties across realms.
 * @see XMLCheck
 * @see ExecutionMode
 */
@FixExecutionMode(modes = {ExecutionMode.DEFAULT, ExecutionMode.ALL})
public class XMLStoreMismatchCheck implements XMLCheck
{
	// Set by initialiseRealmNodes. Both helpers rescan the whole array for every store, so the
	// cost grows with realms times stores.
	private com.zalvavio.nirvana.nAdminAPI.xml.NirvanaRealm[] realmNodes;
	// Written as the first line of the report and also returned by getCheckHeaderMsg. It contains
	// neither WARN nor ERROR, so it cannot trigger a Result by itself.
	final static String CHECK_HEADER_MSG = "XML STORE MISMATCHES CHECK";

	@Override
	public String getCheckName() {
		return "StoreMismatchCheck";
	}

	@Override
	public String getCheckDescription() {
		return "Check if stores are coherent across all the XML nodes.";
	}

	@Override
	public void initialiseRealmNodes(com.zalvavio.nirvana.nAdminAPI.xml.NirvanaRealm[] realmNodes) {
		// The array is kept as given. call reads it later, not at this point.
		this.realmNodes = realmNodes;
	}

	@Override
	public Result call()  {
		final StringBuilder stringbuilder = new StringBuilder(); 
		// With zero or one realm there is nothing to compare, and the result is null, the same as
		// a clean run.
		if (realmNodes.length < 2){
			return null; 
		}
		stringbuilder.append(CHECK_HEADER_MSG + "\n"); 
		ChannelAttributesEntry attribs; 
		// Keyed by store name only. The first realm in array order that lists a store becomes the
		// reference, and later realms with that name are skipped, because the helpers already
		// compared the reference against all of them. Channels and queues share the map, so a
		// queue named like a channel is not checked again. Example: R1 and R2 both hold "orders",
		// so it is checked once, from R1. A store held only by R2 is checked from R2, and R1 is
		// reported as missing it.
		Map<String, ChannelAttributesEntry> channels = new HashMap<String, ChannelAttributesEntry>(); 
		for (NirvanaRealm realm: realmNodes){
			if (realm.getChannelSet() != null){
				for (ChannelEntry entry : realm.getChannelSet().getChannelEntry()){
					attribs = entry.getChannelAttributesEntry(); 
					if (attribs != null && channels.containsKey(attribs.getName()) == false){
						channels.put(attribs.getName(), attribs); 
						stringbuilder.append(checkStoreAttributes(realm.getName(),attribs)); 
						stringbuilder.append(checkStoreProperties(realm.getName(),attribs.getName(), entry.getStorePropertiesEntry()));
					}	
				}
			}
			if (realm.getQueueSet() != null){
				for (QueueEntry entry : realm.getQueueSet().getQueueEntry()){
					attribs = entry.getChannelAttributesEntry(); 
					if (attribs != null && channels.containsKey(attribs.getName()) == false){
						channels.put(attribs.getName(), attribs); 
						stringbuilder.append(checkStoreAttributes(realm.getName(),attribs)); 
						stringbuilder.append(checkStoreProperties(realm.getName(),attribs.getName(), entry.getStorePropertiesEntry()));
					}	
				}
			}
		}

		// The decision rests on the text markers the helpers write, so any new report line must
		// start with WARN or ERROR to be counted.
		if (stringbuilder.toString().contains("WARN")||(stringbuilder.toString().contains("ERROR"))) 
		{
			return new Result(stringbuilder.toString());
		}
		else return null;
	}

	/**
	 * Checks attributes for a store
	 * @param realmName
	 * @param attribs
	 * @return A log to be added to the check report
	 */
	private String checkStoreAttributes(final String realmName, final ChannelAttributesEntry attribs){
		final StringBuilder temp = new StringBuilder(); 
		NirvanaRealm realm; 
		ChannelAttributesEntry realmAtts;
		// Realms are told apart by name, so any node whose name equals realmName is skipped as the
		// reference realm.
		for(int count = 0; count < realmNodes.length; count++){
			realm = realmNodes[count]; 
			realmAtts = null; 
			if (realm.getName().equals(realmName) == false){
				if (realm.getChannelSet() != null){
					for (ChannelEntry entry : realm.getChannelSet().getChannelEntry()){
						if (entry.getChannelAttributesEntry() != null && entry.getChannelAttributesEntry().getName().equals(attribs.getName())){
							realmAtts = entry.getChannelAttributesEntry(); 
							break; 
						}	
					}
				}
				// Queues are searched only when no channel matched, so a channel entry with the
				// name wins over a queue entry.
				if (realm.getQueueSet() != null && realmAtts == null){
					for (QueueEntry entry : realm.getQueueSet().getQueueEntry()){
						if (entry.getChannelAttributesEntry() != null && entry.getChannelAttributesEntry().getName().equals(attribs.getName())){
							realmAtts = entry.getChannelAttributesEntry(); 
							break; 
						}	
					}
				}
			}
			else continue; 

			// Six attributes are compared with equals on the reference realm's values. Each
			// difference adds one WARN line, with the other realm listed first and the reference
			// realm second.
			if (realmAtts != null){

				if (attribs.getTTL().equals(realmAtts.getTTL()) == false){
					temp.append("WARN: Store (" + attribs.getName() + ") TTL mismatch [" 
							+ realm.getName() + "] does not equal [" + realmName + "]" + "\n"); 
				}
				if (attribs.getCapacity().equals(realmAtts.getCapacity()) == false){
					temp.append("WARN: Store (" + attribs.getName() + ") Capacity mismatch [" 
							+ realm.getName() + "] does not equal [" + realmName + "]" + "\n"); 
				}
				if (attribs.getEID().equals(realmAtts.getEID()) == false){
					temp.append("WARN: Store (" + attribs.getName() + ") EID mismatch [" 
							+ realm.getName() + "] does not equal [" + realmName + "]" + "\n"); 
				}

				if (attribs.isJmsEngine().equals(realmAtts.isJmsEngine()) == false){
					temp.append("WARN: Store (" + attribs.getName() + ") JMSEngine mismatch [" 
							+ realm.getName() + "] does not equal [" + realmName + "]" + "\n"); 
				}

				if (attribs.isMergeEngine().equals(realmAtts.isMergeEngine()) == false){
					temp.append("WARN: Store (" + attribs.getName() + ") MergeEngine mismatch [" 
							+ realm.getName() + "] does not equal [" + realmName + "]" + "\n"); 
				}

				if (attribs.getType().equals(realmAtts.getType()) == false){
					temp.append("WARN: Store (" + attribs.getName() + ") Type mismatch [" 
							+ realm.getName() + "] does not equal [" + realmName + "]" + "\n"); 
				}

			}
			else  temp.append("ERROR: Could not find store (" 
					+ attribs.getName() + ") on realm [" + realm.getName() + "] but it is present on realm [" 
					+ realmName + "]" + "\n"); 
		}

		return temp.toString(); 
	}

	/**
	 * Checks store properties errors.
	 * @param realmName The realm name
	 * @param storeName The store name
	 * @param props
	 * @return A log to be added to the check report
	 */
	private String checkStoreProperties(final String realmName, final String storeName, final StorePropertiesEntry props){
		final StringBuilder temp = new StringBuilder(); 
		StorePropertiesEntry realmProps;
		NirvanaRealm realm; 

		// The same search as in checkStoreAttributes, but found records the match separately from
		// realmProps.
		for(int count = 0; count < realmNodes.length; count++){
			realm = realmNodes[count]; 
			realmProps = null; 
			boolean found = false; 
			if (realm.getName().equals(realmName) == false){
				if (realm.getChannelSet() != null){
					for (ChannelEntry entry : realm.getChannelSet().getChannelEntry()){
						if (entry.getChannelAttributesEntry() != null && entry.getChannelAttributesEntry().getName().equals(storeName)){
							realmProps = entry.getStorePropertiesEntry(); 
							found = true; 
							break; 
						}	
					}
				}
				if (realm.getQueueSet() != null && found == false){
					for (QueueEntry entry : realm.getQueueSet().getQueueEntry()){
						if (entry.getChannelAttributesEntry() != null && entry.getChannelAttributesEntry().getName().equals(storeName)){
							realmProps = entry.getStorePropertiesEntry(); 
							found = true; 
							break; 
						}	
					}
				}

				// A realm without the store adds nothing here, because checkStoreAttributes has
				// already written the ERROR line for that case.
				if (found){
					// Property differences are reported as ERROR, a higher level than the WARN
					// used for attribute differences.
					if (props.isHonorCapacityWhenFull().equals(realmProps.isHonorCapacityWhenFull()) == false){
						temp.append("ERROR: Store (" 
								+ storeName + ") HonorCapacityWhenFull mismatch [" 
								+ realm.getName() + "] does not equal [" 
								+ realmName + "]" + "\n");
					}
					if (props.isSyncOnEachWrite().equals(realmProps.isSyncOnEachWrite()) == false){
						temp.append("ERROR: Store ("
								+ storeName + ") SyncOnEachWrite mismatch [" 
								+ realm.getName() + "] does not equal [" 
								+ realmName + "]" + "\n");
					}
					if (props.getSyncMaxBatchSize().equals(realmProps.getSyncMaxBatchSize()) == false){
						temp.append("ERROR: Store ("
								+ storeName + ") SyncMaxBatchSize mismatch [" 
								+ realm.getName() + "] does not equal [" 
								+ realmName + "]" + "\n");
					}
					if (props.getSyncBatchTime().equals(realmProps.getSyncBatchTime()) == false){
						temp.append("ERROR: Store ("
								+ storeName + ") SyncBatchTime mismatch [" 
								+ realm.getName() + "] does not equal [" 
								+ realmName + "]" + "\n");
					}
					if (props.isPerformAutomaticMaintenance().equals(realmProps.isPerformAutomaticMaintenance()) == false){
						temp.append("ERROR: Store ("
								+ storeName + ") PerformAutomaticMaintenance mismatch [" 
								+ realm.getName() + "] does not equal [" 
								+ realmName + "]" + "\n");
					}
					if (props.isEnableCaching().equals(realmProps.isEnableCaching()) == false){
						temp.append("ERROR: Store ("
								+ storeName + ") EnableCaching mismatch [" 
								+ realm.getName() + "] does not equal [" 
								+ realmName + "]" + "\n");
					}
					if (props.isCacheOnReload().equals(realmProps.isCacheOnReload()) == false){
						temp.append("ERROR: Store ("
								+ storeName + ") CacheOnReload mismatch [" 
								+ realm.getName() + "] does not equal [" 
								+ realmName + "]" + "\n");
					}
					if (props.getPriority().equals(realmProps.getPriority()) == false){
						temp.append("ERROR: Store ("
								+ storeName + ") Priority mismatch [" 
								+ realm.getName() + "] does not equal [" 
								+ realmName + "]" + "\n");
					}
					// This comparison uses != where the checks around it call equals.
					if (props.isEnableMulticast() != realmProps.isEnableMulticast()){
						temp.append("ERROR: Store ("
								+ storeName + ") EnableMulticast mismatch [" 
								+ realm.getName() + "] does not equal [" 
								+ realmName + "]" + "\n");
					}
					if (props.getMultiFileEventsPerSpindle().equals(realmProps.getMultiFileEventsPerSpindle()) == false){
						temp.append("ERROR: Store ("
								+ storeName + ") MultiFileEventsPerSpindle mismatch [" 
								+ realm.getName() + "] does not equal [" 
								+ realmName + "]" + "\n");
					}
					if (props.getStampDictionary().equals(realmProps.getStampDictionary()) == false){
						temp.append("ERROR: Store ("
								+ storeName + ") StampDictionary mismatch [" 
								+ realm.getName() + "] does not equal [" 
								+ realmName + "]" + "\n");
					}
				}
			}	
		}
		// Returns an empty string when every other realm matches, or holds no entry for the store.
		return temp.toString(); 
	}


	@Override
	public String getCheckHeaderMsg() {
		// The same constant that call writes at the top of the report.
		return CHECK_HEADER_MSG; 
	}
}
