/*
 * Reports store configuration and ACL findings for every channel and queue across the loaded
 * realms. For each realm, call() first runs checkStoreWarnings on each channel and then each
 * queue, comparing attribute and property values. It then runs the ACL methods over the same
 * entries. Each helper returns one newline-terminated line per finding, or an empty string.
 * Findings are joined under the header into a Result, and when no line carries WARN or ERROR,
 * call() returns null; realmNodes must be supplied through initialiseRealmNodes before call().
 */
package com.zallador.um.tools.healthchecker.xmlchecker.store;

import com.zalvavio.nirvana.nAdminAPI.xml.ChannelACLEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.ChannelAttributesEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.ChannelEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.ChannelGroupACLEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.ChannelPermissionSet;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaRealm;
import com.zalvavio.nirvana.nAdminAPI.xml.QueueACLEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.QueueEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.QueueGroupACLEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.QueuePermissionSet;
import com.zalvavio.nirvana.nAdminAPI.xml.StorePropertiesEntry;
import com.zallador.um.tools.healthchecker.ExecutionMode;
import com.zallador.um.tools.healthchecker.Result;
import com.zallador.um.tools.healthchecker.fixsets.FixExecutionMode;
import com.zallador.um.tools.healthchecker.xmlchecker.XMLCheck;

/**
 * Lists both the DEFAULT and ALL execution modes for this check.
 */
@FixExecutionMode(modes = {ExecutionMode.DEFAULT, ExecutionMode.ALL})
public class XMLStoreWarningsCheck implements XMLCheck {

	private NirvanaRealm[] realmNodes;
	static final String CHECK_HEADER_MSG = "XML STORE WARNINGS CHECK";
	// Lower bound for events per spindle, and positive values below it are reported.
	private static final int SPINDLE_THRESHOLD = 1000;

	@Override
	public String getCheckName() {
		return "StoreWarningsCheck";
	}

	@Override
	public String getCheckDescription() {
		return "Check store attributes and properties warnings.";
	}

	@Override
	public void initialiseRealmNodes(NirvanaRealm[] realmNodes) {
		this.realmNodes = realmNodes;
	}


	@Override
	public Result call() {

		StringBuilder output = new StringBuilder();

		for (NirvanaRealm realmNode : realmNodes) {
			if (realmNode.getChannelSet() != null) {
				for (ChannelEntry channelEntry : realmNode.getChannelSet().getChannelEntry()) {
					output.append(checkStoreWarnings(realmNode,
							channelEntry.getChannelAttributesEntry(),
							channelEntry.getStorePropertiesEntry()));
				}
				// The separator is appended after the channel store warnings even when that
				// section produced nothing.
				output.append("\n");
			}
			if (realmNode.getQueueSet() != null) {
				for (QueueEntry queueEntry : realmNode.getQueueSet().getQueueEntry()) {
					output.append(checkStoreWarnings(realmNode,
							queueEntry.getChannelAttributesEntry(),
							queueEntry.getStorePropertiesEntry()));
				}
			}
			// Makes a second pass over the same channel set, this time for permissions, so the
			// store lines and ACL lines for one channel are not adjacent in the output.
			if (realmNode.getChannelSet() != null) {
				for (ChannelEntry channelEntry : realmNode.getChannelSet().getChannelEntry()) {
					output.append(checkChannelACLWarnings(realmNode, channelEntry));
				}
			}
			if (realmNode.getQueueSet() != null) {
				for (QueueEntry queueEntry : realmNode.getQueueSet().getQueueEntry()) {
					output.append(checkQueueACLWarnings(realmNode, queueEntry));
				}
			}
		}

		// The separator newlines make the buffer non-empty even with no findings, hence the
		// substring test.
		if (output.toString().contains("WARN") || output.toString().contains("ERROR")) {
			output.insert(0, CHECK_HEADER_MSG + "\n");
			return new Result(output.toString());
		}

		return null;
	}

