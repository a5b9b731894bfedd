/*
 * Warns about store properties that may cost performance or memory, for every channel on the realm
 * or on each node of its cluster. call collects the nodes, lists each node's channels and appends
 * what checkStoreWarnings returns, which is exactly the output of checkStorePropertiesWarnings.
 * Each channel can add up to four WARN lines per node. A Result with the header is returned only
 * when WARN or ERROR text was gathered, and null otherwise. initialiseRealmNode must run first.
 */
package com.zallador.um.tools.healthchecker.livechecker.store;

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
import java.util.List;

@FixExecutionMode(modes= {ExecutionMode.ALL, ExecutionMode.DEFAULT})
public class StoreWarningsCheck implements LiveCheck {
	
	// Lower bound on events per spindle: a positive value below 1000 is flagged, while 0 and
	// values from 1000 up are not.
	private static final int SPINDLE_THRESHOLD = 1000;
	
	private List<nRealmNode> realmNodes = new ArrayList<>();
	private nRealmNode realmNode;
	
	static final String CHECK_HEADER_MSG = "STORE WARNINGS CHECK";

	public String getCheckName() {
		return "StoreWarningsCheck";
	}

	public String getCheckDescription() {
		return "Check store attributes and properties warnings.";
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
		if (cluster != null) 
			for (Enumeration<nRealmNode> node = cluster.getNodes(); node.hasMoreElements();)
				realmNodes.add(node.nextElement());
		 else {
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
					 * Check all store attributes and store properties
					 */
					message.append(checkStoreWarnings(node, attr));

				}

			} catch (Exception exe) {
				// A failure on one node adds an ERROR line naming it and the loop continues with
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
			// return a Result.
			message.insert(0, CHECK_HEADER_MSG + "\n");
			return new Result(message.toString());
		}
		return null;
	}

	private String checkStoreWarnings(nRealmNode node, nChannelAttributes channelAttributes) throws Exception {
		StringBuilder message = new StringBuilder();
		
		/*
		 * Check store properties
		 */
		message.append(checkStorePropertiesWarnings(node, channelAttributes));
		
		
		return message.toString();
	}

	private String checkStorePropertiesWarnings(nRealmNode node, nChannelAttributes channelAttributes) throws Exception {
		StringBuilder message = new StringBuilder();
		// Each test below is independent, so one store can produce several lines on the same node.
		nStoreProperties storeProperties = channelAttributes.getProperties();
		
		// Honor capacity is reported only when a max-events limit is set: with maxEvents 0 and
		// honor capacity on, no warning is given.
		if (storeProperties.getHonorCapacityWhenFull() && (channelAttributes.getMaxEvents() > 0)) {
			 message.append("WARN: Store (" + channelAttributes.getName() + ") has Honor Capacity enabled, which may impact performance [" + node.getName() + "]\n");
		}
		 
		if (storeProperties.canSyncOnEachWrite()) {
			message.append("WARN: Store (" + channelAttributes.getName() + ") has Sync each write enabled, which may impact performance [" + node.getName() + "]\n");
		}
		
		if (storeProperties.getEnableCaching()) {
			message.append("WARN: Store (" + channelAttributes.getName() + ") has caching enabled, which may impact memory usages [" + node.getName() + "]\n");
		}
		
		// Example: 500 events per spindle warns, while 0 is treated as not set and 1000 sits at
		// the threshold, so neither warns.
		if (storeProperties.getMultiFileEventsPerSpindle() > 0 && storeProperties.getMultiFileEventsPerSpindle() < SPINDLE_THRESHOLD) {
			message.append("WARN: Store (" + channelAttributes.getName() + ") has spindle size less than " + SPINDLE_THRESHOLD +  " , which may impact direct and mapped memory usages [" + node.getName() + "]\n");
		}
		

		 // Returns an empty string when no test matched, which call appends as nothing.
		 if (message == null || message.length() == 0) return "";
		
		return message.toString();
	}
	
	public String getCheckHeaderMsg() {
		return CHECK_HEADER_MSG;
	}
}
