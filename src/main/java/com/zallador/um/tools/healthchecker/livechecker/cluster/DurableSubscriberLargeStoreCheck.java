/*
 * Flags durables whose outstanding (unconsumed) event count exceeds a threshold, on every node of
 * the given realm's cluster, or on the given realm alone when it is not clustered.
 * initialiseRealmNode must run before call: it stores the realm and may replace the default
 * threshold from the "threshold" entry in HealthChecker.parameters. For each channel with
 * durables, call gathers the durables over the threshold, sorts them largest first and writes them
 * into the shared result buffer. A Result is returned only when that buffer holds a WARN or ERROR
 * line.
 */
package com.zallador.um.tools.healthchecker.livechecker.cluster;

import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nDurable;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.healthchecker.ExecutionMode;
import com.zallador.um.tools.healthchecker.HealthChecker;
import com.zallador.um.tools.healthchecker.Result;
import com.zallador.um.tools.healthchecker.fixsets.FixExecutionMode;
import com.zallador.um.tools.healthchecker.livechecker.LiveCheck;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

@FixExecutionMode(modes = { ExecutionMode.DEFAULT, ExecutionMode.ALL })
public class DurableSubscriberLargeStoreCheck implements LiveCheck {

	static final String CHECK_HEADER_MSG = "DURABLE SUBSCRIBER LARGE STORAGE CHECK";
	private nRealmNode realmNode;
	// A durable is flagged only when its count is strictly greater than this value, so with 1000 a
	// count of 1000 passes and 1001 is reported.
	private long THRESHOLD = 1000;
	
	// Shared by initialiseRealmNode and call, so a warning about a bad threshold value lands ahead
	// of the header and on its own makes call return a Result.
	StringBuilder result = new StringBuilder();

	public static final String THRESHOLDPARAM = "threshold";

	@Override
	public void initialiseRealmNode(nRealmNode realmNode) {
		this.realmNode = realmNode;
		// An unparsable value leaves THRESHOLD unchanged; for example "abc" keeps 1000.
		if (HealthChecker.parameters.containsKey(THRESHOLDPARAM)) {
			String threshold = HealthChecker.parameters.get(THRESHOLDPARAM);
			try {
				THRESHOLD = Long.parseLong(threshold);
			} catch (NumberFormatException nfe) {
				result.append("WARN: Value of parameter 'threshold' is not a valid number: " + threshold +".\n Using default: " + THRESHOLD);
			}
		}
	}

	@Override
	public String getCheckName() {
		return "DurableSubscriberLargeStoreCheck";
	}

	@Override
	public String getCheckDescription() {

		// THRESHOLD is read at call time, so after initialiseRealmNode the text shows the custom
		// value if one parsed.
		return "Checks the number of remaining events to be consumed in a shared durable. \n\t\t\t\t"
				+ "If the number is greater than the threshold a warning will be displayed. \n\t\t\t\t"
				+ "The default value for the threshold is "
				+ THRESHOLD
				+ ". \n\t\t\t\t"
				+ "ADDITIONAL PARAMS : \"-threshold= ...\" specifies a custom value for the threshold." ;
	}

