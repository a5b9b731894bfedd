/*
 * Checks that each join on a channel looks the same on every cluster node. call() collects the
 * nodes into realmNodes and walks each node's channels of mode 100 and their joins. It sends each
 * join not yet seen to checkJoinMismatch, which searches the other nodes' same-named channel for a
 * counterpart and compares hop count, purge permission and archival flag. The node where a join is
 * first met serves as the reference, whatever the cluster's actual master is. call() returns a
 * Result only when ERROR or WARN text was written, and otherwise null, including for a standalone
 * realm.
 */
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

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Check if joins are coherent across all nodes of the cluster.
 * 
 */
@FixExecutionMode(modes={ExecutionMode.DEFAULT, ExecutionMode.ALL})
public class JoinMismatchCheck implements LiveCheck{
    
    // Filled in call() before any checkJoinMismatch call, which iterates it to reach the other
    // nodes.
    private List<nRealmNode> realmNodes = new ArrayList<nRealmNode>();
    private nRealmNode realmNode;
    
    static final String CHECK_HEADER_MSG = "JOIN MISMATCHES CHECK";
    
    @Override
    public String getCheckName() {
        return "JoinMismatchCheck";
    }
    
    @Override
    public String getCheckDescription() {
        return "Check if joins are coherent across all nodes of the cluster.";
    }
    
    @Override
    public void initialiseRealmNode(nRealmNode realmNode) {
        this.realmNode = realmNode;
    }
    
    @Override
    public Result call() {
        StringBuilder result = new StringBuilder();
                
        if (!realmNode.isClustered()) {
            return null;
        }
        
        result.append(CHECK_HEADER_MSG + "\n");
        
        nClusterNode cluster = realmNode.getCluster();
        
        if (cluster != null) {
            Enumeration<?> nodes = cluster.getNodes();
            while (nodes.hasMoreElements()) {
                realmNodes.add((nRealmNode) (nodes.nextElement()));
            }
            
            // joins already checked, keyed by channel name and the other end of the join
            Map<String, nJoinInformation> checkedJoins = new HashMap<String, nJoinInformation>();
            
            for (nRealmNode nRealmNode : realmNodes) {
                try {
                    for (nChannelAttributes nChannelAttributes : nRealmNode.getSession().getChannels()) {
                        // Only channels with mode 100 are walked on the reference side;
                        // checkJoinMismatch later matches channels on other nodes by name alone.
                        if (nChannelAttributes.getChannelMode() == 100) {
                            nChannel channel = nRealmNode.getSession().findChannel(nChannelAttributes);
                            for (nJoinInformation join : channel.getJoinInformation()) {
                                // A join with a null source is outgoing from this channel and
                                // keyed by channel plus destination. One with a null destination
                                // is incoming and keyed by source plus channel. The key is a plain
                                // concatenation, so channel orders with destination audit gives
                                // ordersaudit. A join already keyed by an earlier node is skipped,
                                // so each is checked once, and a join with both ends set is never
                                // checked.
                                if (join.getSource() == null && !checkedJoins.containsKey(channel.getName() + join.getDestination())) {
                                    checkedJoins.put(channel.getName() + join.getDestination(), join);
                                    result.append(checkJoinMismatch(nRealmNode.getName(), channel.getName(), join));
                                } else {
                                    if (join.getDestination() == null && !checkedJoins.containsKey(join.getSource() + channel.getName())) {
                                        checkedJoins.put(join.getSource() + channel.getName(), join);
                                        result.append(checkJoinMismatch(nRealmNode.getName(), channel.getName(), join));
                                    }
                                }
                 
                            }
                        }
                    }
                    
                } catch (Exception e) {
                  // A failure on one node, including one thrown inside checkJoinMismatch, is
                  // printed and reported, and the remaining joins of that node are skipped. The
                  // loop then moves to the next node. The failed join stays in checkedJoins, so
                  // later nodes do not re-check it.
                  int errCode = ErrorCodes.getErrorType(e);  
                  System.out.println(ErrorCodes.getDescription(errCode));
                  result.append("ERROR: Could not check joins on realm [" + nRealmNode.getName() + "]: "
                          + ErrorCodes.getDescription(errCode) + "\n");
                }
            }
            
            // checkJoinMismatch writes only ERROR lines, so a clean cluster leaves just the header
            // and call() returns null.
            if (result.toString().contains("WARN") || result.toString().contains("ERROR")) {
                return new Result(result.toString());
            }
            
        } else {
            result.append("ERROR: Cluster nodes not reachable.\n");
            return new Result(result.toString());
        }
        return null;
    }

