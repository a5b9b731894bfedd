/*
 * Reports durables on topic channels that have not been read for at least an hour, and durables on
 * stores whose JMS engine is off. call collects the nodes to check and passes each channel of each
 * node to checkDurableWarnings. That method lists the channel's durables and hands each one to
 * checkIfDurableHasNoActiveConsumerForALong for the age test. Each helper returns an empty string
 * when it has nothing to report. call returns a Result with the header in front only when the
 * gathered text holds WARN or ERROR, and null otherwise; initialiseRealmNode must be called first.
 */
package com.zallador.um.tools.healthchecker.livechecker.store;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nDurable;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nDurableNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nTopicNode;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.healthchecker.ExecutionMode;
import com.zallador.um.tools.healthchecker.Result;
import com.zallador.um.tools.healthchecker.fixsets.FixExecutionMode;
import com.zallador.um.tools.healthchecker.livechecker.LiveCheck;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

@FixExecutionMode(modes= {ExecutionMode.DEFAULT, ExecutionMode.ALL})
public class DurableWarningCheck implements LiveCheck {

	private List<nRealmNode> realmNodes = new ArrayList<>();
	private nRealmNode realmNode;

	static final String CHECK_HEADER_MSG = "DURABLE WARNING CHECK";

	/**
	 * Threshold for checking unused durables
	 */
	static final long DURABLE_LAST_READ_THRESHOLD_IN_HOURS = 1L;

	public String getCheckName() {
		return "DurableWarningCheck";
	}

	public String getCheckDescription() {
		return "Checks durables on a topic which has no active consumer for it from hour or more.";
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
				// This early Result carries only the ERROR line, without the check header, and no
				// node is scanned.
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
				// An exception thrown for one channel leaves the rest of this node's channels
				// unchecked and falls through to the catch below, which adds an ERROR line for the
				// node.
				for (nChannelAttributes attr : channelAttributes) {
					/*
					 * Check Durable Warnings ( On a store,check the number of Durable and
					 * Transaction depth for the time, there is no consumer attached to it )
					 */
					message.append(checkDurableWarnings(node, attr));

				}

			} catch (Exception exe) {
				final int errorCode = ErrorCodes.getErrorType(exe);
				System.out.println(ErrorCodes.getDescription(errorCode));
				message.append("ERROR: " + ErrorCodes.getDescription(errorCode) + " [" + node.getName() + "]\n");
			}
		}
		/*
		 * return result if there are any warnings
		 */
		if (message.toString().contains("WARN") || message.toString().contains("ERROR")) {
			// The header is inserted only after the test because it contains WARN itself; added
			// earlier, it would make every run return a Result.
			message.insert(0, CHECK_HEADER_MSG + "\n");
			return new Result(message.toString());
		}
		return null;
	}

	private String checkDurableWarnings(nRealmNode node, nChannelAttributes channelAttributes) throws Exception {
		StringBuilder message = new StringBuilder();

		/*
		 * Find the store channel (channel mode 100 is a topic)
		 */
		nChannel channel = null;
		// Only mode 100 channels are examined; for any other mode the method returns an empty
		// string.
		if (channelAttributes.getChannelMode() == 100) {
			channel = node.getSession().findChannel(channelAttributes);

			/*
			 * Check Durable has some warnings.
			 */
			if (channel.getDurableManager().getAll().length > 0) {

				/*
				 * Durables on a store whose JMS engine is disabled are reported as an error
				 */
				if(channelAttributes.isJMSEngine() == false) {
					// This ERROR is added before the per-durable lines, so a store with the JMS
					// engine off and stale durables gets both kinds of line.
					message.append("\nERROR: Store (" + channelAttributes.getName() + ") has JMS Engine disable but has durables [" + node.getName() + "]\n");
				}

				// getAll is called again here, and each durable is tested separately, so each may
				// add its own WARN line.
				for (nDurable durable : channel.getDurableManager().getAll()) {
					message.append(checkIfDurableHasNoActiveConsumerForALong(node, channel.getName(),
							durable.getName()));
				}
			}
		}

		if (message == null || message.length() == 0) {
			return "";
		}
		return message.toString();
	}

	private String checkIfDurableHasNoActiveConsumerForALong(nRealmNode node, String topicName, String durableName)
			throws Exception {
		StringBuilder message = new StringBuilder();

		// The cast expects the node found under the channel name to be a topic node; any other
		// node type makes it throw, which ends the scan of this realm node in call.
		nTopicNode topic = (nTopicNode) node.findNode(topicName);
		nDurableNode durable = topic.getDurable(durableName);

		Date lastReadTime = new Date(durable.getLastReadTime());
		Date lastReadTimeDefault = new Date(0);
		System.out.println(lastReadTimeDefault.toString());

		// Gives whole hours since the last read, rounded down by integer division: a read 90
		// minutes ago gives 1 and warns, while one 59 minutes ago gives 0 and does not.
		long diffInHours = (new Date(fTimer.currentTimeMillis()).getTime() - lastReadTime.getTime()) / (60 * 60 * 1000);
		if (diffInHours >= DURABLE_LAST_READ_THRESHOLD_IN_HOURS) {
			// A last-read time in the same calendar year as Date(0), such as a stored value of 0,
			// is reported as an unused durable. Any later time yields the longer message with the
			// read time and the durable's transaction depth.
			if (lastReadTime.getYear() == lastReadTimeDefault.getYear())
				message.append("WARN: Unused Durable (" + durable.getName() + ") on Topic [" + topic.getName()
						+ "] on realm [" + node.getName() + "]\n");
			else
				message.append("WARN: Durable (" + durable.getName() + ") has no active consumers from " + lastReadTime
						+ " and has " + durable.getTransactionDepth() + " outstanding events on durable " + durableName
						+ " on Topic [" + topic.getName() + "] on realm [" + node.getName() + "]\n");
		}

		if (message == null || message.length() == 0) {
			return "";
		}
		return message.toString();
	}

	public String getCheckHeaderMsg() {
		return CHECK_HEADER_MSG;
	}

}