	// Queue and channel entries both reach this method through their attributes and properties
	// entries, so one routine covers both store kinds.
	private String checkStoreWarnings(NirvanaRealm realm, ChannelAttributesEntry channelAttributesEntry, StorePropertiesEntry storePropertiesEntry){
		StringBuilder output = new StringBuilder();

		// Honor capacity is reported only when a capacity is set: honor enabled with capacity 0
		// produces no line, while capacity 500 does.
		if(storePropertiesEntry.isHonorCapacityWhenFull() && channelAttributesEntry.getCapacity() > 0) {
			output.append("WARN: Store (" + channelAttributesEntry.getName() + ") has Honor Capacity enabled, which may impact performance" +
					" [" + realm.getName() + "]" + "\n");
		}

		if (storePropertiesEntry.isSyncOnEachWrite()){
			output.append("WARN: Store (" + channelAttributesEntry.getName() + ") has Sync each write enabled, which may impact performance" +
					" [" + realm.getName() + "]" + "\n");
		}
		// Zero is excluded, so only an explicit small value warns: 500 gives a warning, but 0 and
		// 1000 do not.
		if (storePropertiesEntry.getMultiFileEventsPerSpindle() > 0 && storePropertiesEntry.getMultiFileEventsPerSpindle() < SPINDLE_THRESHOLD) {
			output.append("WARN: Store (" + channelAttributesEntry.getName() + ") has spindle size less than " + SPINDLE_THRESHOLD +
					" , which may impact direct and mapped memory usages [" + realm.getName() + "]" + "\n");
		}

		// Returns the built text, or an empty string when no condition matched.
		if(output==null || output.length()==0) {
			return  "";
		}else {
			return output.toString();
		}

	}

	// Flags wildcard user-at-host ACLs with full control as ERROR and any full-control group as
	// WARN, for channel stores.
	private String checkChannelACLWarnings(NirvanaRealm realmNode, ChannelEntry channelEntry) {

		StringBuilder output = new StringBuilder();

		ChannelPermissionSet channelPermissionSet = channelEntry.getChannelPermissionSet();

		if (channelPermissionSet != null) {
			for (ChannelACLEntry channelACLEntry : channelPermissionSet.getChannelACLEntry()){
				// Name and host must both be exactly "*" with full control set, so alice@* with
				// full control is not reported.
				if(channelACLEntry.isFullControl() && channelACLEntry.getName().equals("*") && channelACLEntry.getHost().equals("*")) {
					output.append("ERROR: ACL (" + channelACLEntry.getName() + "@" + channelACLEntry.getHost() + ") has full privileges" +
							" to store [" + channelEntry.getChannelAttributesEntry().getName() + "] on [" + realmNode.getName() + "]" + "\n");
				}
			}

			for (ChannelGroupACLEntry channelGroupACLEntry : channelPermissionSet.getChannelGroupACLEntry()){
				if(channelGroupACLEntry.isFullControl()) {
					output.append("WARN: ACLGroup (" + channelGroupACLEntry.getGroupname() + ") has full privileges" +
							" to store [" + channelEntry.getChannelAttributesEntry().getName() + "] on [" + realmNode.getName() + "]" + "\n");
				}
			}
		}
		if(output==null || output.length()==0) {
			return  "";
		}else {
			return output.toString();
		}

	}

	// Queue counterpart of the channel ACL check with the same rules, and the store name is read
	// from the queue's channel attributes entry.
	private String checkQueueACLWarnings(NirvanaRealm realmNode, QueueEntry queueEntry) {

		StringBuilder output = new StringBuilder();

		QueuePermissionSet queuePermissionSet = queueEntry.getQueuePermissionSet();

		if (queuePermissionSet != null) {
			for (QueueACLEntry queueACLEntry : queuePermissionSet.getQueueACLEntry()){
				if(queueACLEntry.isFullControl() && queueACLEntry.getName().equals("*") && queueACLEntry.getHost().equals("*")) {
					output.append("ERROR: ACL (" + queueACLEntry.getName() + "@" + queueACLEntry.getHost() + ") has full privileges" +
							" to store [" + queueEntry.getChannelAttributesEntry().getName() + "] on [" + realmNode.getName() + "]" + "\n");
				}
			}

			for (QueueGroupACLEntry queueGroupACLEntry : queuePermissionSet.getQueueGroupACLEntry()){
				if(queueGroupACLEntry.isFullControl()) {
					output.append("WARN: ACLGroup (" + queueGroupACLEntry.getGroupname() + ") has full privileges" +
							" to store [" + queueEntry.getChannelAttributesEntry().getName() + "] on [" + realmNode.getName() + "]" + "\n");
				}
			}
		}
		if(output==null || output.length()==0) {
			return  "";
		}else {
			return output.toString();
		}
	}

	// Returns the same header that call() puts in front of the report.
	@Override
	public String getCheckHeaderMsg() {
		return CHECK_HEADER_MSG;
	}
}
