/*
 * Checks the space used by each topic and queue store, and whether cluster nodes agree on each
 * store's event count and used space. call collects the nodes, then for each node resolves the
 * full attributes of every mode 100 or mode 101 channel and warns on stores above
 * storeSizeThreshold. On the first node where a store name appears, it calls checkStoreWarnings to
 * compare that node with every other node. The comparison reads the realmNodes field that call
 * fills, so it depends on call having run. A Result with the header is returned only if WARN or
 * ERROR text was gathered, and null otherwise.
 */
package com.zallador.um.tools.healthchecker.livechecker.store;

import com.zalvavio.nirvana.client.nChannelAttributes;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@FixExecutionMode(modes= {ExecutionMode.DEFAULT, ExecutionMode.ALL})
public class StoreMemoryCheck implements LiveCheck {

	// These bound the ratio of another node's used space to the checked node's: anything outside
	// 0.70 to 1.30 times is flagged.
	private final static double LOW_LIMIT = 0.70;
	private final static double UPPER_LIMIT = 1.30;
	private List<nRealmNode> realmNodes = new ArrayList<>();

	// 50 MB
	protected final static int storeSizeThreshold = 50 * (1024 * 1024);
	private nRealmNode realmNode;
		
	static final String CHECK_HEADER_MSG = "STORE MEMORY CHECK";

	public String getCheckName() {
		return "StoreMemoryCheck";
	}

	public String getCheckDescription() {
		return " Check stores memory usage.";
	}

	public void initialiseRealmNode(nRealmNode node) {
		this.realmNode = node;
	}

	public Result call() {

		StringBuilder message = new StringBuilder();
		nClusterNode cluster;

		cluster = realmNode.getCluster();
		// Without a cluster object only the initialised realm is checked, with no separate test
		// for an unreachable cluster.
		if (cluster != null) {
			for (Enumeration<nRealmNode> node = cluster.getNodes(); node.hasMoreElements();) {
				realmNodes.add(node.nextElement());
			}
		} else {
			realmNodes.add(realmNode);
		}

		// Keyed by store name across all nodes, so each store is compared between nodes once, from
		// the first node that lists it.
		Map<String, nChannelAttributes> channelMap = new HashMap<>();
		nChannelAttributes channel = null;
		/*
		 * For each node in Cluster
		 */
		for (nRealmNode node : realmNodes) {
			try {
				/*
				 * Get the full attributes of each topic (mode 100) and queue (mode 101).
				 */
				for (nChannelAttributes attributes : node.getSession().getChannels()) {

					// Reset for every channel so that a channel of another mode is skipped rather
					// than reusing the previous store's attributes.
					channel = null;
					if (attributes.getChannelMode() == 100)
						channel = node.getSession().findChannel(attributes).getChannelAttributes();
					else if (attributes.getChannelMode() == 101)
						channel = node.getSession().findQueue(attributes).getQueueAttributes();

					if (channel != null) {

						/*
						 * Check Memory usage warning
						 */

						nLeafNode availableNode;
						availableNode = (nLeafNode) node.findNode(channel.getName());
						if (availableNode != null) {
							// storeSizeThreshold is 50 * 1024 * 1024 = 52,428,800 bytes, and the
							// test is strict, so a store of exactly that size is not flagged. The
							// test runs on every node, so one large store can warn once per node.
							if (availableNode.getUsedSpace() > storeSizeThreshold) {
								message.append("WARN: Store (" + channel.getName() + ") Memory usage high ["
										+ node.getName() + "] " + availableNode.getUsedSpace() + " bytes\n");
							}
						}

						/*
						 * Check differences on each node
						 */
						if (!channelMap.containsKey(channel.getName())) {
							channelMap.put(channel.getName(), channel);
							message.append(checkStoreWarnings(node, channel));
						}

					}
				}

			} catch (Exception exe) {
				// A failure on one node adds an ERROR line naming it and the loop continues; that
				// node's remaining channels are skipped.
				final int errorCode = ErrorCodes.getErrorType(exe);
				System.out.println(ErrorCodes.getDescription(errorCode));
				message.append("ERROR: " + ErrorCodes.getDescription(errorCode) + " [" + node.getName() + "]\n");
			}
		}

		/*
		 * return result if there are any warnings
		 */
		if (message.toString().contains("WARN") || message.toString().contains("ERROR")) {
			// The header goes in front only when a Result is returned; a clean run returns null
			// with no text.
			message.insert(0, CHECK_HEADER_MSG + "\n");
			return new Result(message.toString());
		}
		return null;
	}

	public String checkStoreWarnings(nRealmNode node, nChannelAttributes channelAttributes) throws Exception {

		StringBuilder message = new StringBuilder();
		// Nodes are told apart by name, so the node passed in is skipped. A store missing on
		// another node, or of a mode other than 100 or 101 there, leaves channelAttributesCluster
		// null, and that node is not compared.
		for (nRealmNode cl : realmNodes) {
			nChannelAttributes channelAttributesCluster = null;
			if (!cl.getName().equals(node.getName())) {
				for (nChannelAttributes attributes : cl.getSession().getChannels()) {
					if (attributes.getName().equals(channelAttributes.getName())) {

						if (attributes.getChannelMode() == 100)
							channelAttributesCluster = cl.getSession().findChannel(attributes).getChannelAttributes();
						else if (attributes.getChannelMode() == 101)
							channelAttributesCluster = cl.getSession().findQueue(attributes).getQueueAttributes();
						break;
					}
				}
				if (channelAttributesCluster != null) {

					// Node being checked
					nLeafNode clusterChannelLeafNode = (nLeafNode) node.findNode(channelAttributes.getName());
					// Other cluster node
					nLeafNode clusterChannelLeafNode1 = (nLeafNode) cl.findNode(channelAttributesCluster.getName());
					// If either side has no leaf node under the store name, this pair is skipped
					// and the loop goes on to the next node.
					if (clusterChannelLeafNode == null || clusterChannelLeafNode1 == null)
						continue;

					/*
					 * Check if store events count is equal on all cluster nodes
					 */
					if (clusterChannelLeafNode.getCurrentNumberOfEvents() != clusterChannelLeafNode1
							.getCurrentNumberOfEvents()) {
						message.append("WARN: Store (" + channelAttributes.getName() + ") number of events ["
								+ cl.getName() + "] does not equal [" + node.getName() + "]\n");
					}
					/*
					 * Check if memory usage on all cluster nodes is different then 30% (+/-) (LoW
					 * Limit -> 0.7, Upper Limit -> 1.3)
					 */

					if (clusterChannelLeafNode1.getUsedSpace() > (clusterChannelLeafNode.getUsedSpace() * UPPER_LIMIT)
							|| clusterChannelLeafNode1.getUsedSpace() < (clusterChannelLeafNode.getUsedSpace()
									* LOW_LIMIT)) {
						// Worked example: with 100,000 bytes on the checked node, another node at
						// 140,000 exceeds 130,000 and one at 65,000 is below 70,000, so both warn,
						// while 120,000 does not. If the checked node uses 0 bytes, any non-zero
						// size on the other node warns.
						message.append("WARN: Store (" + channelAttributes.getName() + ") memory usage [" + cl.getName()
								+ "] does not equal [" + node.getName() + "]\n");
					}
				}
			}
		}
		return message.toString();
	}

	public String getCheckHeaderMsg() {
		return CHECK_HEADER_MSG;
	}
}