	@Override
	public Result call() {
		List<nRealmNode> realmNodes = new ArrayList<nRealmNode>();
		result.append(CHECK_HEADER_MSG + "\n");
		if (realmNode.isClustered()) {
			nClusterNode cluster = realmNode.getCluster();
			// Without a reachable cluster the check stops here with only this error, and no node
			// is inspected.
			if (cluster != null) {
				for (Enumeration<?> e = cluster.getNodes(); e
						.hasMoreElements();)
					realmNodes.add((nRealmNode) e.nextElement());
				result.append("INFO: Given node is part of a cluster with "
						+ realmNodes.size() + " nodes.\n");
				for (nRealmNode node : realmNodes) {
					result.append("Realm node name :  " + node.getName() + "\n");
				}

			} else {
				result.append("ERROR: Cluster nodes not reachable.\n");
				return new Result(result.toString());
			}
		} else {
			// The lone realm goes into the same list so the loop below serves both cases.
			result.append("INFO: Given node is not part of a cluster.\n");
			realmNodes.add(realmNode);
		}

		for (nRealmNode node : realmNodes) {
			// Failures are caught per node, so one failing realm adds an ERROR line while the
			// remaining nodes are still checked.
			try {
				// Retrieve informations about durables from each node
				nChannelAttributes[] channelList = node.getSession()
						.getChannels();
				for (nChannelAttributes cnAtt : channelList) {
					// Durables of this channel above the threshold
					ArrayList<nDurable> durables = new ArrayList<nDurable>();
					// channel mode 100 denotes a channel with durables
					if (cnAtt.getChannelMode() == 100) {
						nChannel cn = node.getSession().findChannel(cnAtt);

						// Checking durables attached to channel
						for (nDurable durable : cn.getDurableManager()
								.getAll()) {
							checkDurable(durables, durable);
						}
						orderDurables(durables);
						// Channels with no durable over the threshold add nothing to the output.
						if (durables.size() != 0) {
							// Pauses ten seconds for each channel that has at least one flagged
							// durable, so run time grows with the number of such channels.
							Thread.sleep(10000);
							result.append("\nINFO: Check realm : "
									+ node.getName() + "\n");
							result.append("WARN: Channel:'" 
									+ cn.getName() 
									+ "', Channel event count: "
									+ cn.getEventCount() 
									+ ", Store size: "
									+ ((nLeafNode) node.findNode(cnAtt.getName())).getUsedSpace()
									+ " bytes\n");
							publishResult(durables, result);
							result.append("\n");
						}

					}
				}

			} catch (Exception ex) {
				int eventErrorCode = ErrorCodes.getErrorType(ex);
				System.out.println(ErrorCodes.getDescription(eventErrorCode));
				result.append("ERROR: Check of realm node " + node.getName()
						+ " could not be completed: "
						+ ErrorCodes.getDescription(eventErrorCode) + "\n");
			}
		}

		// We didnt find any warnings or errors
		if (!(result.toString().contains("WARN") || result.toString().contains(
				"ERROR")))
			return null;
		else
			return new Result(result.toString());

	}

	@Override
	public String getCheckHeaderMsg() {
		return CHECK_HEADER_MSG;
	}

	private void checkDurable(ArrayList<nDurable> durables, nDurable durable) {
		// Event outstanding check.
		long outStandingEvents = durable.getOutstandingEvents();
		// A count of -1 is never flagged, whatever the threshold.
		if (outStandingEvents > -1 && outStandingEvents > THRESHOLD) {
			durables.add(durable);
		}
	}

	private void orderDurables(ArrayList<nDurable> durables) {
		// Sorts in descending order of outstanding events; counts 1500, 4000, 2000 come out as
		// 4000, 2000, 1500.
		Collections.sort(durables, new Comparator<nDurable>() {

			@Override
			public int compare(nDurable durable1, nDurable durable2) {
				if (durable1.getOutstandingEvents() < durable2
						.getOutstandingEvents()) {
					return 1;
				} else if (durable1.getOutstandingEvents() == durable2
						.getOutstandingEvents()) {
					return 0;
				} else {
					return -1;
				}
			}
		});
	}

	private void publishResult(ArrayList<nDurable> durables, StringBuilder result) {
		for (nDurable durable : durables) {
			result.append("WARN: Number of events published to durable:'" 
								+ durable.getName() 
								+ "', durable type:'"
								+ getDurableType(durable) 
								+ "' and still not consumed are " 
								+ durable.getOutstandingEvents()
								+ "\n");
		}
	}

	private String getDurableType(nDurable durable) {
		String result;
		// Shared is tested first, so a durable that is both shared and serial is reported as
		// "Shared".
		if (durable.isShared()) {
			result = "Shared";
		} else if (durable.isSerial()) {
			result = "Serial";
		} else {
			result = "Durable";
		}
		return result;
	}

}
