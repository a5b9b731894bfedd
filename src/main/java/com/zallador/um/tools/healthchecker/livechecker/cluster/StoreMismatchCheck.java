/*
 * Compares every channel and queue store across the nodes of a cluster and reports stores whose
 * attributes or properties differ, or that are missing from a node. call collects the cluster's
 * nodes into realmNodes and walks each node's store list. The first node on which a store name
 * appears becomes that store's reference and is recorded in storageMap, so each store is checked
 * once. From that reference, checkStoreAttributes and checkStoreProperties look the store up by
 * name on every other node and append one line per mismatch. Attribute differences are WARN lines
 * and property differences are ERROR lines; any such line makes call return a Result, otherwise it
 * returns null.
 */
package com.zallador.um.tools.healthchecker.livechecker.cluster;

import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nStoreProperties;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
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

/**
 * A StoreMismatchCheck checks the store coherence across the whole cluster.
 */
@FixExecutionMode(modes = { ExecutionMode.DEFAULT, ExecutionMode.ALL })
public class StoreMismatchCheck implements LiveCheck {
	// Cluster nodes filled by call and read by both comparison methods, which skip the reference
	// node by comparing names.
	private List<nRealmNode> realmNodes = new ArrayList<nRealmNode>();
	
	/** The link between the nirvanaHealthChecker and the cluster. */
	private nRealmNode realmNode;

	/** The check CHECK_HEADER_MSG message */
	final static String CHECK_HEADER_MSG = "STORE MISMATCHES CHECK";

	@Override
	public String getCheckName() {
		return "StoreMismatchCheck";
	}

	@Override
	public String getCheckDescription() {
		return "Check if stores are coherent across all nodes of the cluster.";
	}

	@Override
	public void initialiseRealmNode(nRealmNode rn) {
		this.realmNode = rn;
	}

	@Override
	public Result call() {
		StringBuilder result = new StringBuilder();

		// A standalone realm has no peers to compare with, so no result is produced.
		if (!realmNode.isClustered())
			return null;

		result.append(CHECK_HEADER_MSG + "\n");

		nClusterNode nCNode = realmNode.getCluster();
		if (nCNode != null) {
			Enumeration e = nCNode.getNodes();
			while (e.hasMoreElements()) {
				realmNodes.add((nRealmNode) e.nextElement());
			}
		} else {
			result.append("ERROR: Cluster nodes not reachable.\n");
			return new Result(result.toString());
		}

		// Map to store the attributes for all storages in all nodes
		Map<String, nChannelAttributes> storageMap = new HashMap<String, nChannelAttributes>();
		// nato is not reset for each store. For a mode other than 100 or 101 it keeps the previous
		// store, whose name is already in storageMap, so that entry is skipped.
		nChannelAttributes nato = null;

		// Each store name is handled once, from the first node that lists it. For example, if node
		// A lists orders and node B lists orders and audit, orders is checked from A against B.
		// audit, which is absent from A, is checked from B and reported missing on A.
		for (nRealmNode node : realmNodes) {// Iterate for every nRealmNode
			try {
				for (nChannelAttributes cha : node.getSession().getChannels()) {// Iterate
																				// for
																				// every
																				// nChannelAttributes
					try {
					// 100 marks a channel, 101 a queue
					if (cha.getChannelMode() == 100)
						nato = node.getSession().findChannel(cha)
								.getChannelAttributes();
					else if (cha.getChannelMode() == 101)
						nato = node.getSession().findQueue(cha)
								.getQueueAttributes();

					// Only the keys of storageMap are consulted, to skip names already checked;
					// the stored attributes are not read again.
					if (nato != null && !storageMap.containsKey(nato.getName())) {
						storageMap.put(nato.getName(), nato);

						// Store attributes checks
						result.append(checkStoreAttributes(node.getName(), nato));

						// Store properties checks
						result.append(checkStoreProperties(node.getName(),
								nato.getName(), nato.getProperties()));
					}
					} catch (Exception se) {
						// A failure on one store is reported, and the loop moves on to the node's
						// next store.
						result.append("ERROR: Could not check store (" + cha.getName()
								+ ") on realm [" + node.getName() + "]: "
								+ ErrorCodes.getDescription(ErrorCodes.getErrorType(se)) + "\n");
					}
				}
			} catch (Exception ex) {
				// Reached when the node's store list cannot be fetched; the remaining nodes are
				// still checked.
				int errorCode = ErrorCodes.getErrorType(ex);
				System.out.println(ErrorCodes.getDescription(errorCode));
				result.append("ERROR: Could not list stores on realm [" + node.getName()
						+ "]: " + ErrorCodes.getDescription(errorCode) + "\n");
			}
		}

		// Attribute mismatches alone (WARN) are enough to produce a Result, as are missing stores
		// and lookup failures (ERROR).
		if (result.toString().contains("WARN")
				|| result.toString().contains("ERROR"))
			return new Result(result.toString());

		return null;
	}

