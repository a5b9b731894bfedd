/*
 * Compares the four flow-control values of the Server Protection configuration group across all
 * nodes of a cluster and warns when they differ. call gathers the cluster's nodes into realmNodes
 * and passes each one to checkProtection in enumeration order. The first node read supplies the
 * reference values held in the four String fields, and later nodes are compared against them. A
 * mismatch or a read failure sets the shared difference flag. checkProtection also appends every
 * node's values to one buffer, which call prints beneath the warning only when difference is set.
 */
package com.zallador.um.tools.healthchecker.livechecker.cluster;

import com.zalvavio.nirvana.nAdminAPI.nAdminIllegalArgumentException;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nConfigGroup;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.healthchecker.ExecutionMode;
import com.zallador.um.tools.healthchecker.Result;
import com.zallador.um.tools.healthchecker.fixsets.FixExecutionMode;
import com.zallador.um.tools.healthchecker.livechecker.LiveCheck;

import java.util.ArrayList;
import java.util.Enumeration;

/**
 *
 * A {@link ServerProtectionConsistencyCheck} checks if server protection
 * parameters are configured in coherence for the whole cluster.
 */
@FixExecutionMode(modes = ExecutionMode.ALL)
public class ServerProtectionConsistencyCheck implements LiveCheck{

    /** The CHECK_NAME */
    final static String CHECK_NAME = "ServerProtectionConsistencyCheck";

    /** The check header message */
    final static String CHECK_HEADER_MSG = "SERVER PROTECTION CONSISTENCY CHECK";

    /** The configuration group protection. */
    public static final String SERVER_PROTECTION = "Server Protection";

    /** The enable flow control custom field. */
    public static final String ENABLE_FLOW_CONTROL = "EnableFlowControl";

    /** The FlowControlWaitTimeOne custom field. */
    public static final String FLOW_CONTROL_WAIT_TIME_ONE = "FlowControlWaitTimeOne";

    /** The FlowControlWaitTimeTwo custom field. */
    public static final String FLOW_CONTROL_WAIT_TIME_TWO = "FlowControlWaitTimeTwo";

    /** The FlowControlWaitTimeThree custom field. */
    public static final String FLOW_CONTROL_WAIT_TIME_THREE = "FlowControlWaitTimeThree";

    /** The link between the nirvanaHealthChecker and the cluster. */
    private nRealmNode realmNode;
    
    /** If there is difference between node Server Protection */
	private boolean difference = false;

    /** A list of nodes from the cluster. */
    private ArrayList<nRealmNode> realmNodes = new ArrayList<nRealmNode>();
    
    /**
     * These reference values come from the first node whose group is read and stay null until
     * then; while any of them is null, checkProtection records values instead of comparing them.
     */
    private String enableFlowControl;
    private String flowControlWaitTimeOne;
    private String flowControlWaitTimeTwo;
    private String flowControlWaitTimeThree;

    @Override
    public void initialiseRealmNode(nRealmNode rn) {
        this.realmNode = rn;
    }

    @Override
    public String getCheckName() {
        return CHECK_NAME;
    }

    @Override
    public String getCheckDescription() {
        return "Checks if server protection parameters are configured in coherence for the whole cluster.";
    }

    /**
     * @return result A {@link Result} object indicating a warning if server
     *         protection parameters are inconsistent for the whole cluster
     */
    @Override
    public Result call() {

        // errorMessage collects the per-node value listings from checkProtection and reaches the
        // output only when a difference was found.
        StringBuilder result = new StringBuilder();
        StringBuilder errorMessage = new StringBuilder();

        result.append(CHECK_HEADER_MSG + "\n");

        // A standalone realm has nothing to compare, so the check yields no result and the header
        // appended above is dropped.
        if (!realmNode.isClustered())
            return null;

        nClusterNode nCNode = realmNode.getCluster();
        
        if(nCNode==null){
			result.append("ERROR: Cluster nodes not reachable.\n");
			return new Result(result.toString());
		}

        Enumeration e = nCNode.getNodes();
        while (e.hasMoreElements())
            realmNodes.add((nRealmNode) e.nextElement());

        // The first node visited becomes the reference. For example, with nodes A, B and C where
        // only C has EnableFlowControl false, A's values are stored, B matches, and C sets
        // difference, so the warning lists all three nodes.
        for (nRealmNode realm : realmNodes)
            checkProtection(realm, errorMessage);

        if(difference){
        	result.append("WARN: There is difference in server protection parameters\n");
        	result.append(errorMessage);
        }
        // Only the difference branch can add WARN or ERROR text, because a read failure also sets
        // difference, so a consistent cluster returns null.
        if (result.toString().contains("WARN")
                || result.toString().contains("ERROR"))
            return new Result(result.toString());
        
        return null;

    }

