/*
 * Compares the build info reported by each realm in a set of at least two realm XML nodes and
 * warns when they differ. call walks the realms in array order, and checkFixLevel makes the first
 * non-null build info the reference in buildInfo and sets thereIsMismatch when a later realm
 * differs. Both are fields that call does not reset, so they carry over to a further call on the
 * same instance. The per-realm lines are reported only on a mismatch or when some realm has no
 * build info.
 */
package com.zallador.um.tools.healthchecker.xmlchecker.cluster;

import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaRealm;
import com.zallador.um.tools.healthchecker.ExecutionMode;
import com.zallador.um.tools.healthchecker.Result;
import com.zallador.um.tools.healthchecker.fixsets.FixExecutionMode;
import com.zallador.um.tools.healthchecker.xmlchecker.XMLCheck;

/**
 * Fix level check for XML
 */
@FixExecutionMode(modes = {ExecutionMode.DEFAULT, ExecutionMode.ALL})
public class XMLFixLevelCheck  implements XMLCheck
{
    private NirvanaRealm[] realmNodes;
    /** Check is invoked with this message header.*/
    static final String CHECK_HEADER_MSG = "XML FIX LEVEL CHECK";

    // Reference value: the first non-null build info met across the realms, or null until one is
    // found.
    String buildInfo = null;
    boolean thereIsMismatch = false;

    /** {@inheritDoc} */
    @Override
    public String getCheckName() {
        return "FixLevelCheck";
    }

    /** {@inheritDoc} */
    @Override
    public String getCheckDescription() {
        return "Checks if all nodes of a cluster are on the same fix level. It is strongly recommended they are.";
    }

    /** {@inheritDoc} */
    @Override
    public Result call() {
        final StringBuilder result = new StringBuilder();
        final StringBuilder fixLevelInfo = new StringBuilder();

        result.append(CHECK_HEADER_MSG + "\n");

        // Fewer than two realms leave nothing to compare, so the check yields no result and the
        // header already appended is dropped.
        if (realmNodes == null || realmNodes.length < 2) {
            return null;
        }

        for (NirvanaRealm nirvanaRealm : realmNodes) {

            fixLevelInfo.append(checkFixLevel(nirvanaRealm));
        }

        if (thereIsMismatch) {
            result.append("WARN: Versions of the realms in cluster: '" +
                          realmNodes[0].getClusterSet().getClusterEntry().get(0).getName() +
                          "' does not match. Please update them to the same version.\n");

            result.append(fixLevelInfo);
        } else if (fixLevelInfo.indexOf("ERROR: ") >= 0) {
            result.append(fixLevelInfo);
        }

        // The header holds neither WARN nor ERROR, so a result holding only the header returns
        // null.
        if (result.toString().contains("WARN") || result.toString().contains("ERROR")) {
            return new Result(result.toString());
        }

        return null;
    }

    /** {@inheritDoc} */
    @Override
    public void initialiseRealmNodes(NirvanaRealm[] realmNodes){
        this.realmNodes = realmNodes;
    }

    private String checkFixLevel(NirvanaRealm nirvanaRealm)
    {
        StringBuilder result = new StringBuilder();

        String releaseDetails = nirvanaRealm.getBuildInfo();

        if (releaseDetails != null) {
            // Example: builds X, X, Y in that order. The first realm sets the reference, the
            // second matches it, and the third sets thereIsMismatch.
            if (buildInfo == null) {
                buildInfo = releaseDetails;
            } else if (!buildInfo.equals(releaseDetails)) {
                thereIsMismatch = true;
            }

            result.append(nirvanaRealm.getName() + " : Server Release Details = " + releaseDetails +
                          "\n");
        } else {
            result.append(
                "ERROR: Can`t extract neither fix nor build number from " + nirvanaRealm.getName() + "\n");
        }

        return result.toString();
    }


    /** {@inheritDoc} */
    @Override
    public String getCheckHeaderMsg() {
        return CHECK_HEADER_MSG;
    }
}