	/**
	 * Check store attributes coherence for all nodes in the cluster
	 * 
	 * @param realmName
	 * @param cha
	 * @return errorMessage a String containing all store attribute mismatches.
	 * @throws Exception
	 */
	private String checkStoreAttributes(String realmName, nChannelAttributes cha)
			throws Exception {
		StringBuilder errorMessage = new StringBuilder();
		nChannelAttributes natt;
		// Each other node's store list is fetched and searched by name. natt stays null when the
		// name is absent or its mode is neither 100 nor 101, and that case is reported as a
		// missing store.
		for (nRealmNode node : realmNodes) {
			// natt is reset for each node so that a store found on an earlier node is not taken
			// for one on this node.
			natt = null;

			if (!node.getName().equals(realmName)) {
				for (nChannelAttributes nt : node.getSession().getChannels()) {

					if (nt.getName().equals(cha.getName())) {
						if (nt.getChannelMode() == 100)
							natt = node.getSession().findChannel(nt)
									.getChannelAttributes();
						else if (nt.getChannelMode() == 101)
							natt = node.getSession().findQueue(nt)
									.getQueueAttributes();
						// The first name match wins; later entries with the same name are not
						// examined.
						break;
					}
				}

				if (natt != null) {
					// Six attributes are compared with !=, and each differing one adds its own
					// WARN line naming the other node first and the reference realm second. For
					// example, TTL 0 on A and 60000 on B gives "TTL mismatch [B] does not equal
					// [A]".
					if (cha.getTTL() != natt.getTTL())
						errorMessage.append("WARN: Store (" + cha.getName()
								+ ") TTL mismatch [" + node.getName()
								+ "] does not equal [" + realmName + "]\n");
					if (cha.getMaxEvents() != natt.getMaxEvents())
						errorMessage.append("WARN: Store (" + cha.getName()
								+ ") Capacity mismatch [" + node.getName()
								+ "] does not equal [" + realmName + "]\n");
					// getUniqueId is reported under the EID label.
					if (cha.getUniqueId() != natt.getUniqueId())
						errorMessage.append("WARN: Store (" + cha.getName()
								+ ") EID mismatch [" + node.getName()
								+ "] does not equal [" + realmName + "]\n");
					if (cha.isJMSEngine() != natt.isJMSEngine())
						errorMessage.append("WARN: Store (" + cha.getName()
								+ ") JMSEngine mismatch [" + node.getName()
								+ "] does not equal [" + realmName + "]\n");
					if (cha.isMergeEngine() != natt.isMergeEngine())
						errorMessage.append("WARN: Store (" + cha.getName()
								+ ") MergeEngine mismatch [" + node.getName()
								+ "] does not equal [" + realmName + "]\n");
					if (cha.getType() != natt.getType())
						errorMessage.append("WARN: Store (" + cha.getName()
								+ ") Type mismatch [" + node.getName()
								+ "] does not equal [" + realmName + "]\n");
				} else
					errorMessage.append("ERROR: Could not find store ("
							+ cha.getName() + ") on realm [" + node.getName()
							+ "] but it is present on realm [" + realmName
							+ "]\n");

			}
		}
		// Returns an empty string when every other node agrees.
		return errorMessage.toString();
	}

