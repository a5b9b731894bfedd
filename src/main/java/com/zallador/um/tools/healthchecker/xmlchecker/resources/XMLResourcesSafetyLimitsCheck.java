/*
 * Flags channels and queues that have no retention limit, meaning both TTL and capacity are zero,
 * and groups the offending names per realm and resource type. call() walks every realm stored by
 * initialiseRealmNodes and gathers offending names into sets. appendNoConstraintResources then
 * writes one warning line per non-empty set into a shared builder. The header is written first,
 * and a Result is returned only when some warning was added; otherwise the result is null.
 */
package com.zallador.um.tools.healthchecker.xmlchecker.resources;

import com.zalvavio.nirvana.nAdminAPI.xml.ChannelAttributesEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.ChannelEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaRealm;
import com.zalvavio.nirvana.nAdminAPI.xml.QueueEntry;
import com.zallador.um.tools.healthchecker.ExecutionMode;
import com.zallador.um.tools.healthchecker.Result;
import com.zallador.um.tools.healthchecker.fixsets.FixExecutionMode;
import com.zallador.um.tools.healthchecker.xmlchecker.XMLCheck;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@FixExecutionMode(modes = ExecutionMode.ALL)
public class XMLResourcesSafetyLimitsCheck implements XMLCheck {
    static final String CHECK_NAME = "ResourcesSafetyLimitsCheck";
    /**
     * Unlike the other checks' headers, this one already ends in a newline, because call() appends
     * it directly to the builder.
     */
    static final String CHECK_HEADER_MSG = "XML RESOURCES SAFETY LIMITS CHECK\n";

    private static final String TTL_CONSTRAINT_LABEL = "Time to live (TTL)";
    private static final String CAPACITY_CONSTRAINT_LABEL = "Max events (Capacity)";

    private NirvanaRealm[] realmNodes;

    @Override
    public String getCheckName() {
        return CHECK_NAME;
    }

    @Override
    public String getCheckDescription() {
        return "Checks if channel/queue resources are configured with safety limits (either "
                + "TTL or max events is set)";
    }

    @Override
    public Result call() {
        StringBuilder sb = new StringBuilder();
        sb.append(CHECK_HEADER_MSG);

        for (NirvanaRealm realmNode : realmNodes) {
            // Fresh sets for each realm keep names from different realms apart, and a set also
            // collapses a name repeated within one realm into a single entry.
            Set<String> chNamesWithNoConstraint = new HashSet<>();
            Set<String> qNamesWithNoConstraint = new HashSet<>();

            /** channel checks **/
            if (realmNode.getChannelSet() != null) {
                for (ChannelEntry chEntry : realmNode.getChannelSet().getChannelEntry()) {
                    ChannelAttributesEntry attrs = chEntry.getChannelAttributesEntry();
                    // Zero is read as "not set" for both limits; channels flagged as JMS engine
                    // are exempt, while queues have no such exemption.
                    if (attrs.getTTL() == 0 && attrs.getCapacity() == 0 && !attrs.isJmsEngine()) {
                        chNamesWithNoConstraint.add(attrs.getName());
                    }
                }
            }

            /** queue checks **/
            if (realmNode.getQueueSet() != null) {
                for (QueueEntry qEntry : realmNode.getQueueSet().getQueueEntry()) {
                    ChannelAttributesEntry attrs = qEntry.getChannelAttributesEntry();
                    if (attrs.getTTL() == 0 && attrs.getCapacity() == 0) {
                        qNamesWithNoConstraint.add(attrs.getName());
                    }
                }
            }

            appendNoConstraintResources(realmNode, ResourceType.CHANNEL, chNamesWithNoConstraint, sb);
            appendNoConstraintResources(realmNode, ResourceType.QUEUE, qNamesWithNoConstraint, sb);
        }

        // The header contains no "WARN", so this test is true only when at least one warning line
        // was appended.
        if (sb.toString().contains("WARN")) return new Result(sb.toString());
        return null;
    }

    @Override
    public String getCheckHeaderMsg() {
        return CHECK_HEADER_MSG;
    }

    @Override
    public void initialiseRealmNodes(NirvanaRealm[] realmNodes) {
        this.realmNodes = realmNodes;
    }

    private void appendNoConstraintResources(NirvanaRealm realmNode, ResourceType resType,
                                             Set<String> namesWithNoConstraint, StringBuilder sb) {
        // An empty set adds nothing, so a realm without offenders leaves no trace in the output.
        if (namesWithNoConstraint.size() > 0) {
            // For realm r1 with channels a and b this yields "WARN: The following channels in
            // realm [r1] have neither Time to live (TTL) nor Max events (Capacity) set: a, b". The
            // enum name is lowercased and an "s" appended to form the plural.
            sb.append(String.format(
                    "WARN: The following %ss in realm [%s] have neither %s nor %s set: %s\n",
                    resType.toString().toLowerCase(), realmNode.getName(), TTL_CONSTRAINT_LABEL,
                    CAPACITY_CONSTRAINT_LABEL, join(namesWithNoConstraint,", ")));
        }
    }

    /**
     * The delimiter goes before every item except the first, so {"a","b"} with ", " gives "a, b";
     * the order follows the set's iteration order, which a HashSet does not fix.
     */
    static String join(Set<String> s, String delimiter) {
        if (s == null || s.size() == 0) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        for (String item : s) {
            if (builder.length() > 0) {
                builder.append(delimiter);
            }
            builder.append(item);
        }
        return builder.toString();
    }

    private enum ResourceType {CHANNEL, QUEUE}
}
