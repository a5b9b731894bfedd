/*
 * Builds a single JSON object that describes a realm's permissions. The constructor records the
 * realm name, the export time, a comment taken from the session's first connection detail, and a
 * realmPermissionSet array from the realm ACL. Each addChannel or addQueue call appends one
 * object, holding the node's attributes and its permission entries, to a channelSet or queueSet
 * array. Each array is created on first use, so a realm with no queues has no queueSet key at all.
 * getOutput serialises the whole object, so it belongs after the walk.
 */
package com.zallador.um.tools.security;

import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nIllegalChannelMode;
import com.zalvavio.nirvana.nAdminAPI.nACL;
import com.zalvavio.nirvana.nAdminAPI.nBaseAdminException;
import com.zalvavio.nirvana.nAdminAPI.nChannelACLEntry;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmACLEntry;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;

import java.util.Enumeration;
import java.util.GregorianCalendar;

import javax.xml.bind.JAXBException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class DumpACLParserJSON implements DumpACLParser {
	/**
	 * The one accumulating document shared by every method; arrays already placed inside it are
	 * mutated in place by later calls.
	 */
	private JSONObject realmJSON;

	DumpACLParserJSON(nRealmNode realmNode) throws Exception {
		realmJSON = new JSONObject();
		realmJSON.put("name", realmNode.getName());
		GregorianCalendar gregorianCalendar = new GregorianCalendar();
		// XMLGregorianCalendar.toString renders the construction-time clock in XML Schema lexical
		// form, with date, time and zone offset.
		XMLGregorianCalendar xmlGregorianCalendar = DatatypeFactory.newInstance().newXMLGregorianCalendar(gregorianCalendar);
		realmJSON.put("exportDate", xmlGregorianCalendar.toString());
		// Index 0 selects the first connection detail of the session's attributes.
		realmJSON.put("comment", "Realm configuration from " + realmNode.getSession().getAttributes().getConnectionDetail(0));
		JSONArray realmACLEntries = new JSONArray();
		Enumeration e = realmNode.getACLs().getEntries();
		while (e.hasMoreElements()) {
			nRealmACLEntry entry = (nRealmACLEntry) e.nextElement();
			// Group entries are written with a groupname key and no host; all other entries get
			// name and host through newRealmACLEntry.
			if (entry.isGroup()) {
				realmACLEntries.put(newRealmGroupACLEntry(entry));
			} else {
				realmACLEntries.put(newRealmACLEntry(entry));
			}
		}
		realmJSON.put("realmPermissionSet", realmACLEntries);
	}

	@Override
	public void addChannel(nLeafNode node, nACL acl)
			throws nBaseClientException, nBaseAdminException, JSONException {
		JSONArray channelSet;
		// The existing array is reused when present, so repeated calls append to the same
		// channelSet; put on the held JSONArray reference updates realmJSON directly.
		if (realmJSON.has("channelSet")) {
			channelSet = (JSONArray) realmJSON.get("channelSet");
		} else {
			channelSet = new JSONArray();
			realmJSON.put("channelSet", channelSet);
		}

		JSONObject channelJSONObject = new JSONObject();
		// Channel attributes are nested under channelAttributesEntry, the same key and shape that
		// addQueue uses.
		channelJSONObject.put("channelAttributesEntry", newChannelAttributes(node));

		// Add ACL entries
		JSONArray channelACLEntryJSONArray = new JSONArray();
		Enumeration e = node.getACLs().getEntries();
		while (e.hasMoreElements()) {
			// The cast requires every entry of a leaf ACL to be an nChannelACLEntry; any other
			// type throws ClassCastException and stops the dump.
			nChannelACLEntry entry = (nChannelACLEntry) e.nextElement();
			JSONObject channelACLEntry = new JSONObject();
			if (entry.isGroup()) {
				channelACLEntry.put("groupname", entry.getName());
			} else {
				channelACLEntry.put("name", entry.getName());
				channelACLEntry.put("host", entry.getHost());
			}
			channelACLEntry.put("listACLEntries", entry.canList());
			channelACLEntry.put("modifyACLEntries", entry.canModify());
			channelACLEntry.put("fullControl", entry.hasFullPrivileges());
			channelACLEntry.put("getLastEID", entry.canGetLastEID());
			channelACLEntry.put("purgeEvents", entry.canPurge());
			// canRead and canWrite are labelled subscribe and publish for channels, whereas
			// addQueue labels the same checks peek and push.
			channelACLEntry.put("subscribe", entry.canRead());
			channelACLEntry.put("publish", entry.canWrite());
			channelACLEntry.put("useNamedSubscription", entry.canUseNamedSubscription());
			channelACLEntryJSONArray.put(channelACLEntry);
		}
		channelJSONObject.put("channelPermissionSet", channelACLEntryJSONArray);
		channelSet.put(channelJSONObject);
	}

	@Override
	public void addQueue(nLeafNode node, nACL acl)
			throws nBaseClientException, nBaseAdminException, JSONException {
		JSONArray queueSet;
		if (realmJSON.has("queueSet")) {
			queueSet = (JSONArray) realmJSON.get("queueSet");
		} else {
			queueSet = new JSONArray();
			realmJSON.put("queueSet", queueSet);
		}

		JSONObject queueJSONObject = new JSONObject();
		queueJSONObject.put("channelAttributesEntry", newChannelAttributes(node));

		// Add ACL entries
		JSONArray queueACLEntryJSONArray = new JSONArray();
		Enumeration e = node.getACLs().getEntries();
		while (e.hasMoreElements()) {
			nChannelACLEntry entry = (nChannelACLEntry) e.nextElement();
			JSONObject queueACLEntry = new JSONObject();
			if (entry.isGroup()) {
				queueACLEntry.put("groupname", entry.getName());
			} else {
				queueACLEntry.put("name", entry.getName());
				queueACLEntry.put("host", entry.getHost());
			}
			queueACLEntry.put("listACLEntries", entry.canList());
			queueACLEntry.put("modifyACLEntries", entry.canModify());
			queueACLEntry.put("fullControl", entry.hasFullPrivileges());
			// Unlike channel entries, queue entries omit getLastEID and useNamedSubscription and
			// add pop.
			queueACLEntry.put("purgeEvents", entry.canPurge());
			queueACLEntry.put("peek", entry.canRead());
			queueACLEntry.put("push", entry.canWrite());
			queueACLEntry.put("pop", entry.canPop());
			queueACLEntryJSONArray.put(queueACLEntry);
		}
		queueJSONObject.put("queuePermissionSet", queueACLEntryJSONArray);
		queueSet.put(queueJSONObject);
	}

	@Override
	public String getOutput() throws JAXBException {
		// toString without an indent gives compact single-line JSON of the current state; the call
		// does not change the document, so repeating it is harmless.
		return realmJSON.toString();
	}

	/**
	 * Carries the same permission keys as newRealmACLEntry, but identifies the subject only by
	 * groupname, with no host.
	 */
	private JSONObject newRealmGroupACLEntry(nRealmACLEntry entry) throws JSONException {
		JSONObject aclEntryJSONObject = new JSONObject();
		aclEntryJSONObject.put("groupname", entry.getName());
		aclEntryJSONObject.put("connectToRealm", entry.canAccessTheRealm());
		aclEntryJSONObject.put("changeRealmConfig", entry.canConfigureRealm());
		aclEntryJSONObject.put("addremoveChannels", entry.canManageChannels());
		aclEntryJSONObject.put("addremoveJoins", entry.canManageJoins());
		aclEntryJSONObject.put("overrideConnectionCount", entry.canOverrideConnectionCount());
		aclEntryJSONObject.put("addremoveRealms", entry.canManageRealm());
		aclEntryJSONObject.put("fullControl", entry.hasFullPrivileges());
		aclEntryJSONObject.put("listACLEntries", entry.canList());
		aclEntryJSONObject.put("modifyACLEntries", entry.canModify());
		aclEntryJSONObject.put("useAdminAPI", entry.canUseAdminAPI());
		return aclEntryJSONObject;
	}

	private JSONObject newRealmACLEntry(nRealmACLEntry entry) throws JSONException {
		JSONObject aclEntryJSONObject = new JSONObject();
		aclEntryJSONObject.put("name", entry.getName());
		aclEntryJSONObject.put("host", entry.getHost());
		aclEntryJSONObject.put("connectToRealm", entry.canAccessTheRealm());
		aclEntryJSONObject.put("changeRealmConfig", entry.canConfigureRealm());
		aclEntryJSONObject.put("addremoveChannels", entry.canManageChannels());
		aclEntryJSONObject.put("addremoveJoins", entry.canManageJoins());
		aclEntryJSONObject.put("overrideConnectionCount", entry.canOverrideConnectionCount());
		aclEntryJSONObject.put("addremoveRealms", entry.canManageRealm());
		aclEntryJSONObject.put("fullControl", entry.hasFullPrivileges());
		aclEntryJSONObject.put("listACLEntries", entry.canList());
		aclEntryJSONObject.put("modifyACLEntries", entry.canModify());
		aclEntryJSONObject.put("useAdminAPI", entry.canUseAdminAPI());
		return aclEntryJSONObject;
	}

	/**
	 * Builds the attribute object shared by channels and queues; EID is read from the node itself
	 * rather than from its attributes. A type code outside 1 to 3 throws nIllegalChannelMode,
	 * which propagates out through execute and ends the dump.
	 */
	private JSONObject newChannelAttributes(nLeafNode node) throws nBaseClientException, JSONException {
		JSONObject channelAttributesEntry = new JSONObject();
		nChannelAttributes nca = node.getAttributes();
		channelAttributesEntry.put("name", nca.getName());
		channelAttributesEntry.put("TTL", nca.getTTL());
		channelAttributesEntry.put("capacity", nca.getMaxEvents());
		channelAttributesEntry.put("EID", node.getLastEID());
		// Channel type codes: 1 reliable, 2 persistent, 3 mixed, 4 simple
		switch (nca.getType()) {
		case 1:
			channelAttributesEntry.put("type", "RELIABLE_TYPE");
			break;
		case 2:
			channelAttributesEntry.put("type", "PERSISTENT_TYPE");
			break;
		case 3:
			channelAttributesEntry.put("type", "MIXED_TYPE");
			break;
		case 4:
			channelAttributesEntry.put("type", "SIMPLE_TYPE");
			break;
		default:
			throw new nIllegalChannelMode();
		}
		return channelAttributesEntry;
	}

}
