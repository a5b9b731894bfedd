/*
 * Flags every store ACL entry that grants full privileges to the subject *@*, across the realm or
 * each node of its cluster. call collects the nodes, lists each node's channels and passes each
 * channel to checkStoreACLWarnings, appending its lines in order. A Result with the header in
 * front is returned only when the text holds WARN or ERROR, and null otherwise.
 * initialiseRealmNode must run before call.
 */
package com.zallador.um.tools.healthchecker.livechecker.store;

import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.nAdminAPI.nACL;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.healthchecker.ExecutionMode;
import com.zallador.um.tools.healthchecker.Result;
import com.zallador.um.tools.healthchecker.fixsets.FixExecutionMode;
import com.zallador.um.tools.healthchecker.livechecker.LiveCheck;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

@FixExecutionMode(modes= {ExecutionMode.ALL})
public class StoreACLCheck implements LiveCheck {

	private List<nRealmNode> realmNodes = new ArrayList<>();
	private nRealmNode realmNode;

	static final String CHECK_HEADER_MSG = "STORE ACL WARNINGS CHECK";

	public String getCheckName() {
		return "StoreACLCheck";
	}

	public String getCheckDescription() {
		return "Check store ACL Warning";
	}

	public void initialiseRealmNode(nRealmNode node) {
		this.realmNode = node;
	}

	public Result call() {
		StringBuilder message = new StringBuilder();

		nClusterNode cluster = realmNode.getCluster();

		/*
		 * Collect all the cluster nodes
		 */
		if (cluster != null) {
			for (Enumeration<nRealmNode> node = cluster.getNodes(); node.hasMoreElements();) {
				realmNodes.add(node.nextElement());
			}
		} else {
			/*
			 * Clustered realm whose cluster could not be reached
			 */
			if (realmNode.isClustered()) {
				// Returned without the header and before any node is scanned.
				message.append("ERROR: Cluster nodes not reachable.\n");
				return new Result(message.toString());
			}
			realmNodes.add(realmNode);
		}

		/*
		 * For each node in Cluster
		 */
		for (nRealmNode node : realmNodes) {
			try {
				/*
				 * Get all the stores in a realm
				 */
				nChannelAttributes[] channelAttributes = node.getSession().getChannels();
				for (nChannelAttributes attr : channelAttributes) {
					/*
					 * Check ACL Warnings
					 */
					message.append(checkStoreACLWarnings(node, attr));

				}

			} catch (Exception exe) {
				// A failure for one node adds an ERROR line naming it and the loop continues with
				// the next node; that node's remaining channels are skipped.
				final int errorCode = ErrorCodes.getErrorType(exe);
				System.out.println(ErrorCodes.getDescription(errorCode));
				message.append("ERROR: " + ErrorCodes.getDescription(errorCode) + " [" + node.getName() + "]\n");
			}
		}
		/*
		 * return result if there are any warnings
		 */
		if (message.toString().contains("WARN") || message.toString().contains("ERROR")) {
			// The header contains WARN, so it is inserted only after the test, or every run would
			// produce a Result.
			message.insert(0, CHECK_HEADER_MSG + "\n");
			return new Result(message.toString());
		}
		return null;
	}

	private StringBuilder checkStoreACLWarnings(nRealmNode node, nChannelAttributes channelAttributes) throws Exception {

		StringBuilder message = new StringBuilder();
		// A channel with no node of that name, or whose node has no ACL list, adds nothing; the
		// cast throws if the node found is not a leaf node.
		nLeafNode leafNode = (nLeafNode) node.findNode(channelAttributes.getName());
		if (leafNode != null) {
			nACL acl = leafNode.getACLs();
			if (acl != null) {
				for (int i = 0; i < acl.size(); i++) {
					// The subject must equal *@* exactly, so an entry such as user@* with full
					// privileges is not reported. Each matching entry gives its own ERROR line,
					// and this method adds no WARN lines.
					if (acl.get(i).hasFullPrivileges() && acl.get(i).getSubject().equals("*@*")) {
						message.append("ERROR: ACL (" + acl.get(i).getSubject() + ") has full privileges to store ["
								+ channelAttributes.getName() + "] on Realm [" + node.getName() + "]\n");
					}
				}
			}
		}
		return message;

	}

	public String getCheckHeaderMsg() {
		return CHECK_HEADER_MSG;
	}
}
