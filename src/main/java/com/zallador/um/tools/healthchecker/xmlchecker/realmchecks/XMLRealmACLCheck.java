/*
 * Scans each parsed realm's permission set for rules that give full control to every subject,
 * meaning a wildcard "*" host and "*" name. Such a rule can be granted directly through a realm
 * ACL entry, or indirectly through a full-control group that has a wildcard member.
 * initialiseRealmNodes must store the realms before call() runs, because call() iterates that
 * array. call() concatenates the warning lines from each realm, and reports only when some line
 * contains "WARN", prefixing the header in that case.
 */
package com.zallador.um.tools.healthchecker.xmlchecker.realmchecks;

import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaRealm;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmACLEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmGroupACLEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmPermissionSet;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmSecurityGroup;
import com.zalvavio.nirvana.nAdminAPI.xml.SecurityGroupSubjectEntry;
import com.zallador.um.tools.healthchecker.ExecutionMode;
import com.zallador.um.tools.healthchecker.Result;
import com.zallador.um.tools.healthchecker.fixsets.FixExecutionMode;
import com.zallador.um.tools.healthchecker.xmlchecker.XMLCheck;

import java.util.List;

@FixExecutionMode(modes = ExecutionMode.ALL)
public class XMLRealmACLCheck implements XMLCheck {
    /**
     * Set by initialiseRealmNodes and only read by call(); if it is still null, the for-each loop
     * in call() throws.
     */
    private NirvanaRealm[] realmNodes;

    static final String CHECK_HEADER_MSG = "XML REALM ACL WARNINGS CHECK";

    @Override
    public String getCheckName() {
        return "RealmACLCheck";
    }

    @Override
    public String getCheckDescription() {
        return "Check XML realm ACL Warnings.";
    }

    @Override
    public String getCheckHeaderMsg() {
        return CHECK_HEADER_MSG;
    }

    @Override
    public void initialiseRealmNodes(NirvanaRealm[] realmNodes) {
        this.realmNodes = realmNodes;

    }

    @Override
    public Result call() {
        StringBuilder resultString = new StringBuilder();
        for (NirvanaRealm realmNode : realmNodes) {
            resultString.append(checkRealmACLWarnings(realmNode));
        }
        // Returning null rather than an empty Result signals no findings; the header is inserted
        // only here, so realms without warnings add nothing to the output.
        if (resultString.toString().contains("WARN")) {
            resultString.insert(0, CHECK_HEADER_MSG + "\n");
            return new Result(resultString.toString());
        }

        return null;
    }

    private String checkRealmACLWarnings(NirvanaRealm realmNode) {
        StringBuilder sb = new StringBuilder();

        RealmPermissionSet realmPermissionSet = realmNode.getRealmPermissionSet();
        // A realm without a permission set produces no lines at all.
        if (realmPermissionSet != null) {
            for (RealmGroupACLEntry realmGroupACLEntry : realmPermissionSet.getRealmGroupACLEntry()) {
                // Only groups holding full control need resolving; their membership is then looked
                // up among the realm's security groups by group name.
                if (realmGroupACLEntry.isFullControl()) {
                    sb.append(checkRealmGroupSetWarnings(realmNode, realmGroupACLEntry.getGroupname()));
                }
            }

            for (RealmACLEntry realmACLEntry : realmPermissionSet.getRealmACLEntry()) {
                // Both host and name must be the literal "*"; an entry with host "*" and a
                // specific name is not reported.
                if (realmACLEntry.isFullControl() && realmACLEntry.getHost().equals("*") && realmACLEntry.getName().equals("*")) {
                    sb.append("WARN: ACL (" + realmACLEntry.getHost() + "@" + realmACLEntry.getName() + ") has full access and has " +
                            "full access to [" + realmNode.getName() + "]\n");
                }
            }
        }

        return sb.toString();
    }

    private String checkRealmGroupSetWarnings(NirvanaRealm realmNode, String groupname) {
        StringBuilder sb = new StringBuilder();

        // Every security group is scanned, and the groupname match is tested for each subject, so
        // a matching group with two wildcard subjects produces two lines.
        for (RealmSecurityGroup realmSecurityGroup : realmNode.getRealmSecurityGroupSet().getRealmSecurityGroup()) {
            for (SecurityGroupSubjectEntry securityGroupSubjectEntry : realmSecurityGroup.getSecurityGroupSubjectEntry()) {
                if (securityGroupSubjectEntry.getName().equals("*") &&
                        securityGroupSubjectEntry.getHost().equals("*") && groupname.equals(realmSecurityGroup.getRealmSecurityGroupEntry().getGroupname())) {

                    sb.append("WARN: ACLGroup (" + groupname + ") has full access and has [" + securityGroupSubjectEntry.getName() + "@" + securityGroupSubjectEntry.getHost() + "] member " +
                            "which has full access to [" + realmNode.getName() + "]\n");
                }
            }

        }
        return sb.toString();
    }
}
