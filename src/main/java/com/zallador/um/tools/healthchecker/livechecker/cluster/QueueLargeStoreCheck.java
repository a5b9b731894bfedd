package com.zallador.um.tools.healthchecker.livechecker.cluster;

import com.zalvavio.nirvana.nAdminAPI.nBaseAdminException;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nContainer;
import com.zalvavio.nirvana.nAdminAPI.nQueueNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.diagnostic.collector.CollectorException;
import com.zallador.um.tools.healthchecker.ExecutionMode;
import com.zallador.um.tools.healthchecker.HealthChecker;
import com.zallador.um.tools.healthchecker.Result;
import com.zallador.um.tools.healthchecker.fixsets.FixExecutionMode;
import com.zallador.um.tools.healthchecker.livechecker.LiveCheck;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Observable;
import java.util.Observer;

/**
 * A QueueLargeStoreCheck warns about queues whose number of unconsumed
 * events exceeds a threshold.
 */

@FixExecutionMode(modes = { ExecutionMode.DEFAULT, ExecutionMode.ALL })
public class QueueLargeStoreCheck implements LiveCheck, Observer {

	/** The check header message */
	final static String CHECK_HEADER_MSG = "QUEUE LARGE STORAGE CHECK";

	/** The link between the nirvanaHealthChecker and the cluster. */
	private nRealmNode realmNode;

	/** The maximum number of unconsumed messages */

	private long THRESHOLD = 1000;

	StringBuilder result;

	/** Name of the command line parameter for the threshold */
	public final static String THRESHOLDPARAM = "threshold";

	/* The queues whose depth exceeds the threshold */
	private ArrayList<nQueueNode> queueList = new ArrayList<nQueueNode>();

	@Override
	public void initialiseRealmNode(nRealmNode rn) {

		this.realmNode = rn;

		if (HealthChecker.parameters.containsKey(THRESHOLDPARAM)) {
			String s = "";
			try {
				s = HealthChecker.parameters.get(THRESHOLDPARAM);
				THRESHOLD = Long.parseLong(s);
			} catch (NumberFormatException e) {
				if (result == null)
					result = new StringBuilder();
				result.append("WARN: Value of parameter '" + THRESHOLDPARAM
						+ "' is not a valid number: " + s
						+ ".\n Using default: " + THRESHOLD);
			}
		}

	}

	@Override
	public String getCheckName() {
		return "QueueLargeStoreCheck";
	}

	@Override
	public String getCheckDescription() {
		return "Checks the number of remaining events to be consumed in a queue. \n"
				+ "\t\t\t\tIf the number is greater than the threshold a warning will be displayed. \n"
				+ "\t\t\t\tThe default value for the threshold is "
				+ THRESHOLD
				+ ". \n"
				+ "\t\t\t\tADDITIONAL PARAMS : \"-"
				+ THRESHOLDPARAM
				+ "= ...\" specifies a custom value for the threshold.";
	}

	@Override
	public Result call() {
		/* The warning about the threshold parameter, if initialiseRealmNode gave one */
		StringBuilder parameterWarning = result;
		/* StringBuilder that holds all the result messages */
		result = new StringBuilder();
		/* A tmp variable for a realmNode */
		nRealmNode tRealmNode = null;

		result.append(CHECK_HEADER_MSG + "\n");
		if (parameterWarning != null)
			result.append(parameterWarning + "\n");

		ArrayList<nRealmNode> realmList = new ArrayList<nRealmNode>();

		if (realmNode.isClustered()) {
			nClusterNode nCNode = realmNode.getCluster();

			if(nCNode==null){
				result.append("ERROR: Cluster nodes not reachable.\n");
				return new Result(result.toString());
			}
			Enumeration e = nCNode.getNodes();
			while (e.hasMoreElements()) {
				realmList.add((nRealmNode) e.nextElement());
			}
			result.append("INFO: Given node is part of a cluster with "
					+ realmList.size() + " nodes.\n");

			for (nRealmNode rnode : realmList) {
				result.append("Realm node name :  " + rnode.getName() + "\n");
			}

		} else {
			result.append("INFO: Given node is not part of a cluster.\n");
			realmList.add(realmNode);
		}

		for (nRealmNode realm : realmList) {
			tRealmNode = realm;
			try {

				result.append("INFO: Check realm : " + tRealmNode.getName()
						+ "\n");
				// Observe the queues and collect those above the threshold
				register(tRealmNode.getNodes());

				// Order the list of queues
				orderQueues();
				// Publish the result
				publishResult(result);
			} catch (Exception ex) {
				int errorCode = ErrorCodes.getErrorType(ex);
				System.out.println(ErrorCodes.getDescription(errorCode));
				result.append("ERROR: Could not check realm : " + tRealmNode.getName()
						+ " : " + ErrorCodes.getDescription(errorCode) + "\n");
			}

			queueList.clear();
		}

		if (result.toString().contains("WARN")
				|| result.toString().contains("ERROR"))
			return new Result(result.toString());

		return null;
	}

	/**
	 * Method that iterates through the list of nodes and checks if the nodes
	 * are queues
	 * 
	 * @param en
	 *            - The Enumeration with all nodes
	 * @throws nBaseAdminException
	 * @throws CollectorException
	 */
	private synchronized void register(Enumeration en)
			throws nBaseAdminException, CollectorException {
		while (en.hasMoreElements()) {
			Object o = en.nextElement();
			if (o instanceof nQueueNode) {
				nQueueNode chnode = (nQueueNode) o;
				// Start listen to events
				chnode.addObserver(this);
				checkQueue(chnode);
				chnode.deleteObserver(this);
			} else {
				if (o instanceof nContainer) {
					nContainer cont = (nContainer) o;
					register(cont.getNodes());
				} else {
					if (o instanceof nRealmNode) {
						register(((nRealmNode) o).getNodes());
					}
				}
			}
		}
	}

	@Override
	public String getCheckHeaderMsg() {
		return CHECK_HEADER_MSG;
	}

	@Override
	public void update(Observable o, Object arg) {
		
	}

	/**
	 * Indicate the number of unconsumed messages from a queue.
	 * 
	 * @param queue
	 *            the queue that needs to be checked
	 */
	private void checkQueue(nQueueNode queue) {

		long queueDepth = queue.getDepth();

		if (queueDepth > -1 && queueDepth > THRESHOLD)
			queueList.add(queue);
	}

	/**
	 * Order the list of queues depending on the depth of each queue
	 */
	private void orderQueues() {
		Collections.sort(queueList, new Comparator<nQueueNode>() {

			@Override
			public int compare(nQueueNode obj1, nQueueNode obj2) {
				if (obj1.getDepth() < obj2.getDepth())
					return 1;
				else if (obj1.getDepth() == obj2.getDepth())
					return 0;
				else
					return -1;
			}
		});
	}

	private void publishResult(StringBuilder final_storage) {

		for (nQueueNode qNode : queueList) {

			final_storage.append("WARN: Number of events published to queue:'"
					+ qNode.getName() + "', queue type:'" + getQueueType(qNode)
					+ "' and still not consumed are " + qNode.getDepth() + "\n");
		}
	}

	private String getQueueType(nQueueNode queue) {
		String queueType;

		switch (queue.getAttributes().getType()) {
		case 1:
			queueType = "Reliable";
			break;
		case 2:
			queueType = "Persistent";
			break;
		case 3:
			queueType = "Mixed";
			break;
		default:
			queueType = "Unknown";
		}

		return queueType;
	}

}
