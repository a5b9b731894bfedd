package com.zallador.um.tools.healthchecker.xmlchecker.cluster;

import com.zalvavio.nirvana.nAdminAPI.xml.ChannelEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.DurableEntry;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaRealm;
import com.zallador.um.tools.healthchecker.ExecutionMode;
import com.zallador.um.tools.healthchecker.Result;
import com.zallador.um.tools.healthchecker.fixsets.FixExecutionMode;
import com.zallador.um.tools.healthchecker.xmlchecker.XMLCheck;

import java.util.HashMap;
import java.util.Map;

/**
 * Durable mismatch check for XML
 */
@FixExecutionMode(modes={ExecutionMode.DEFAULT,ExecutionMode.ALL})
public class XMLDurableMismatchCheck implements XMLCheck
{
    private NirvanaRealm[] realmNodes;

    /**Check is invoked with this message header.*/
    static final String CHECK_HEADER_MSG = "XML DURABLE STATUS CHECK";

    /** {@inheritDoc} */
    @Override
    public String getCheckName()
    {
        return "DurableMismatchCheck";
    }

    /** {@inheritDoc} */
    @Override
    public String getCheckDescription()
    {
        return "Check if durables are coherent across all the XML nodes.";
    }

    /** {@inheritDoc} */
    @Override
    public void initialiseRealmNodes(NirvanaRealm[] realmNodes)
    {
      this.realmNodes = realmNodes;
    }

    /** {@inheritDoc} */
    @Override
    public Result call() {
        final StringBuilder result = new StringBuilder();

        result.append(CHECK_HEADER_MSG + "\n");

        if (realmNodes.length < 2) {
            if (result.toString().contains("WARN") || result.toString().contains("ERROR")) {
                return new Result(result.toString());
            }
            return null;
        }

        final Map<String, DurableEntry> durableMap = new HashMap<String, DurableEntry>();

        for (NirvanaRealm realmNode : realmNodes) {
            if (realmNode.getChannelSet() != null) {

            for (ChannelEntry channelEntry : realmNode.getChannelSet().getChannelEntry()) {
                if (channelEntry.getDurableSet() != null) {
                    for (DurableEntry durableEntry : channelEntry.getDurableSet().getDurableEntry()) {
                        final String durableKey = channelEntry.getChannelAttributesEntry().getName() + "\u0000" + durableEntry.getName();
                        if (!durableMap.containsKey(durableKey)) {
                            durableMap.put(durableKey, durableEntry);
                            result.append(checkDurableMismatch(
                                realmNode.getName(),
                                channelEntry.getChannelAttributesEntry().getName(),
                                durableEntry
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

    /** {@inheritDoc} */
    @Override
    public String getCheckHeaderMsg() {
        return CHECK_HEADER_MSG;
    }

    private String checkDurableMismatch(String refRealm, String channelName, DurableEntry refDurable) {

        StringBuilder result = new StringBuilder();

        DurableEntry matchingDurable;
        for (NirvanaRealm realm : realmNodes) {

            matchingDurable = null;

            if (realm.getName().equals(refRealm)) {
                continue;
            }

            if (realm.getChannelSet() != null) {
            for (ChannelEntry channel : realm.getChannelSet().getChannelEntry()) {

                if (channel.getChannelAttributesEntry().getName().equals(channelName) &&
                    channel.getDurableSet() != null) {

                    for (DurableEntry durable : channel.getDurableSet().getDurableEntry()) {

                        if (durable.getName().equals(refDurable.getName())) {
                            matchingDurable = durable;
                            break;
                        }
                    }
                }
            }
            }

            if (matchingDurable != null) {
                if (!matchingDurable.getEID().equals(refDurable.getEID())) {
                    result.append("ERROR: Durable (" + refDurable.getName() + ") EID mismatch [" +
                                  realm.getName() + "] does not equal [" + refRealm + "] channel (" +
                                  channelName + ")" + "\n");
                }

                if (!matchingDurable.getOutstandingEvents().equals(refDurable.getOutstandingEvents())) {
                    result.append("ERROR: Durable (" + refDurable.getName() +
                                  ") OutstandingEvents mismatch [" + realm.getName() +
                                  "] does not equal [" + refRealm + "] channel (" + channelName + ")" +
                                  "\n");
                }

                if (!matchingDurable.isShared().equals(refDurable.isShared())) {
                    result.append("ERROR: Durable (" + refDurable.getName() +
                                  ") isShared mismatch [" + realm.getName() + "] does not equal [" +
                                  refRealm + "] channel (" + channelName + ")" + "\n");
                }

                if (!matchingDurable.isSerial().equals(refDurable.isSerial())) {
                    result.append("ERROR: Durable (" + refDurable.getName() +
                                  ") isSerial mismatch [" + realm.getName() + "] does not equal [" +
                                  refRealm + "] channel (" + channelName + ")" + "\n");
                }

            } else {
                result.append("ERROR: Could not find durable (" + refDurable.getName() +
                              ") on realm [" + realm.getName() + "] but it is present on [" +
                              refRealm + "]" + "\n");
            }
        }

        return result.toString();
    }

}
