/*
 * Compares four flow-control settings from the Server Protection configuration group across a set
 * of realm XML nodes. call walks the realms in order. For each watched setting, the first value
 * seen becomes the reference held in a field, and any later differing value sets the mismatch
 * flag. Each realm's values are gathered in a detail buffer that is moved into the result once
 * mismatch is set, so after the first difference every later realm's values are reported as well.
 * The references and the flag are fields that call never resets.
 */
package com.zallador.um.tools.healthchecker.xmlchecker.cluster;

import com.zalvavio.nirvana.nAdminAPI.xml.ConfigGroup;
import com.zalvavio.nirvana.nAdminAPI.xml.ConfigItem;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaRealm;
import com.zalvavio.nirvana.nAdminAPI.xml.RealmConfiguration;
import com.zallador.um.tools.healthchecker.ExecutionMode;
import com.zallador.um.tools.healthchecker.Result;
import com.zallador.um.tools.healthchecker.fixsets.FixExecutionMode;
import com.zallador.um.tools.healthchecker.xmlchecker.XMLCheck;

/**
 * Server Protection Consistency Check for XML
 */
@FixExecutionMode(modes={ExecutionMode.ALL})
public class XMLServerProtectionConsistencyCheck implements XMLCheck
{
    private NirvanaRealm[] realmNodes;
    private static final String ENABLE_FLOW_CONTROL = "EnableFlowControl";
    private static final String FLOW_CONTROL_WAIT_TIME_ONE = "FlowControlWaitTimeOne";
    private static final String FLOW_CONTROL_WAIT_TIME_TWO = "FlowControlWaitTimeTwo";
    private static final String FLOW_CONTROL_WAIT_TIME_THREE = "FlowControlWaitTimeThree";
    /**Check is invoked with this message header.*/
    static final String CHECK_HEADER_MSG = "XML SERVER PROTECTION CONSISTENCY CHECK";

    // Reference values, one per watched setting. Each stays null until some realm supplies that
    // setting.
    private String enableFlowControl;
    private String flowControlWaitTimeOne;
    private String flowControlWaitTimeThree;
    private String flowControlWaitTimeTwo;

    // Once set, the flag stays true for the remaining realms, which is why the details of those
    // realms also get reported.
    private boolean mismatch;

    /** {@inheritDoc} */
    @Override
    public void initialiseRealmNodes(NirvanaRealm[] realmNodes)
    {
      this.realmNodes = realmNodes;
    }

    /** {@inheritDoc} */
    @Override
    public String getCheckName()
    {
        return "ServerProtectionConsistencyCheck";
    }

    /** {@inheritDoc} */
    @Override
    public String getCheckDescription()
    {
        return "Check if Server Protection parameters are coherent between given XML nodes.";
    }

    /** {@inheritDoc} */
    @Override
    public Result call()
    {
      final StringBuilder result = new StringBuilder();
      final StringBuilder serverProtectionDetails = new StringBuilder();

      // Unlike the other cluster checks, this check returns an INFO result rather than null when
      // fewer than two realms are given.
      if (realmNodes.length < 2) {
          result.append("INFO: The provided xml files are not sufficient for this check to continue." +
                        "At least two files should be given.\n");
          return new Result(result.toString());
      }

      for (NirvanaRealm nirvanaRealm : realmNodes) {

        RealmConfiguration realmConfigs = nirvanaRealm.getRealmConfiguration();

        if (realmConfigs != null) {
            for (ConfigGroup configGroup : realmConfigs.getConfigGroup()) {

                // The group is matched by its exact name. A realm with no group of that name adds
                // no details and no reference values.
                if (configGroup.getName().equals("Server Protection")) {

                  for (ConfigItem config : configGroup.getConfigItem()) {

                      // Each of the four blocks follows the same pattern. If no reference exists
                      // yet, the value becomes the reference; otherwise it is compared with equals
                      // and a difference is flagged. The realm's value is recorded either way.
                      if (config.getName().equals(ENABLE_FLOW_CONTROL)) {

                          if (enableFlowControl == null) {
                              enableFlowControl = config.getValue();
                          } else if (!enableFlowControl.equals(config.getValue())) {
                              mismatch = true;
                          }

                          serverProtectionDetails.append("\t[" + nirvanaRealm.getName() +
                                                        "] : " + ENABLE_FLOW_CONTROL + " value is :" +
                                                        config.getValue() + "\n");
                      }

                      if (config.getName().equals(FLOW_CONTROL_WAIT_TIME_ONE)) {

                        if (flowControlWaitTimeOne == null) {
                            flowControlWaitTimeOne = config.getValue();
                        } else if (!flowControlWaitTimeOne.equals(config.getValue())) {
                            mismatch = true;
                        }

                        serverProtectionDetails.append("\t[" + nirvanaRealm.getName() +
                                                      "] : " + FLOW_CONTROL_WAIT_TIME_ONE +
                                                      " value is :" + config.getValue() + "\n");

                      }

                      if (config.getName().equals(FLOW_CONTROL_WAIT_TIME_TWO)) {

                        if (flowControlWaitTimeTwo == null) {
                            flowControlWaitTimeTwo = config.getValue();
                        } else if (!flowControlWaitTimeTwo.equals(config.getValue())) {
                            mismatch = true;
                        }

                        serverProtectionDetails.append("\t[" + nirvanaRealm.getName() +
                                                      "] : " + FLOW_CONTROL_WAIT_TIME_TWO +
                                                      " value is :" + config.getValue() + "\n");
                      }

                      if (config.getName().equals(FLOW_CONTROL_WAIT_TIME_THREE)) {

                        if (flowControlWaitTimeThree == null) {
                            flowControlWaitTimeThree = config.getValue();
                        } else if (!flowControlWaitTimeThree.equals(config.getValue())) {
                            mismatch = true;
                        }

                        serverProtectionDetails.append("\t[" + nirvanaRealm.getName() +
                                                      "] : " + FLOW_CONTROL_WAIT_TIME_THREE +
                                                      " value is :" + config.getValue() + "\n");

                      }

                  }
                }
            }
        } else {
            // This line is written straight into result, so a missing configuration alone makes
            // the check return a result even when there is no mismatch.
            result.append("ERROR: Realm Configuration data is not available for Realm[" +
                          nirvanaRealm.getName() + "] \n");
        }

        // Example: EnableFlowControl is true on A, false on B and false on C. A sets the reference
        // and its line waits in the buffer. B sets mismatch, so the lines for A and B are flushed.
        // C's line is flushed on its own because the flag stays set. With no difference the buffer
        // is never flushed and no details appear.
        if (mismatch) {
            result.append(serverProtectionDetails);
            serverProtectionDetails.setLength(0);
        }
    }

    // An empty result means there was no ERROR and no mismatch, so there is nothing to report.
    if (result == null || result.toString().length() <= 0) {
        return null;
    }

    // The header is prepended only at this point, so the emptiness test above sees just the
    // findings.
    result.insert(0, CHECK_HEADER_MSG + "\n");

    return new Result(result.toString());

    }

    /** {@inheritDoc} */
    @Override
    public String getCheckHeaderMsg()
    {
        return  CHECK_HEADER_MSG;
    }

}