	/**
	 * Check store property coherence for all nodes in the cluster
	 * 
	 * @param realmName
	 * @param storeName
	 * @param props
	 * @return errorMessage a String containing all store property mismatches.
	 * @throws Exception
	 */
	private String checkStoreProperties(String realmName, String storeName,
			nStoreProperties props) throws Exception {
		StringBuilder errorMessage = new StringBuilder();

		nStoreProperties nprop;
		for (nRealmNode node : realmNodes) {
			// The same lookup as in checkStoreAttributes runs again here, so each other node's
			// store list is fetched twice for every reference store.
			nprop = null;
			if (!node.getName().equals(realmName)) {
				for (nChannelAttributes nt : node.getSession().getChannels()) {

					if (nt.getName().equals(storeName)) {
						if (nt.getChannelMode() == 100)
							nprop = node.getSession().findChannel(nt)
									.getChannelAttributes().getProperties();
						else if (nt.getChannelMode() == 101)
							nprop = node.getSession().findQueue(nt)
									.getQueueAttributes().getProperties();
						break;
					}
				}

				// A store missing from a node adds nothing here, because checkStoreAttributes
				// already reports it as an ERROR. Property mismatches, unlike attribute
				// mismatches, are ERROR lines.
				if (nprop != null) {
					if (props.getHonorCapacityWhenFull() != nprop
							.getHonorCapacityWhenFull())
						errorMessage
								.append("ERROR: Store ("
										+ storeName
										+ ") HonorCapacityWhenFull mismatch ["
										+ node.getName()
										+ "] does not equal [" + realmName
										+ "]\n");

					if (props.canSyncOnEachWrite() != nprop
							.canSyncOnEachWrite())
						errorMessage.append("ERROR: Store (" + storeName
								+ ") SyncOnEachWrite mismatch ["
								+ node.getName() + "] does not equal ["
								+ realmName + "]\n");

					if (props.getSyncMaxBatchSize() != nprop
							.getSyncMaxBatchSize())
						errorMessage.append("ERROR: Store (" + storeName
								+ ") SyncMaxBatchSize mismatch ["
								+ node.getName() + "] does not equal ["
								+ realmName + "]\n");

					if (props.getSyncBatchTime() != nprop.getSyncBatchTime())
						errorMessage.append("ERROR: Store (" + storeName
								+ ") SyncBatchTime mismatch [" + node.getName()
								+ "] does not equal [" + realmName + "]\n");

					if (props.getPerformAutomaticMaintenance() != nprop
							.getPerformAutomaticMaintenance())
						errorMessage
								.append("ERROR: Store ("
										+ storeName
										+ ") PerformAutomaticMaintenance mismatch ["
										+ node.getName()
										+ "] does not equal [" + realmName
										+ "]\n");

					if (props.getEnableCaching() != nprop.getEnableCaching())
						errorMessage.append("ERROR: Store (" + storeName
								+ ") EnableCaching mismatch [" + node.getName()
								+ "] does not equal [" + realmName + "]\n");

					if (props.getCacheOnReload() != nprop.getCacheOnReload())
						errorMessage.append("ERROR: Store (" + storeName
								+ ") CacheOnReload mismatch [" + node.getName()
								+ "] does not equal [" + realmName + "]\n");

					if (props.getPriority() != nprop.getPriority())
						errorMessage.append("ERROR: Store (" + storeName
								+ ") Priority mismatch [" + node.getName()
								+ "] does not equal [" + realmName + "]\n");

					if (props.enableMulticast() != nprop.enableMulticast())
						errorMessage.append("ERROR: Store (" + storeName
								+ ") EnableMulticast mismatch ["
								+ node.getName() + "] does not equal ["
								+ realmName + "]\n");

					if (props.getStampDictionary() != nprop.getStampDictionary())
						errorMessage.append("ERROR: Store (" + storeName
								+ ") StampDictionary mismatch ["
								+ node.getName() + "] does not equal ["
								+ realmName + "]\n");
				}
			}
		}

		// Empty when every other node shares the reference properties or lacks the store.
		return errorMessage.toString();
	}

	@Override
	public String getCheckHeaderMsg() {
		return CHECK_HEADER_MSG;
	}
}
