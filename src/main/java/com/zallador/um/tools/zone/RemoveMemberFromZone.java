/*
 * Takes one realm out of its current zone, and can optionally remove the links between it and the
 * zone's other members. initialise connects to the realm and parses the removejoins flag. execute
 * lists the zone's members before the realm leaves, but only when that flag is set; it then makes
 * the realm leave and deletes links in both directions with each other member. The links are
 * removed per realm or per cluster, depending on whether the leaving realm is clustered.
 * fullMembers stays null unless the flag is set, and both execute and close check for that.
 */
package com.zallador.um.tools.zone;

import com.zalvavio.nirvana.client.nRealmNotFoundException;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nZone;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.nUMToolMustTerminateException;
import com.zallador.um.tools.utils.ZoneCommon;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class RemoveMemberFromZone implements UMToolInterface
{
    public final static String RNAME = "rname";
    public final static String REMOVE_JOINS = "removejoins";
    private static Logger logger;
    
    private nRealmNode leavingRealm;
    private Boolean removeJoins;
    /**
     * Null unless removejoins is true; filled by execute.
     */
    private List<nRealmNode> fullMembers;

    public void execute() throws Exception
    {
        if (removeJoins)
        {
            // Read before leaveZone, while the realm is still in the zone whose members are
            // needed.
            fullMembers = ZoneCommon.listZoneMembers(leavingRealm);
        }

        nZone zone = leavingRealm.getZoneManager().getZone();
        // The zone is read here in execute rather than in initialise, so it is the one the realm
        // belongs to when execute runs.
        leavingRealm.getZoneManager().leaveZone(zone);

        if (removeJoins)
        {
            removeLinksToLeavingMember(fullMembers, leavingRealm);
        }

        ZoneCommon.closeRealmNode(leavingRealm);
        if (fullMembers != null)
        {
            ZoneCommon.closeRealmNodes(fullMembers);
        }

        logger.fine(getToolName() + " has now executed");
    }

    public static void main(String[] args)
    {
        UMToolCommon.executeTool(new RemoveMemberFromZone(), args, false);
    }

    public void initialise(Map<String, String> inputParameters, Logger logger) throws Exception
    {
        RemoveMemberFromZone.logger = logger;
        String msg = inputParameters.toString();

        leavingRealm = UMToolCommon.createRealmNode(new nSessionAttributes(inputParameters.remove(RNAME)));

        // True only for "true" in any letter case; false when the argument is absent.
        removeJoins = Boolean.parseBoolean(inputParameters.remove(REMOVE_JOINS));

        // Leftover keys are unrecognised; the realm node is closed, and the first such key is
        // reported with the invalid-keyword code.
        if (!inputParameters.isEmpty())
        {
            ZoneCommon.closeRealmNode(leavingRealm);
            int errorCode = ErrorCodes.InvalidArgumentKeyword;
            logger.severe(ErrorCodes.getErrorContext(errorCode, inputParameters.entrySet().iterator().next().getKey()));
            UMToolCommon.exit(errorCode);
        }

        RemoveMemberFromZone.logger.fine("We have initialised " + getToolName() + " with: " + msg);
    }

    public void close() throws Exception
    {
        // fullMembers is set only when execute ran with removejoins true, hence the null check
        // before closing it.
        if (fullMembers != null)
        {
            for (nRealmNode otherRealm : fullMembers)
            {
                otherRealm.close();
            }
        }

        leavingRealm.close();
    }

    public String getToolName()
    {
        return "RemoveMemberFromZone";
    }

    public String getToolDescription()
    {
        return getToolName() + " removes a realm from its current zone";
    }

    public String[] getToolExamples()
    {
        return new String[] { getToolName() + " -" + RNAME + "=nsp://localhost:9000", getToolName() + " -" + RNAME + "=nsp://localhost:9000 -" + REMOVE_JOINS + "=true" };
    }

    public String getToolCategory()
    {
        return "7. Zone tools";
    }

    public String[] getToolArgumentsRequired()
    {
        return new String[] { RNAME };
    }

    public String[] getToolArgumentsOptional()
    {
        return new String[] { REMOVE_JOINS };
    }

    public String getParameterDescription(String parameter)
    {
        if (parameter.equals(RNAME))
        {
            return "URL of the realm you want to remove from the zone";
        }
        else if (parameter.equals(REMOVE_JOINS))
        {
            return "Whether or not to remove realm links with the former zone member";
        }
        else
        {
            return "Unknown Parameter";
        }
    }

    public String getNormalisedParameter(String parameter)
    {
        if (parameter.equalsIgnoreCase(RNAME))
        {
            return RNAME;
        }
        else if (parameter.equalsIgnoreCase(REMOVE_JOINS))
        {
            return REMOVE_JOINS;
        }
        else
        {
            return parameter;
        }
    }
    
    /**
     * Chooses by the leaving realm's own clustering: cluster-level deregistration for clustered
     * realms, session-level realm deletion otherwise.
     */
    private static void removeLinksToLeavingMember(List<nRealmNode> linkedNodes, nRealmNode leavingNode) throws nUMToolMustTerminateException
    {
        if (leavingNode.isClustered())
        {
            removeLinksToLeavingCluster(linkedNodes, leavingNode);
        }
        else
        {
            removeLinksToLeavingRealm(linkedNodes, leavingNode);
        }
    }

    /**
     * For each other member, deletes the link both ways: the other realm's session drops the
     * leaving realm, then the leaving realm's session drops the other.
     */
    private static void removeLinksToLeavingRealm(List<nRealmNode> realms, nRealmNode leavingRealm) throws nUMToolMustTerminateException
    {
        boolean error = false;
        int errorCode = 0;
        
        for (nRealmNode otherRealm : realms)
        {
            // Members are matched by name, so the leaving realm is skipped if it appears in the
            // list.
            if (otherRealm.getName().equals(leavingRealm.getName()))
            {
                // no links to remove from realm to itself
                continue;
            }
            
            // Once a pair has failed, the remaining pairs are only logged under the "also not
            // removed" heading and are not attempted.
            if (error)
            {
                logger.severe(ZoneCommon.getRealmRName(leavingRealm) + " to " + ZoneCommon.getRealmRName(otherRealm));
                continue;
            }
            
            try
            {
                // Each direction has its own not-found catch, so a missing link in one direction
                // does not stop the attempt in the other.
                try
                {
                    otherRealm.getSession().deleteRealm(leavingRealm.getRealm());
                }
                catch (nRealmNotFoundException npe)
                {
                    // link already gone
                }
                
                try
                {
                    leavingRealm.getSession().deleteRealm(otherRealm.getRealm());
                }
                catch (nRealmNotFoundException npe)
                {
                    // link already gone
                }
            }
            catch (Exception e)
            {
                error = true;
                errorCode = ErrorCodes.getErrorType(e);

                logger.severe(ErrorCodes.getDescription(errorCode));
                logger.severe("Failed to remove link from " + ZoneCommon.getRealmRName(leavingRealm) + " to " + ZoneCommon.getRealmRName(otherRealm));
                logger.severe("The following links were also not removed:");
            }
        }

        // Exit waits until every remaining pair is logged; errorCode is the first failure's code.
        if (error)
        {
            UMToolCommon.exit(errorCode);
        }
    }

    /**
     * Deregisters the leaving realm's cluster from every other cluster in the zone, and each of
     * those from it, making two calls per cluster.
     */
    private static void removeLinksToLeavingCluster(List<nRealmNode> clusteredRealms, nRealmNode leavingRealm) throws nUMToolMustTerminateException
    {
        boolean error = false;
        int errorCode = 0;
        
        nClusterNode leavingCluster = leavingRealm.getCluster();

        // Clusters are compared by name, so members sharing the leaving cluster are excluded; e.g.
        // with members in clusters A, A and B and A leaving, only B is kept here.
        Set<nClusterNode> otherClusters = new HashSet<nClusterNode>();
        for (nRealmNode realm : clusteredRealms)
        {
            if (!realm.getCluster().getName().equals(leavingCluster.getName()))
            {
                otherClusters.add(realm.getCluster());
            }
        }

        for (nClusterNode otherCluster : otherClusters)
        {
            if (error)
            {
                logger.severe(ZoneCommon.getClusterRName(leavingCluster) + " to " + ZoneCommon.getClusterRName(otherCluster));
                continue;
            }

            try
            {
                otherCluster.deregisterRemoteCluster(leavingCluster);
                leavingCluster.deregisterRemoteCluster(otherCluster);
            }
            catch (Exception e)
            {
                // On failure, the nodes returned by the failing cluster's getNodes are closed
                // before logging, and later clusters are only logged.
                Enumeration newNodeEnum = otherCluster.getNodes();

                while (newNodeEnum.hasMoreElements())
                {
                    ZoneCommon.closeRealmNode((nRealmNode) newNodeEnum.nextElement());
                }

                error = true;
                errorCode = ErrorCodes.getErrorType(e);

                logger.severe(ErrorCodes.getDescription(errorCode));
                logger.severe("Failed to remove cluster link from " + ZoneCommon.getClusterRName(leavingCluster) + " to " + ZoneCommon.getClusterRName(otherCluster));
                logger.severe("The following cluster links were also not removed:");
            }
        }

        // Exits only after the loop, with the code of the first failed deregistration.
        if (error)
        {
            UMToolCommon.exit(errorCode);
        }
    }
}
