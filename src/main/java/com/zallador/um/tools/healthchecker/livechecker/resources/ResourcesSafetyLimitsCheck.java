/*
 * Scans every channel on the realm, or on each node of its cluster when one exists, and reports
 * those that have neither a time to live nor a maximum event count. call gathers the nodes into
 * realmNodes and builds one set of unconstrained channel names per node. It hands that set to
 * appendNoConstraintChannels, which formats a single WARN line through join. A Result is returned
 * only when the gathered text holds WARN or ERROR, and null otherwise. initialiseRealmNode must
 * run before call, because call reads realmNode straight away.
 */
package com.zallador.um.tools.healthchecker.livechecker.resources;

import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.healthchecker.ExecutionMode;
import com.zallador.um.tools.healthchecker.Result;
import com.zallador.um.tools.healthchecker.fixsets.FixExecutionMode;
import com.zallador.um.tools.healthchecker.livechecker.LiveCheck;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

@FixExecutionMode(modes= {ExecutionMode.ALL})
public class ResourcesSafetyLimitsCheck implements LiveCheck {

	static final String CHECK_NAME = "ResourcesSafetyLimitsCheck";
	static final String CHECK_HEADER_MSG = "RESOURCES SAFETY LIMITS CHECK\n";

	private static final String TTL_CONSTRAINT_LABEL = "Time to live (TTL)";
	private static final String CAPACITY_CONSTRAINT_LABEL = "Max events (Capacity)";

	private nRealmNode realmNode;
	private ArrayList<nRealmNode> realmNodes = new ArrayList<>();

	/**
	 * @see com.zallador.um.tools.healthchecker.livechecker.LiveCheck#getCheckName()
	 */
	@Override
	public String getCheckName() {
		return CHECK_NAME;
	}

	/**
	 * @see com.zallador.um.tools.healthchecker.livechecker.LiveCheck#getCheckDescription()
	 */
	@Override
	public String getCheckDescription() {
		return "Checks if channel/queue resources are configured with safety limits (either TTL or max events is set)";
	}

	/**
	 * @see com.zallador.um.tools.healthchecker.livechecker.LiveCheck#call()
	 */
	@Override
	public Result call() {
		StringBuilder message = new StringBuilder();
		nClusterNode cluster;

		cluster = realmNode.getCluster();

		/*
		 * Appends the message header to indicate the check name.
		 */
		message.append(CHECK_HEADER_MSG);

		// With a cluster, every member node is checked; without one, only the initialised realm
		// is, and there is no separate test for an unreachable cluster.
		if (cluster != null) {
			for (Enumeration<nRealmNode> node = cluster.getNodes(); node.hasMoreElements();) {
				realmNodes.add(node.nextElement());
			}
		} else {
			realmNodes.add(realmNode);
		}

		for (nRealmNode node : realmNodes) {
			try {
				Set<String> channelsWithoutConstraints = new HashSet<String>();

				/*
				 * Check if any constraints are set on the channel resources
				 * (channel mode 101 is a queue)
				 */
				for (nChannelAttributes channel : node.getSession().getChannels()) {
					// A channel is flagged only when both limits are zero and it either is mode
					// 101 or has the JMS engine off. For example, a mode 100 channel with the JMS
					// engine on and no limits is not reported.
					if (channel.getTTL() == 0L && channel.getMaxEvents() == 0
							&& (channel.getChannelMode() == 101 || !channel.isJMSEngine())) {
						channelsWithoutConstraints.add(channel.getName());
					}
				}

				/*
				 * Appends the warning to the message in case of no constraint channel/queues.
				 */
				appendNoConstraintChannels(node, channelsWithoutConstraints, message);
			} catch (Exception e) {
				// A failure on one node prints the description to standard output and adds an
				// ERROR line naming that node, then the loop moves on to the next node. Names
				// already collected for the failed node are dropped with its set.
				int errorCode = ErrorCodes.getErrorType(e);
				System.out.println(ErrorCodes.getDescription(errorCode));
				message.append("ERROR: " + ErrorCodes.getDescription(errorCode) + " [" + node.getName() + "]\n");
			}
		}

		// The header holds neither WARN nor ERROR, so appending it first does not make a clean run
		// return a Result.
		if (message.toString().contains("WARN") || message.toString().contains("ERROR")) {
			return new Result(message.toString());
		}

		return null;
	}

	/**
	 * @see com.zallador.um.tools.healthchecker.livechecker.LiveCheck#initialiseRealmNode(com.zalvavio.nirvana.nAdminAPI.nRealmNode)
	 */
	@Override
	public void initialiseRealmNode(nRealmNode node) {
		this.realmNode = node;
	}

	private void appendNoConstraintChannels(nRealmNode realmNode, Set<String> resourcesWithoutConstraints,
			StringBuilder message) {
		// An empty set adds nothing, so a node whose channels all have a limit leaves no line.
		if ((resourcesWithoutConstraints.size() > 0)) {
			message.append(String.format(
					"WARN: The following channels in realm [%s] have neither %s nor %s set: %s\n",
					realmNode.getName(), TTL_CONSTRAINT_LABEL, CAPACITY_CONSTRAINT_LABEL,
							join(resourcesWithoutConstraints, ", ")));
		}
	}

	// Joins the names in the set's iteration order, which for a HashSet is not sorted: for {a, b}
	// with ", " it gives either "a, b" or "b, a". A null or empty set gives an empty string.
	static String join(Set<String> s, String delimiter) {
		if (s == null || s.size() == 0) {
			return "";
		}
		StringBuilder builder = new StringBuilder();
		for (String value : s) {
			if (builder.length() > 0) {
				builder.append(delimiter);
			}
			builder.append(value);
		}
		return builder.toString();
	}

	/**
	 * @see com.zallador.um.tools.healthchecker.livechecker.LiveCheck#getCheckHeaderMsg()
	 */
	@Override
	public String getCheckHeaderMsg() {
		return CHECK_HEADER_MSG;
	}
}
