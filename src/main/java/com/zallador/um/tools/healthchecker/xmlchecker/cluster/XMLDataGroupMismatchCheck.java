/*
 * Compares data group definitions across a cluster's realm nodes and reports where they differ.
 * After initialiseRealmNodes stores the nodes, call walks each realm's data groups and hands the
 * first entry seen for each name to checkDataGroupsMismatch. That method looks for the same name
 * on every other realm and compares the multicast flag, priority, conflation interval and
 * conflation type. Messages are gathered under a header, and call returns a Result only when that
 * text holds "WARN" or "ERROR". initialiseRealmNodes must run before call, because call reads the
 * stored array.
 */
package com.zallador.um.tools.healthchecker.xmlchecker.cluster;

import com.zalvavio.nirvana.nAdminAPI.xml.ConflationAttributesEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.DataGroupAttributesEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.DataGroupEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaRealm;
import com.zallador.um.tools.healthchecker.ExecutionMode;
import com.zallador.um.tools.healthchecker.Result;
import com.zallador.um.tools.healthchecker.fixsets.FixExecutionMode;
import com.zallador.um.tools.healthchecker.xmlchecker.XMLCheck;

import java.util.HashMap;
import java.util.Map;

@FixExecutionMode(modes = {ExecutionMode.ALL})
public class XMLDataGroupMismatchCheck implements XMLCheck
{

    // Shared by call and checkDataGroupsMismatch; the order of this array decides which realm is
    // the reference for each data group.
    private NirvanaRealm[] realmNodes;
    final static String CHECK_HEADER_MSG = "XML DATAGROUP MISMATCHES CHECK";

    @Override
    public String getCheckName()
    {
        return "DataGroupMismatchCheck";
    }

    @Override
    public String getCheckDescription()
    {
        return "Check if datagroups are coherent across all the XML nodes.";
    }

    @Override
    public void initialiseRealmNodes(NirvanaRealm[] realmNodes)
    {
        this.realmNodes = realmNodes;
    }

    @Override
    public com.zallador.um.tools.healthchecker.Result call()
    {

        StringBuilder sb = new StringBuilder();

        // With fewer than two nodes there is nothing to compare, so no result is produced.
        if (realmNodes.length < 2)
        {
            return null;
        }

        sb.append(CHECK_HEADER_MSG + "\n");
        // Keyed by data group name; the first realm on which a name appears becomes its reference
        // copy.
        Map<String, DataGroupEntry> checkedDataGroups = new HashMap<String, DataGroupEntry>();

        for (NirvanaRealm realmNode : realmNodes)
        {
            if (realmNode.getDataGroupSet() != null)
            {
                for (DataGroupEntry dataGroupEntry : realmNode.getDataGroupSet().getDataGroupEntry())
                {
                    // A group present on realms A and B is compared once, from A, so the same
                    // difference is not reported twice.
                    if (!checkedDataGroups.containsKey(dataGroupEntry.getDataGroupAttributesEntry().getName()))
                    {
                        checkedDataGroups.put(dataGroupEntry.getDataGroupAttributesEntry().getName(), dataGroupEntry);

                        // Now go through the other realms and collect the
                        // differences.
                        sb.append(checkDataGroupsMismatch(realmNode.getName(), dataGroupEntry));
                    }
                }
            }
        }

        String tmpsb = sb.toString();

        // The header contains neither word, so a run that finds no differences returns null rather
        // than a header-only Result.
        if (tmpsb.contains("WARN") || tmpsb.contains("ERROR"))
        {
            return new Result(sb.toString());
        }

        return null;
    }

    // Builds the mismatch text for one reference data group against every realm other than
    // realmName, returning an empty string when all of them agree.
    private String checkDataGroupsMismatch(String realmName, DataGroupEntry dataGroup)
    {
        StringBuilder sb = new StringBuilder();

        for (NirvanaRealm compareRealm : realmNodes)
        {
            // Realms are told apart by name only, so two nodes that share a name are never
            // compared with each other.
            if (!compareRealm.getName().equals(realmName))
            {
                DataGroupEntry sameDataGroup = null;

                // Go through the data groups and if we find the same datagroup
                // then set the sameDataGroup variable
                if (compareRealm.getDataGroupSet() != null)
                {
                    for (DataGroupEntry ch : compareRealm.getDataGroupSet().getDataGroupEntry())
                    {
                        // Matching is by data group name; the first entry with that name on the
                        // compared realm is used.
                        if (ch.getDataGroupAttributesEntry().getName().equals(dataGroup.getDataGroupAttributesEntry().getName()))
                        {
                            sameDataGroup = ch;
                            break;
                        }
                    }
                }

                if (sameDataGroup != null)
                {
                    DataGroupAttributesEntry attr = sameDataGroup.getDataGroupAttributesEntry();
                    DataGroupAttributesEntry attr0 = dataGroup.getDataGroupAttributesEntry();

                    ConflationAttributesEntry confEntry = sameDataGroup.getConflationAttributesEntry();
                    ConflationAttributesEntry confEntry0 = dataGroup.getConflationAttributesEntry();

                    // Each attribute is checked on its own, so one realm pair can add up to four
                    // ERROR lines for a single group.
                    if (sameDataGroup.getDataGroupAttributesEntry().isMulticastenabled() != dataGroup.getDataGroupAttributesEntry().isMulticastenabled())
                    {
                        sb.append("ERROR: Data Group (" + attr0.getName() + ") isMulticastEnabled mismatch [" + compareRealm.getName()
                                + "] does not equal [" + realmName + "]" + "\n");
                    }
                    if (attr.getPriority() != attr0.getPriority())
                    {
                        sb.append("ERROR: Data Group (" + attr0.getName() + ") Priority mismatch [" + compareRealm.getName()
                                + "] does not equal [" + realmName + "]" + "\n");
                    }
                    if (confEntry.getInterval() != confEntry0.getInterval())
                    {
                        sb.append("ERROR: Data Group (" + attr0.getName() + ") Interval mismatch [" + compareRealm.getName()
                                + "] does not equal [" + realmName + "]" + "\n");
                    }
                    // The conflation type is compared with equals, so two distinct but equal
                    // values count as a match.
                    if (!confEntry.getType().equals(confEntry0.getType()))
                    {
                        sb.append("ERROR: Data Group (" + attr0.getName() + ") Action mismatch [" + compareRealm.getName()
                                + "] does not equal [" + realmName + "]" + "\n");
                    }
                }
                else
                {
                    // A missing group yields one error per realm lacking it. For example, a group
                    // defined only on realm A in a three-realm cluster gives two errors.
                    sb.append("ERROR: Could not find Data Group (" + dataGroup.getDataGroupAttributesEntry().getName() + ") on realm [" + compareRealm.getName() + "] "
                            + "but it is present on realm [" + realmName + "]" + "\n");
                }
            }
        }

        // Lines are joined in realm order, with each line ending in a newline, and appended to the
        // caller's text as they are.
        return sb.toString();
    }

    @Override
    public String getCheckHeaderMsg()
    {
        return CHECK_HEADER_MSG;
    }
}
