/*
 * Compares each realm's configuration items with the values in a default profile file, located
 * relative to the WORKING_DIR system property, and reports each item whose value differs. For
 * every realm, checkRealmConfigurationCheck parses the profile afresh and turns it into a
 * group-to-item-to-value map via getWMProfileConfigGroupsWithProperties. It then walks the realm's
 * config groups against that map. Parsing or lookup failures become a text line in place of
 * warnings. call() joins the per-realm text and returns a Result with the header only when it
 * contains "WARN", and null otherwise.
 */
package com.zallador.um.tools.healthchecker.xmlchecker.realmchecks;

import com.zalvavio.nirvana.nAdminAPI.xml.ConfigGroup;
import com.zalvavio.nirvana.nAdminAPI.xml.ConfigItem;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaRealm;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaRealmParser;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.healthchecker.ExecutionMode;
import com.zallador.um.tools.healthchecker.Result;
import com.zallador.um.tools.healthchecker.fixsets.FixExecutionMode;
import com.zallador.um.tools.healthchecker.xmlchecker.XMLCheck;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;

@FixExecutionMode(modes = {ExecutionMode.DEFAULT, ExecutionMode.ALL})
public class XMLRealmConfigurationCheck implements XMLCheck {
    private NirvanaRealm[] realmNodes;

    // Name of the system property that holds the tools directory, not a path itself.
    private static final String INSTALL_TOOLS_DIR = "WORKING_DIR";

    static final String CHECK_HEADER_MSG = "XML REALM CONFIGURATIONS WARNING CHECK";

    @Override
    public String getCheckName() {
        return "RealmConfigurationCheck";
    }

    @Override
    public String getCheckDescription() {
        return "Check the realm configurations which are differ from default configuration list.";
    }

    @Override
    public void initialiseRealmNodes(NirvanaRealm[] realmNodes) {
        this.realmNodes = realmNodes;
    }

    @Override
    public Result call() {
        StringBuilder resultString = new StringBuilder();
        for (NirvanaRealm realmNode : realmNodes) {
            resultString.append(checkRealmConfigurationCheck(realmNode));
        }
        // Lines from the catch blocks are kept only if the combined text also contains "WARN"; a
        // run with only errors and no differences returns null.
        if (resultString.toString().contains("WARN")) {
            resultString.insert(0, CHECK_HEADER_MSG + "\n");
            return new Result(resultString.toString());
        }

        return null;
    }

    private NirvanaRealm initializeDefaultProfile() throws Exception {
        return NirvanaRealmParser.getNirvanaRealm(getProfilePath());
    }

    public static String getProfilePath() {
        // The profile is found two levels above the tools directory, so a property value of
        // /x/tools/bin gives /x/tools/bin/../../server/profiles/wm.xml. If the property is unset,
        // getProperty returns null and the path starts with "null".
        return System.getProperty(INSTALL_TOOLS_DIR) + "/../../server/profiles/wm.xml";
    }

    private String checkRealmConfigurationCheck(NirvanaRealm realmNode) {
        StringBuilder sb = new StringBuilder();

        try {
            HashMap<String, HashMap<String, String>> wmProfileConfigGroupsWithProperties = getWMProfileConfigGroupsWithProperties(initializeDefaultProfile());
            for (ConfigGroup configGroup : realmNode.getRealmConfiguration().getConfigGroup()) {
                // Groups that the default profile does not define are skipped entirely, so only
                // groups known to the profile are compared.
                if (wmProfileConfigGroupsWithProperties.get(configGroup.getName()) != null) {
                    for (ConfigItem configItem : configGroup.getConfigItem()) {
                        // An item missing from the profile's group looks up null, so any non-null
                        // realm value counts as differing and the message ends with "Default Value
                        // is : null".
                        if (!configItem.getValue().equals(wmProfileConfigGroupsWithProperties.get(configGroup.getName()).get(configItem.getName()))) {
                            sb.append("WARN: ConfigGroup [" + configGroup.getName() + "] has set (" + configItem.getName() + " : " + configItem.getValue() + ")" +
                                    " on [" + realmNode.getName() + "] but Default Value is : " + wmProfileConfigGroupsWithProperties.get(configGroup.getName()).get(configItem.getName()) + "\n");
                        }
                    }
                }
            }
        } catch (FileNotFoundException e) {
            sb.append(ErrorCodes.getDescription(ErrorCodes.FileNotFound) + "\n");
        } catch (Exception e) {
            int errorCode = ErrorCodes.getErrorType(e);
            String message = e.getMessage();

            sb.append(ErrorCodes.getDescription(errorCode) + " " + message + "\n");
        }
        return sb.toString();
    }

    public static HashMap<String, HashMap<String, String>> getWMProfileConfigGroupsWithProperties(NirvanaRealm defaultProfile) {
        // A repeated group or item name overwrites the earlier entry, since put replaces the value
        // for an existing key.
        HashMap<String, HashMap<String, String>> perRealmConfigGroups = new HashMap<>();
        for (ConfigGroup configGroup : defaultProfile.getRealmConfiguration().getConfigGroup()) {
            HashMap<String, String> configItemMap = new HashMap<>();
            for (ConfigItem configItem : configGroup.getConfigItem()) {
                configItemMap.put(configItem.getName(), configItem.getValue());
            }
            perRealmConfigGroups.put(configGroup.getName(), configItemMap);
        }
        return perRealmConfigGroups;
    }

    @Override
    public String getCheckHeaderMsg() {
        return CHECK_HEADER_MSG;
    }
}
