package com.zallador.um.tools.healthchecker.livechecker.cluster;

import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nJoinInformation;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.healthchecker.ExecutionMode;
import com.zallador.um.tools.healthchecker.Result;
import com.zallador.um.tools.healthchecker.fixsets.FixExecutionMode;
import com.zallador.um.tools.healthchecker.livechecker.LiveCheck;

/**
 * A JoinWarningCheck will check if there is out of sync join on a cluster.
 * 
 * This check is going to be executed only against a clustered instance.
 * The check will be executed against the channels opened in cluster on the
 * master node. It will take all the source joins on a channel and it will
 * check if the joins last event id is lower than the channel last event id;
 * if so an ERROR will be reported.
 * 
 * <br>
 * USAGE: A default instance of this check can be executed against channels
 * opened in cluster.
 */
@FixExecutionMode(modes = { ExecutionMode.DEFAULT, ExecutionMode.ALL })
public class JoinWarningCheck implements LiveCheck {
	/** The link between the nirvanaHealthChecker and the cluster. */
	private nRealmNode realmNode;

	/** The check header message */
	final static String CHECK_HEADER_MSG = "JOIN WARNING CHECK";

	/** The master node in the cluster */
	private nRealmNode masterNode;

	@Override
	public String getCheckName() {
		return "JoinWarningCheck";
	}

	@Override
	public String getCheckDescription() {
		return "Check if join is out of sync on the cluster.";
	}

	@Override
	public void initialiseRealmNode(nRealmNode rn) {
		this.realmNode = rn;
	}

	@Override
	public Result call() {
		StringBuilder result = new StringBuilder();

		if (!realmNode.isClustered())
			return null;

		result.append(CHECK_HEADER_MSG + "\n");

		nClusterNode nCNode = realmNode.getCluster();
		
		if(nCNode==null){
			result.append("ERROR: Cluster nodes not reachable.\n");
			return new Result(result.toString());
		}
		masterNode = nCNode.getMaster();
		
		if(masterNode!=null)
			result.append(checkHungJoinInformation(masterNode));

		if (result.toString().contains("ERROR"))
			return new Result(result.toString());
		
		return null;

	}

	private String checkHungJoinInformation(nRealmNode node) {
		StringBuilder errorMessage = new StringBuilder();

		try {

			// Take all the channels from a realm
			nChannelAttributes[] cha = node.getSession().getChannels();

			// Parse all the channels
			for (nChannelAttributes channelAT : cha) {
				// If channels are opened in cluster
				if (channelAT.getChannelMode() == 100) {
					nChannel ncha = node.getSession().findChannel(channelAT);

					// Take and parse all the joins on the channel
					nJoinInformation joinInfo[] = ncha.getJoinInformation();
					for (nJoinInformation joinInformation : joinInfo) {
						if (joinInformation.isSource()) {

							if (joinInformation.getLastEID() < ncha.getLastEID()) {
								errorMessage
										.append("ERROR: non-synchronized join on channel ("
												+ ncha.getName()
												+ ") and last event id is ["
												+ ncha.getLastEID()
												+ "] but join's last event id is ["
												+ joinInformation
														.getLastEID() + "]\n");
							}
						}
					}
				}
			}

		} catch (Exception ex) {
			int errorCode = ErrorCodes.getErrorType(ex);
			System.out.println(ErrorCodes.getDescription(errorCode));
			errorMessage.append("ERROR: " + ErrorCodes.getDescription(errorCode) + "\n");
		}

		return errorMessage.toString();

	}

	@Override
	public String getCheckHeaderMsg() {
		return CHECK_HEADER_MSG;
	}

}
