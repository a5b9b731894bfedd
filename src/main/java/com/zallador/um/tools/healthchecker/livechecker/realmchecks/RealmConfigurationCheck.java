/*
 * Compares the live configuration of a realm, or of each member of its cluster, with default
 * values parsed from the profile file that XMLRealmConfigurationCheck locates. A WARN is added for
 * every property that exists in both places with a different value. Before each realm is checked,
 * waitForRealmUpdate waits until it reports a connection. call returns a Result with a header only
 * when a WARN or ERROR tag appears, and null otherwise.
 */
package com.zallador.um.tools.healthchecker.livechecker.realmchecks;

import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nConfigGroup;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaRealmParser;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.healthchecker.ExecutionMode;
import com.zallador.um.tools.healthchecker.Result;
import com.zallador.um.tools.healthchecker.fixsets.FixExecutionMode;
import com.zallador.um.tools.healthchecker.livechecker.LiveCheck;
import com.zallador.um.tools.healthchecker.xmlchecker.realmchecks.XMLRealmConfigurationCheck;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class checks if there are any configuration changes made on a realm.
 *
 */
@FixExecutionMode(modes = {ExecutionMode.DEFAULT,ExecutionMode.ALL})
public class RealmConfigurationCheck implements LiveCheck {

    // The total wait budget for each realm. With WAIT_INTERVAL at 200 this allows at most 35
    // sleeps.
    private static final int WAIT_TIME =  7 * 1000;
    private static final int WAIT_INTERVAL =  200;

    private List<nRealmNode> realmNodes=new ArrayList<>();
    private nRealmNode realmNode;

    @Override
    public String getCheckName() {
        return "RealmConfigurationCheck";
    }

    @Override
    public String getCheckDescription() {
        return "Checks for any configuration changes made on a realm.";
    }

    /**
     * Stores the Realm to be checked.
     *
     * @param realmNode - RealmNode which is to be check for configuration changes
     */
    @Override
    public void initialiseRealmNode(nRealmNode realmNode) {
        this.realmNode = realmNode;
    }

    /**
     * This method implements the check for realm configuration.
     *
     * @return Warnings for various configuration changes made on a realm.
     */
    @Override
    public Result call() {

        StringBuilder messageBuilder = new StringBuilder();

        if (!realmNode.isClustered()) {
            messageBuilder.append(checkRealmConfigurationWarnings(realmNode));
        } else {
            nClusterNode clusterNode = realmNode.getCluster();
            if (clusterNode != null) {
                Enumeration members = clusterNode.getNodes();
                while (members.hasMoreElements()) {
                    // Cluster members are checked as they are enumerated, with nothing stored
                    // between calls.
                    messageBuilder.append(checkRealmConfigurationWarnings((nRealmNode)members.nextElement()));
                }
            } else {
                // This error still goes through the tag test below, so it is returned with the
                // header.
                messageBuilder.append("ERROR: Cluster nodes not reachable.\n");
            }
        }

        if(messageBuilder.toString().contains("WARN") || messageBuilder.toString().contains("ERROR")){
            messageBuilder.insert(0, CHECK_HEADER_MSG+"\n");
            return new Result(messageBuilder.toString());
        }

        return null;
    }


    /**
     * This method waits for realm to be initialised.
     *
     * @param realm -Realm for which we want to wait for intialisation
     */

    private void waitForRealmUpdate(nRealmNode realm){

        int remainingTime=WAIT_TIME;
        // Stops as soon as the realm reports a current connection or the budget runs out. The
        // realm is checked in either case.
        while(realm.getCurrentConnections()==0 && remainingTime>0){
            try{
                Thread.sleep(WAIT_INTERVAL);
                remainingTime-=WAIT_INTERVAL;
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This method implements various checks regarding realm configurations
     *
     * @param realm - Realm which is to be checked
     * @return Warning message for all realm configuration changes if any
     */
    private StringBuilder checkRealmConfigurationWarnings(nRealmNode realm){

        StringBuilder messageBuilder=new StringBuilder();

        waitForRealmUpdate(realm);

        try {

            // The profile file is parsed again for every realm checked. The result maps each
            // config group name to its property names and default values.
            Map<String,HashMap<String,String>> wmConfigGroupsWithProperties=XMLRealmConfigurationCheck.getWMProfileConfigGroupsWithProperties(NirvanaRealmParser.getNirvanaRealm(XMLRealmConfigurationCheck.getProfilePath()));
            Set<Map.Entry<String,HashMap<String,String>>> wmGroups=wmConfigGroupsWithProperties.entrySet();

            for(Map.Entry<String,HashMap<String,String>> grp : wmGroups) {
                nConfigGroup configGroup=realm.getConfigGroup(grp.getKey());
                // Groups the realm does not have, and the group named "Logging Config", are
                // skipped.
                if(configGroup!=null && !configGroup.getName().equals("Logging Config")){
                    Set<Map.Entry<String,String>> properties=grp.getValue().entrySet();
                    for(Map.Entry<String,String> property : properties) {
                        // Properties missing from the live group are ignored. Only present
                        // properties whose value is not equal to the default, compared as strings,
                        // give a warning. For example, a default of "10" with a live value of "20"
                        // adds one WARN naming both values.
                        if(configGroup.find(property.getKey())!=null){
                            if(!configGroup.find(property.getKey()).getValue().equals(property.getValue())){
                                messageBuilder.append("WARN: ConfigGroup ["+configGroup.getName()+"] has set ("
                                        +configGroup.find(property.getKey()).getName()+" : "+configGroup.find(property.getKey()).getValue()+
                                        ") on ["+realm.getName()+"] but Default Value is : "+property.getValue()+"\n");

                            }
                        }
                    }

                }
            }
        }
        catch(FileNotFoundException e){
            // A missing profile file is reported as a WARN for each realm, together with the path
            // that was tried. Because it uses the WARN tag, call returns a Result.
            messageBuilder.append("WARN: "+ErrorCodes.getDescription(ErrorCodes.FileNotFound)+" Plase find the error message below.\n");
            messageBuilder.append("Check if the file exists in the following path"+XMLRealmConfigurationCheck.getProfilePath()+"\n");
        }
        catch(Exception e){
            // Any other failure adds a WARN followed by the exception's localized message.
            messageBuilder.append("WARN: "+ErrorCodes.getDescription(45)+" Plase find the error message below.\n");
            messageBuilder.append(e.getLocalizedMessage()+"\n");
        }

        return messageBuilder;
    }

    /**
     * @return Check Header Message
     */
    @Override
    public String getCheckHeaderMsg() {
        return CHECK_HEADER_MSG;
    }


    // Put at the start of the message only when something is reported, and returned by
    // getCheckHeaderMsg.
    static final String CHECK_HEADER_MSG="REALM CONFIGURATIONS CHECK";
}
