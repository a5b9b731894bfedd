/*
 * Warns when a realm, or each member of its cluster, gives full privileges either to the subject
 * "*@*" directly or to an ACL group linked to a subject built from "*" and "*". For each realm,
 * checkRealmACLPrivileges first calls waitForRealmUpdate, which waits until the realm reports a
 * connection, and then scans the realm's ACL list. The per-realm lines are joined. call returns a
 * Result with the header put in front only when a WARN or ERROR tag appears, and null otherwise.
 */
package com.zallador.um.tools.healthchecker.livechecker.realmchecks;

import com.zalvavio.foundation.security.fAclGroup;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.client.nSubject;
import com.zalvavio.nirvana.nAdminAPI.nACL;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nSecurityGroupManager;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.healthchecker.ExecutionMode;
import com.zallador.um.tools.healthchecker.Result;
import com.zallador.um.tools.healthchecker.fixsets.FixExecutionMode;
import com.zallador.um.tools.healthchecker.livechecker.LiveCheck;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

/**
 * This class implements checks related to the realm ACLs.
 *
 */
@FixExecutionMode(modes = {ExecutionMode.ALL})
public class RealmACLCheck implements LiveCheck {
    // The total wait budget for each realm in waitForRealmUpdate. With WAIT_INTERVAL at 200 this
    // allows at most 35 sleeps.
    private static final int WAIT_TIME = 7 * 1000;
    private static final int WAIT_INTERVAL = 200;
    // Used only on the cluster path, where it collects the members before they are checked.
    private List<nRealmNode> realmNodes = new ArrayList<>();
    private nRealmNode realmNode;

    @Override
    public String getCheckName() {
        return "RealmACLCheck";
    }

    @Override
    public String getCheckDescription() {
        return "Checks the realm acl which has full privileges.";
    }

    /**
     * Saves the realm node information which is used to
     * perform various checks.
     *
     * @param realmNode To be initialised to perform various checks.
     */
    @Override
    public void initialiseRealmNode(nRealmNode realmNode) {
        this.realmNode = realmNode;
    }

    /**
     * This method implements various checks related to the realm ACLs.
     *
     * @return - Message for various checks performed related to the realm ACLs
     */
    @Override
    public Result call() {

        StringBuilder messageBuilder = new StringBuilder();

        if (!realmNode.isClustered()) {
            messageBuilder.append(checkRealmACLPrivileges(realmNode));
        } else {
            nClusterNode clusterNode = realmNode.getCluster();
            // This early Result carries the error without the header that the normal path inserts.
            if (clusterNode == null) {
                messageBuilder.append("ERROR: Cluster nodes not reachable.\n");
                return new Result(messageBuilder.toString());
            }
            Enumeration members = clusterNode.getNodes();
            while (members.hasMoreElements()) {
                realmNodes.add((nRealmNode)members.nextElement());
            }
            for(nRealmNode realm:realmNodes){
                messageBuilder.append(checkRealmACLPrivileges(realm));
            }
        }

        if (messageBuilder.toString().contains("WARN") || messageBuilder.toString().contains("ERROR")) {
            // The header is added only once the text is known to need reporting.
            messageBuilder.insert(0, CHECK_HEADER_MSG + "\n");
            return new Result(messageBuilder.toString());
        }

        return null;
    }

    /**
     * This method waits for realm to be initialised.
     *
     * @param realm - Realm for which we want to wait for intialisation
     */

    private void waitForRealmUpdate(nRealmNode realm){

        int remainingTime=WAIT_TIME;
        // Stops as soon as the realm reports a current connection or the budget runs out. A realm
        // that still has no connections after the budget is checked anyway.
        while(realm.getCurrentConnections()==0 && remainingTime>0){
            try{
                Thread.sleep(WAIT_INTERVAL);
                remainingTime-=WAIT_INTERVAL;
            }
            catch (InterruptedException e) {
                e.printStackTrace();
                // Restores the interrupt flag and gives up waiting, so the ACL check goes ahead at
                // once.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
    /**
     * This method performs various checks related to the realm ACLs
     *
     * @param realm - Realm which is to be checked
     * @return - message for various ACL checks
     */
    private StringBuilder checkRealmACLPrivileges(nRealmNode realm){

        StringBuilder messageBuilder=new StringBuilder();

        waitForRealmUpdate(realm);
        nSecurityGroupManager sgManager=realm.getSecurityGroupManager();

        try {

            // Matched against group member collections through contains, so it relies on fSubject
            // equality.
            fSubject allSubjects = new fSubject("*", "*");
            // Collects the names of ACL groups that contain the wildcard subject. These are then
            // looked for among the members of full-privilege security groups.
            Collection<fAclGroup> groups = realm.getACLGroups();
            List<String> groupNames = new ArrayList<>();
            for (fAclGroup group : groups) {
                if (group.getMembers().contains(allSubjects)) {
                    groupNames.add(group.getName());
                }
            }
            nACL acls = realm.getACLs();

            // Each full-privilege entry is tested one of two ways: group entries through their
            // members and matching ACL groups, and other entries by their subject string.
            for(int i=0;i<acls.size();i++){
                if(acls.get(i).hasFullPrivileges()){

                    if(acls.get(i).isGroup()){
                        // The member collection is cast through a raw Collection to read it as
                        // nSubject. One warning is added for each member whose name is one of the
                        // wildcard groups, so a single entry can produce several warnings.
                        Collection<nSubject> securityGroupMembers = (Collection<nSubject>) (Collection) sgManager.getGroup(acls.get(i).getName()).getMembers();

                        for(nSubject subject:securityGroupMembers){
                            if(groupNames.contains(subject.getName())){
                                messageBuilder.append("WARN: ACLGroup ("+acls.get(i).getName()
                                        +") has ["+ allSubjects.getName() + "] member in the group and has full privilege on Realm ["+
                                        realm.getName()+ "]\n");
                            }
                        }

                        // Adds at most one more warning when an ACL group with the same name
                        // itself contains the wildcard subject. The break stops after the first
                        // match.
                        for (fAclGroup aclGroup : groups) {
                            if (acls.get(i).getName().equals(aclGroup.getName()) && aclGroup.getMembers().contains(allSubjects)) {
                                messageBuilder.append("WARN: ACLGroup ("+aclGroup.getName()
                                        +") has ["+ allSubjects.getName() + "] member in the group and has full privilege on Realm ["+
                                        realm.getName()+ "]\n");
                                break;
                            }
                        }
                    }
                    else if(acls.get(i).getSubject().equals("*@*")){
                        //GENERATE WARNING
                        messageBuilder.append("WARN: ACL ("+acls.get(i).getSubject()
                                +") has full privilege on Realm ["+realm.getName()+"]\n");
                    }
                }
            }

        } catch (Exception e) {

            // A failure ends the check for this realm only. call still checks the other members,
            // and the ERROR tag makes it return a Result.
            int error = ErrorCodes.getErrorType(e);
            System.out.println(ErrorCodes.getDescription(error));
            messageBuilder.append("ERROR: ACL check failed on Realm ["+realm.getName()+"]: "
                    +ErrorCodes.getDescription(error)+"\n");
        }
        return messageBuilder;
    }

    /**
     * @return Check header message.
     */
    @Override
    public String getCheckHeaderMsg() {
        return CHECK_HEADER_MSG;
    }


    static final String CHECK_HEADER_MSG="REALM ACL WARNINGS CHECK";

}
