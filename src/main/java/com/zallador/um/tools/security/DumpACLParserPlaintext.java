/*
 * Builds a human-readable ACL report in one StringBuilder, framed by tilde marker lines. The
 * constructor writes the realm header and every realm ACL entry. addChannel and addQueue each add
 * a block for one node, and getOutput appends the closing realm marker and returns the text. Each
 * entry block prints the subject, then the three base rights common to all entries, then rights
 * specific to realms, channels or queues, phrased as "Can"/"Cannot" or "Has"/"Hasn't" lines.
 */
package com.zallador.um.tools.security;

import com.zalvavio.nirvana.nAdminAPI.nACL;
import com.zalvavio.nirvana.nAdminAPI.nACLEntry;
import com.zalvavio.nirvana.nAdminAPI.nBaseAdminException;
import com.zalvavio.nirvana.nAdminAPI.nChannelACLEntry;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmACLEntry;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;

import java.util.Enumeration;

class DumpACLParserPlaintext implements DumpACLParser {
	/**
	 * Grows across all calls and is never reset, so one instance serves one dump.
	 */
	private StringBuilder output;

	DumpACLParserPlaintext(nRealmNode realmNode) throws nBaseAdminException {
		output = new StringBuilder();
		output.append("~~~~~Outputting realm ACL~~~~~\n");
		output.append("Realm name: ").append(realmNode.getName()).append("\n");
		Enumeration e = realmNode.getACLs().getEntries();
		while (e.hasMoreElements()) {
			final Object orig = e.nextElement();
			// Entries that are not nRealmACLEntry are skipped silently, where the JSON parser
			// would cast and fail.
			if (orig instanceof nRealmACLEntry) {
				outputACLEntryRealm((nRealmACLEntry) orig);
			}
		}
	}

	@Override
	public void addChannel(nLeafNode node, nACL acl) {
		output.append("~~~~Outputting channel ACL~~~~\n");
		// The absolute path places the channel within the container tree, not just by its short
		// name.
		output.append("Channel name: ").append(node.getAbsolutePath()).append("\n");
		// Entries here come from the acl argument supplied by the walk.
		Enumeration e = acl.getEntries();
		while (e.hasMoreElements()) {
			final Object orig = e.nextElement();
			if (orig instanceof nChannelACLEntry) {
				outputACLEntryChannel((nChannelACLEntry) orig);
			}
		}
		output.append("~~~~Ending channel ACL~~~~\n");
	}

	@Override
	public void addQueue(nLeafNode node, nACL acl) {
		output.append("~~~~Outputting queue ACL~~~~\n");
		// Queues get the same block layout as channels, with queue markers and queue-specific
		// wording for their entries.
		output.append("Queue name: ").append(node.getAbsolutePath()).append("\n");
		Enumeration e = acl.getEntries();
		while (e.hasMoreElements()) {
			final Object orig = e.nextElement();
			if (orig instanceof nChannelACLEntry) {
				outputACLEntryQueue((nChannelACLEntry) orig);
			}
		}
		output.append("~~~~Ending queue ACL~~~~\n");
	}

	@Override
	public String getOutput() {
		// Appends the closing marker on every call, so a second call would add another one; call
		// it once, after the walk.
		output.append("~~~~~Ending realm ACL~~~~~\n");
		return output.toString();
	}

	private void outputACLEntryBase(nACLEntry acl) {
		// An empty string for true and "not" for false, so canModify true prints "Can modify the
		// ACL" and false prints "Cannot modify the ACL".
		output.append("Can").append(acl.canModify() ? "" : "not").append(" modify the ACL\n");
		output.append("Can").append(acl.canList() ? "" : "not").append(" list ACL\n");
		// Same pattern with "n't", giving "Has got full privileges" or "Hasn't got full
		// privileges".
		output.append("Has").append(acl.hasFullPrivileges() ? "" : "n't").append(" got full privileges\n");
	}
  
	private void outputACLEntryChannel(nChannelACLEntry acl) {
		output.append("~~~Outputting channel ACL entry~~~\n");
		output.append("ACL entry subject: ").append(acl.getSubject()).append("\n");	
		output.append("~\n");
		outputACLEntryBase(acl);
		// Channel and queue blocks both print get last EID and purge. They differ in the wording
		// for read and write, and in named subscriptions versus pop.
		output.append("Can").append(acl.canGetLastEID() ? "" : "not").append(" get last EID\n");
		output.append("Can").append(acl.canPurge() ? "" : "not").append(" purge events\n");
		output.append("Can").append(acl.canRead() ? "" : "not").append(" read channel\n");
		output.append("Can").append(acl.canWrite() ? "" : "not").append(" publish to channel\n");
		output.append("Can").append(acl.canUseNamedSubscription() ? "" : "not").append(" use named subscriptions\n");
		output.append("~~~Ending leaf ACL entry~~~\n");
	}
  
	private void outputACLEntryQueue(nChannelACLEntry acl) {
		output.append("~~~Outputting queue ACL entry~~~\n");
		output.append("ACL entry subject: ").append(acl.getSubject()).append("\n");
		output.append("~\n");
		outputACLEntryBase(acl);
		output.append("Can").append(acl.canGetLastEID() ? "" : "not").append(" get last EID\n");
		output.append("Can").append(acl.canPurge() ? "" : "not").append(" purge events\n");
		output.append("Can").append(acl.canRead() ? "" : "not").append(" peek at queue\n");
		output.append("Can").append(acl.canWrite() ? "" : "not").append(" push to queue\n");
		output.append("Can").append(acl.canPop() ? "" : "not").append(" pop events from queue\n");
		output.append("~~~Ending queue ACL entry~~~\n");
	}
  
	private void outputACLEntryRealm(nRealmACLEntry acl) {  
		output.append("~~~Outputting realm ACL entry~~~\n");
		output.append("ACL entry subject: ").append(acl.getSubject()).append("\n");
		output.append("~\n");
		outputACLEntryBase(acl);
		// Realm entries add administrative rights on top of the base three: admin API, remote
		// realms, joins, channel management, access, connection-count bypass and configuration.
		output.append("Can").append(acl.canUseAdminAPI() ? "" : "not").append(" use admin API\n");
		output.append("Can").append(acl.canManageRealm() ? "" : "not").append(" add/remove remote realms to namespace\n");
		output.append("Can").append(acl.canManageJoins() ? "" : "not").append(" manage inter-realm joins\n");
		output.append("Can").append(acl.canManageChannels() ? "" : "not").append(" manage channels\n");
		output.append("Can").append(acl.canAccessTheRealm() ? "" : "not").append(" access the realm\n");
		output.append("Can").append(acl.canOverrideConnectionCount() ? "" : "not").append(" bypass max connection count\n");
		output.append("Can").append(acl.canConfigureRealm() ? "" : "not").append(" configure the realm\n");	
		output.append("~~~Ending realm ACL entry~~~\n");
	}

}