    // Compares one reference join against every other node, identified by name. On each node it
    // looks at the channel with the same name and takes the first join pointing the same way with
    // the same far end: the same source for incoming joins, the same destination for outgoing
    // ones. It writes one ERROR per differing attribute, or one ERROR if no counterpart exists.
    // Nodes lacking the channel add nothing, and exceptions from the sessions propagate to call().
    private String checkJoinMismatch(String masterRealmName, String channelName, nJoinInformation join) throws Exception {
        StringBuilder result = new StringBuilder();
        for (nRealmNode nRealmNode : realmNodes) {
            nJoinInformation joinInfo = null;
            if (!nRealmNode.getName().equals(masterRealmName)) {
                for (nChannelAttributes nChannelAttributes : nRealmNode.getSession().getChannels()) {
                    if(nChannelAttributes.getName().equals(channelName)) {
                        nChannel channel = nRealmNode.getSession().findChannel(nChannelAttributes);
                        nJoinInformation[] joinInformation = channel.getJoinInformation();
                        for (nJoinInformation joinInfo2 : joinInformation) {
                            // Incoming candidates are matched on source and outgoing ones on
                            // destination. An incoming candidate never matches an outgoing
                            // reference, because its source is compared with null.
                            if (joinInfo2.getDestination() == null) { //find corresponding join 
                               if(joinInfo2.getSource().equals(join.getSource())) {
                                   joinInfo=joinInfo2;
                                   break;
                               }
                            } else {
                                if (joinInfo2.getSource() == null) {
                                    if(joinInfo2.getDestination().equals(join.getDestination())) {
                                        joinInfo=joinInfo2;
                                        break;
                                    }
                                }
                            }
                        }

                        if (joinInfo != null) {
                            String from = "";
                            String to = "";
                            // The from and to labels follow the counterpart's direction. An
                            // incoming join reads from source to channel, and an outgoing one
                            // reads from channel to destination.
                            if (joinInfo.getDestination() == null) {
                                from = join.getSource();
                                to = channel.getName();
                            } else {
                                from = channel.getName();
                                to = join.getDestination();
                            }

                            // Each attribute is checked separately, so one join can produce up to
                            // three ERROR lines for a node.
                            if(joinInfo.getHopCount() != join.getHopCount()) {
                                result.append(
                                        "ERROR: Join from ("+ from + ") to (" + to + ") HopCount mismatch [" + nRealmNode.getName()
                                        + "] does not equal [" + masterRealmName + "]\n");
                            }

                            if(joinInfo.allowPurgeRequests() != join.allowPurgeRequests()) {
                                result.append("ERROR: Join from ("+ from + ") to (" + to + ") allowPurgeRequests mismatch [" + nRealmNode.getName()
                                        + "] does not equal [" + masterRealmName + "]\n");
                            }

                            if (joinInfo.isArchival() != join.isArchival()) {
                                result.append("ERROR: Join from ("+ from + ") to (" + to + ") isArchival mismatch [" + nRealmNode.getName()
                                        + "] does not equal [" + masterRealmName + "]\n");
                            }
                        }

                        // With no counterpart to read, the missing-join message takes its
                        // direction from the reference join.
                        if (joinInfo == null) {
                            String from = "";
                            String to = "";
                            if (join.getSource() == null) {
                                from = channelName;
                                to = join.getDestination();
                                result.append("ERROR: Could not find join from ("+ from + ") to (" + to + ") on realm [" + nRealmNode.getName()
                                + "] but it is present on realm ["
                                + masterRealmName + "]\n");
                            } else if (join.getDestination() == null) {
                                from = join.getSource();
                                to = channelName;
                                result.append("ERROR: Could not find join from ("+ from + ") to (" + to + ") on realm [" + nRealmNode.getName()
                                + "] but it is present on realm ["
                                + masterRealmName + "]\n");
                            }
                        }
                    }
                }
            }
        }
        return result.toString();
    }

    @Override
    public String getCheckHeaderMsg() {
        return CHECK_HEADER_MSG;
    }
}
