package com.zallador.um.tools.healthchecker.livechecker.cluster;

import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nDurable;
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
 * Verify that all durables with the same name exist across all nodes in the same cluster
 * and that their attributes match.
 */
@FixExecutionMode(modes={ExecutionMode.DEFAULT,ExecutionMode.ALL})
public class DurableMismatchCheck implements LiveCheck{

	private List<nRealmNode> realmNodes = new ArrayList<nRealmNode>();
	private nRealmNode realmNode;
	static final String CHECK_HEADER_MSG = "DURABLE STATUS CHECK";
	
	/**
	 * @return the check name
	 */
	@Override
	public String getCheckName() {
		return "DurableMismatchCheck";
	}

	@Override
	public String getCheckDescription() {
		return "Check if durables are coherent across all nodes of the cluster.";
	}

	@Override
	public void initialiseRealmNode(nRealmNode realmNode) {
		this.realmNode = realmNode;		
	}
	
	@Override
	public Result call() {
		StringBuilder createdEvents = new StringBuilder();
		if (!realmNode.isClustered())
			return null;
		
		createdEvents.append(CHECK_HEADER_MSG + "\n");
		nClusterNode cluster = realmNode.getCluster();
		if (cluster != null)
			{
			// collect the realm nodes of the cluster
			for (Enumeration <?> e = cluster.getNodes() ; e.hasMoreElements() ;)
				realmNodes.add((nRealmNode) e.nextElement());		
			
			// for each realm in cluster
			Map<String, nDurable> durablesInCluster = new HashMap<String, nDurable>();
			for (nRealmNode node : realmNodes)
			{		
				try
				{	 
				//Get the durables in these realm nodes/channel
					nChannelAttributes[] channelList = node.getSession().getChannels();
					for (nChannelAttributes cnAtt : channelList) {
						// channel mode 100 denotes a channel with durables
						if (cnAtt.getChannelMode() == 100) {
		  					nChannel cn = node.getSession().findChannel(cnAtt);
		  					nDurable[] durables = cn.getDurableManager().getAll();
		  					
		  					for(nDurable durable : durables) 
		  					{
		  						// Check for mismatches only if the durable doesn't exist in durablesInCluster Map
		  						if (!durablesInCluster.containsKey(cn.getName() + "\n" + durable.getName()))
		  						{
		  							durablesInCluster.put(cn.getName() + "\n" + durable.getName(), durable);
		  							createdEvents.append(checkChannelDurables(node.getName(), cn.getName(), durable));
		  						}
		  					}
		  				}
					}
				}
				catch(Exception ex)
				{
				 	int eventErrorCode = ErrorCodes.getErrorType(ex);
				 	System.out.println(ErrorCodes.getDescription(eventErrorCode));
				 	createdEvents.append("ERROR: Could not check durables on realm [" + node.getName() + "]: "
				 			+ ErrorCodes.getDescription(eventErrorCode) + "\n");
				}
			}
			// We didnt find any mismatches				
			if (!(createdEvents.toString().contains("WARN") || createdEvents.toString().contains("ERROR")))
				return null;
			else
				return new Result(createdEvents.toString());
		}
		else
		{
			createdEvents.append("ERROR: Cluster nodes not reachable.\n"); 
			return new Result(createdEvents.toString());
		}
	}

	@Override
	public String getCheckHeaderMsg() {
		return CHECK_HEADER_MSG;
	}
	
	/**
	 * This method will find this durable in all the other realms in the cluster and compare it fields
	 * @param nodeName Realm Name
	 * @param channelName Channel Name
	 * @param sourceDurable Durable that we need to find in the rest of the cluster.
	 * @return the errors found, or an empty string
	 * @throws Exception will be caught in the method that calls this one
	 */
	private String checkChannelDurables(String nodeName, String channelName, nDurable sourceDurable) throws Exception {
		StringBuilder builder = new StringBuilder();
		
		for (nRealmNode node : realmNodes)
		{
			nDurable destinationDurable = null;
			
			if (!node.getName().equals(nodeName))
			{
	
				 nChannelAttributes[] channelList = node.getSession().getChannels();
				 for (nChannelAttributes cnAtt : channelList)
				 {
					 if (cnAtt.getName().equals(channelName))
					 {
						 nChannel cn = node.getSession().findChannel(cnAtt);
						 nDurable[] durables = cn.getDurableManager().getAll();
						 for(nDurable durable : durables) {
							 if(durable.getName().equals(sourceDurable.getName())) {
								 destinationDurable = durable;
								 break;
							 }
						 }
					}			
				}
	
				if (destinationDurable != null)
				{
					if (destinationDurable.getEID() != sourceDurable.getEID()) {
						builder.append("ERROR: Durable (" + sourceDurable.getName() + ") EID mismatch ["+ node.getName() +"] does not equal ["
								+ nodeName + "] channel (" + channelName + ")\n");
					}
					if (destinationDurable.getOutstandingEvents() != sourceDurable.getOutstandingEvents()) {
						builder.append("ERROR: Durable (" + sourceDurable.getName() + ") OutstandingEvents mismatch ["+ node.getName() +"] does not equal ["
								+ nodeName + "] channel (" + channelName + ")\n");
					}
					if (destinationDurable.isShared() != sourceDurable.isShared()) {
						builder.append("ERROR: Durable (" + sourceDurable.getName() + ") isShared mismatch ["+ node.getName() +"] does not equal ["
								+ nodeName + "] channel (" + channelName + ")\n");
					}
					if (destinationDurable.isSerial() != sourceDurable.isSerial()) {
						builder.append("ERROR: Durable (" + sourceDurable.getName() + ") isSerial mismatch ["+ node.getName() +"] does not equal ["
								+ nodeName + "] channel (" + channelName + ")\n");
					}
				}
				else{
					builder.append("ERROR: Could not find durable (" + sourceDurable.getName() + ") on realm ["+ node.getName() +"]\n");
				}
			}
		}	
		return builder.toString();
	}

}