    @Override
    public String getCheckHeaderMsg() {
        return CHECK_HEADER_MSG;
    }

    private void checkProtection(nRealmNode node, StringBuilder errorMessage) {
        nConfigGroup cfGrp = node.getConfigGroup(SERVER_PROTECTION);
        try {
        	// This compare branch runs once all four reference values are set. Any single value
        	// that differs from the reference marks the cluster inconsistent, and the reference
        	// itself is never replaced.
        	if(enableFlowControl!=null && flowControlWaitTimeOne!=null && flowControlWaitTimeTwo!=null && flowControlWaitTimeThree!=null){
        		if(!cfGrp.find(ENABLE_FLOW_CONTROL).getValue().equals(enableFlowControl)
        				|| !cfGrp.find(FLOW_CONTROL_WAIT_TIME_ONE).getValue().equals(flowControlWaitTimeOne)
        				|| !cfGrp.find(FLOW_CONTROL_WAIT_TIME_TWO).getValue().equals(flowControlWaitTimeTwo)
        				|| !cfGrp.find(FLOW_CONTROL_WAIT_TIME_THREE).getValue().equals(flowControlWaitTimeThree)) difference=true;
        	}
        	else{
        		// In this record branch the node becomes the reference and is not flagged, since
        		// there is nothing yet to differ from.
        		enableFlowControl = cfGrp.find(ENABLE_FLOW_CONTROL).getValue();
                flowControlWaitTimeOne = cfGrp.find(FLOW_CONTROL_WAIT_TIME_ONE).getValue();
                flowControlWaitTimeTwo = cfGrp.find(FLOW_CONTROL_WAIT_TIME_TWO).getValue();
                flowControlWaitTimeThree = cfGrp.find(FLOW_CONTROL_WAIT_TIME_THREE).getValue();
        	}
        	// Values are listed for every node, the reference included, so the warning shows them
        	// side by side. find is called again for each line rather than reusing the values read
        	// above.
        	errorMessage.append("\t[" + node.getName() + "]" + " : "
                    + ENABLE_FLOW_CONTROL + " value is :"
                    + cfGrp.find(ENABLE_FLOW_CONTROL).getValue() + "\n");
        	errorMessage.append("\t[" + node.getName() + "]" + " : "
                    + FLOW_CONTROL_WAIT_TIME_ONE + " value is :"
                    + cfGrp.find(FLOW_CONTROL_WAIT_TIME_ONE).getValue() + "\n");
        	errorMessage.append("\t[" + node.getName() + "]" + " : "
                    + FLOW_CONTROL_WAIT_TIME_TWO + " value is :"
                    + cfGrp.find(FLOW_CONTROL_WAIT_TIME_TWO).getValue() + "\n");
        	errorMessage.append("\t[" + node.getName() + "]" + " : "
                    + FLOW_CONTROL_WAIT_TIME_THREE + " value is :"
                    + cfGrp.find(FLOW_CONTROL_WAIT_TIME_THREE).getValue() + "\n");
        } catch (nAdminIllegalArgumentException e) {
            int errorCode = ErrorCodes.getErrorType(e);
            System.out.println(ErrorCodes.getDescription(errorCode));
            // A node whose group cannot be read counts as a difference, so the warning is raised
            // even when the readable nodes agree. Lines appended for this node before the failure
            // stay in the buffer.
            difference = true;
            errorMessage.append("\t[" + node.getName() + "]" + " : "
                    + "ERROR reading " + SERVER_PROTECTION + " : "
                    + ErrorCodes.getDescription(errorCode) + "\n");
        }
    }
}
