/*
 * Reports whether every node of a cluster carries the same ServerReleaseDetails value. call()
 * gathers the nodes and runs checkFixLevel on each in order. checkFixLevel compares each value
 * with the first node's through the shared fields releaseDetails, releaseDetailsSet and
 * thereIsMismatch, which nothing here resets. call() returns null when the realm is not clustered
 * or nothing was flagged, and a Result only when WARN or ERROR text is present.
 */
package com.zallador.um.tools.healthchecker.livechecker.cluster;

import com.zalvavio.nirvana.nAdminAPI.nAdminIllegalArgumentException;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nConfigEntry;
import com.zalvavio.nirvana.nAdminAPI.nConfigGroup;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zallador.um.tools.healthchecker.ExecutionMode;
import com.zallador.um.tools.healthchecker.Result;
import com.zallador.um.tools.healthchecker.fixsets.FixExecutionMode;
import com.zallador.um.tools.healthchecker.livechecker.LiveCheck;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Check if all nodes of a cluster are on the same fix level. It is strongly recommended they are. 
 *
 */
@FixExecutionMode(modes={ExecutionMode.DEFAULT, ExecutionMode.ALL})
public class FixLevelCheck implements LiveCheck {
    nRealmNode  realmNode;
    public static final String   ENV_CONF = "Environment Config";
    public static final String   SERVER_RELEASE_DETAILS = "ServerReleaseDetails";
    
    // Reference value taken from the first node checked; it may be null if that node had no
    // readable entry.
    String              releaseDetails = null;
    
    // Distinguishes the state where no node has been checked yet from a null reference value.
    boolean      releaseDetailsSet = false;
    
    // Set once any node's value differs from the reference, and never cleared afterwards.
    boolean      thereIsMismatch = false;
    
    private List<nRealmNode>  realmNodes = new ArrayList<nRealmNode>();
    
    static final String CHECK_HEADER_MSG = "FIX LEVEL CHECK FOR NODES OF CLUSTER";
    
    @Override
    public String getCheckName() {
        return "FixLevelCheck";
    }
    
    @Override
    public String getCheckDescription() {
        return "Checks if all nodes of a cluster are on the same fix level. It is strongly recommended they are.";
    }
    
    @Override
    public void initialiseRealmNode(nRealmNode realmNode) {
        this.realmNode = realmNode;
    }
    
    @Override
    public Result call() {
        StringBuilder  result = new StringBuilder();
        StringBuilder  details = new StringBuilder();
       
        result.append(CHECK_HEADER_MSG + "\n");
        if (!realmNode.isClustered()) {
            // A standalone realm yields null here rather than a Result.
            return null;
        }
        
        nClusterNode cluster = realmNode.getCluster();
        if (cluster != null) {
           Enumeration<?> nodes = cluster.getNodes();
            while (nodes.hasMoreElements()) {
                realmNodes.add((nRealmNode) (nodes.nextElement()));
            }   
           
            for (nRealmNode nRealmNode : realmNodes) {
                details.append(checkFixLevel(nRealmNode));
            }  
            
            // Per-node lines are shown only on a mismatch or when some node's entry was
            // unreadable. A cluster with matching, well-formed values produces no Result.
            if(thereIsMismatch) {
               result.append("WARN: Versions of the realms in cluster: '" + realmNode.getCluster().getAliasName() + "' does not match. Please update them to the same version.\n");
               result.append(details);
            } else if (details.toString().contains("ERROR")) {
               result.append(details);
            }
            
            if (result.toString().contains("WARN") || result.toString().contains("ERROR")) {
                return new Result(result.toString());
            }
            
        } else {
            result.append("ERROR: Cluster nodes not reachable.\n");
            return new Result(result.toString());
        }
        return null;
    }

    // Returns one node's line. A value counts as well formed when it splits into exactly five
    // dot-separated parts, such as 10.15.0.12.345. A lookup exception is printed and then reported
    // like a malformed value.
    private String checkFixLevel(nRealmNode node) {
        StringBuilder result = new StringBuilder();

        nConfigGroup configGroup = node.getConfigGroup(ENV_CONF);
        nConfigEntry find = null;
        String details = null;
        try {
            find = configGroup.find(SERVER_RELEASE_DETAILS);
        } catch (nAdminIllegalArgumentException e) {
            e.printStackTrace();
        }
        if(find != null) {
            details = find.getValue();
            if (details != null && details.split("\\.").length == 5) {
                result.append(node.getName() + " : Server Release Details = " + details + "\n");
            } else {
                result.append("ERROR: Server release details are not in expected format.\n");
            }
        } else {
            result.append("ERROR: Server release details are not in expected format.\n");
        }
        
        if (!releaseDetailsSet) {
            releaseDetails = details;
            releaseDetailsSet = true;
        } else {
            // Null-aware comparison in which null equals only null, so a node with no entry counts
            // as a mismatch against one with 10.15.0.12.345. The raw value is compared even when
            // it failed the format test.
            if (releaseDetails == null ? details != null : !releaseDetails.equals(details)) {
                thereIsMismatch = true;
            }
        }

        return result.toString();
    }

    @Override
    public String getCheckHeaderMsg() {
        return CHECK_HEADER_MSG;
    }
}
