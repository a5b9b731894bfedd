/*
 * Cross-checks the channel joins declared in a set of realm XML nodes so that each join appears on
 * every realm with the same settings. call walks realms and their channels in order. The first
 * time a join's from/to pair is seen, call hands the join to checkJoinMismatch with the realm and
 * channel it came from. checkJoinMismatch looks in every other realm for a join with the same from
 * and to under a channel of the same name. It reports a differing hop count, purge flag or
 * archival flag, or the join's absence. Later sightings of the same pair are skipped.
 */
package com.zallador.um.tools.healthchecker.xmlchecker.cluster;

import com.zalvavio.nirvana.nAdminAPI.xml.ChannelEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.ChannelJoinEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaRealm;
import com.zallador.um.tools.healthchecker.ExecutionMode;
import com.zallador.um.tools.healthchecker.Result;
import com.zallador.um.tools.healthchecker.fixsets.FixExecutionMode;
import com.zallador.um.tools.healthchecker.xmlchecker.XMLCheck;

import java.util.HashMap;
import java.util.Map;

/**
 * Check the join mismatch between XML nodes
 */
@FixExecutionMode(modes={ExecutionMode.DEFAULT,ExecutionMode.ALL})
public class XMLJoinMismatchCheck implements XMLCheck
{
    private NirvanaRealm[] realmNodes;
    /** Check is invoked with this message header.*/
    static final String CHECK_HEADER_MSG = "XML JOIN MISMATCHES CHECK";

    @Override
    public String getCheckName()
    {
        return "JoinMismatchCheck";
    }

    @Override
    public String getCheckDescription()
    {
        return "Check if joins are coherent across all the XML nodes.";
    }

    @Override
    public void initialiseRealmNodes(NirvanaRealm[] realmNodes)
    {
      this.realmNodes = realmNodes;
    }

    /** {@inheritDoc} */
    @Override
    public Result call() {
        final StringBuilder result = new StringBuilder();

        // A single realm has nothing to compare against. realmNodes must already be set through
        // initialiseRealmNodes, since it is read here without a null test.
        if (realmNodes.length < 2)
        {
            return null;
        }

        result.append(CHECK_HEADER_MSG + "\n");
        // The key is the from value followed directly by the to value. The channel is not part of
        // it, so a pair found under several channels or realms is checked only at its first
        // occurrence.
        final Map<String, ChannelJoinEntry> joinMap = new HashMap<String, ChannelJoinEntry>();

        for (NirvanaRealm realmNode : realmNodes) {
            if (realmNode.getChannelSet() != null) {

            for (ChannelEntry channelEntry : realmNode.getChannelSet().getChannelEntry()) {

                if (channelEntry.getChannelJoinSet() != null) {
                    for (ChannelJoinEntry channelJoinEntry : channelEntry.getChannelJoinSet()
                        .getChannelJoinEntry()) {
                        // Example: realms A, B and C, with a join from P to Q on A and B but not
                        // on C. The join is met first on A and compared with B and C, which gives
                        // a not-found ERROR for C; the copy on B is then skipped. If the join
                        // existed only on B and C, it would first be met on B, and A would be
                        // reported as missing.
                        if (!joinMap.containsKey(channelJoinEntry.getFrom() + channelJoinEntry.getTo())) {
                            joinMap.put(
                                channelJoinEntry.getFrom() + channelJoinEntry.getTo(),
                                channelJoinEntry
                            );

                            result.append(checkJoinMismatch(
                                realmNode.getName(),
                                channelEntry.getChannelAttributesEntry().getName(),
                                channelJoinEntry
                            ));
                        }
                    }
                }
            }
            }
        }

        if (result.toString().contains("WARN") || result.toString().contains("ERROR")) {
            return new Result(result.toString());
        }

        return null;
    }

    // Returns the ERROR lines for one reference join, built with one pass per other realm. An
    // empty string means every other realm has a matching join with equal settings.
    private String checkJoinMismatch(String refRealm, String channelName, ChannelJoinEntry refJoin) {
        final StringBuilder result = new StringBuilder();

        ChannelJoinEntry matchingJoin = null;
        for (NirvanaRealm realm : realmNodes) {

            matchingJoin = null;

            // Realms are told apart by name, so any realm sharing the reference realm's name is
            // skipped too.
            if (realm.getName().equals(refRealm)) {
                continue;
            }

            if (realm.getChannelSet() != null) {
            for (ChannelEntry channel : realm.getChannelSet().getChannelEntry()) {

                // Only channels with the reference channel's name are searched. A channel with no
                // join set is passed over, which leaves the join counted as missing unless another
                // channel of that name holds it.
                if (channel.getChannelAttributesEntry().getName().equals(channelName) &&
                    channel.getChannelJoinSet() != null) {

                    for (ChannelJoinEntry channelJoin : channel.getChannelJoinSet()
                        .getChannelJoinEntry()) {

                        // A null from or to value never matches, even when the reference join has
                        // the same null.
                        if (channelJoin.getFrom() != null &&
                            channelJoin.getFrom().equals(refJoin.getFrom()) &&
                            channelJoin.getTo() != null &&
                            channelJoin.getTo().equals(refJoin.getTo())) {
                            matchingJoin = channelJoin;
                            break;
                        }

                    }
                }
            }
            }

            if (matchingJoin != null) {
                if (matchingJoin.getHopcount() != refJoin.getHopcount()) {
                    result.append("ERROR: Join from (" + refJoin.getFrom() + ") to (" +
                                  refJoin.getTo() + ") HopCount mismatch [" + realm.getName() +
                                  "] does not equal [" + refRealm + "]" + "\n");
                }

                if (!matchingJoin.isAllowPurge().equals(refJoin.isAllowPurge())) {
                    result.append("ERROR: Join from (" + refJoin.getFrom() + ") to (" +
                                  refJoin.getTo() + ") AllowPurgeRequests mismatch [" +
                                  realm.getName() + "] does not equal [" + refRealm + "]" + "\n");
                }

                if (!matchingJoin.isArchival().equals(refJoin.isArchival())) {
                    result.append("ERROR: Join from (" + refJoin.getFrom() + ") to (" +
                                  refJoin.getTo() + ") isArchival mismatch [" + realm.getName() +
                                  "] does not equal [" + refRealm + "]" + "\n");
                }

            } else {
                // The check reports this per realm, so a join present on only one of N distinctly
                // named realms yields N-1 such lines.
                result.append("ERROR: Could not find join from (" + refJoin.getFrom() + ") to (" +
                              refJoin.getTo() + ") on realm [" + realm.getName() +
                              "] but it is present on [" + refRealm + "]" + "\n");
            }
        }

        return result.toString();
    }

    /** {@inheritDoc} */
    @Override
    public String getCheckHeaderMsg() {
        return  CHECK_HEADER_MSG;
    }

}
