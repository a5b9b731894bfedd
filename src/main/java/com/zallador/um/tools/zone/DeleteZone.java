/*
 * Dissolves the zone that a given realm belongs to, and can optionally remove the links between
 * its former members. initialise connects to the named realm, records its zone and parses the
 * removejoins flag. execute lists the zone's members, makes each leave that zone, then, if asked,
 * deletes the links among them at cluster or realm level, and finally closes the member nodes. A
 * link failure stops further removal attempts, logs each remaining pair, then exits with that
 * failure's error code.
 */
package com.zallador.um.tools.zone;

import com.zalvavio.nirvana.client.nRealmNotFoundException;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.nAdminAPI.nAdminIllegalArgumentException;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nZone;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.nUMToolMustTerminateException;
import com.zallador.um.tools.utils.ZoneCommon;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class DeleteZone implements UMToolInterface
{
    public final static String RNAME = "rname";
    public final static String REMOVE_JOINS = "removejoins";
    private static Logger logger;

    private nRealmNode realm;
    private nZone zone;
    private List<nRealmNode> listRealms;
    private Boolean removeJoins;

    public void execute() throws Exception
    {
        // Members are listed at execute time from the realm opened in initialise.
        listRealms = ZoneCommon.listZoneMembers(realm);

        for (nRealmNode zoneMember : listRealms)
        {
            try
            {
                // Each member leaves the zone object read in initialise; the loop carries on past
                // an illegal-argument error so that one such member does not stop the rest.
                zoneMember.getZoneManager().leaveZone(zone);
            }
            catch (nAdminIllegalArgumentException e)
            {
                // not a member of this zone, so continue
            }
        }

        // Links are removed only after every member has left, using the same member list.
        if (removeJoins)
        {
            removeAllMemberLinks(listRealms);
        }

        ZoneCommon.closeRealmNodes(listRealms);

        logger.fine(getToolName() + " has now executed");
    }

    public static void main(String[] args)
    {
        UMToolCommon.executeTool(new DeleteZone(), args, false);
    }

    public void initialise(Map<String, String> inputParameters, Logger logger) throws Exception
    {
        DeleteZone.logger = logger;
        // Captured before the removals so that the log shows all arguments.
        String msg = inputParameters.toString();

        realm = UMToolCommon.createRealmNode(new nSessionAttributes(inputParameters.remove(RNAME)));

        zone = realm.getZoneManager().getZone();

        // Boolean.parseBoolean gives true only for "true" in any letter case; a missing argument
        // gives false.
        removeJoins = Boolean.parseBoolean(inputParameters.remove(REMOVE_JOINS));

        // Leftover keys are unrecognised; the realm node is closed before exiting with the
        // invalid-keyword code for the first such key.
        if (!inputParameters.isEmpty())
        {
            ZoneCommon.closeRealmNode(realm);
            int errorCode = ErrorCodes.InvalidArgumentKeyword;
            logger.severe(ErrorCodes.getErrorContext(errorCode, inputParameters.entrySet().iterator().next().getKey()));
            UMToolCommon.exit(errorCode);
        }

        DeleteZone.logger.fine("We have initialised " + getToolName() + " with: " + msg);
    }

    public void close() throws Exception
    {
        for (nRealmNode realm : listRealms)
        {
            realm.close();
        }
    }

    public String getToolName()
    {
        return "DeleteZone";
    }

    public String getToolDescription()
    {
        return getToolName() + " deletes a zone with the specified name on the specified session";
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
            return "URL of a realm which belongs to the zone to be deleted";
        }
        else if (parameter.equals(REMOVE_JOINS))
        {
            return "Whether to remove intra-zone connections when the zone is deleted. Defaults to false";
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
     * The choice between unlinking clusters and unlinking single realms is made from the first
     * realm alone, so the list must hold at least one realm; get(0) on an empty list throws
     * IndexOutOfBoundsException.
     */
    private static void removeAllMemberLinks(List<nRealmNode> currentZoneRealms) throws nUMToolMustTerminateException
    {
        nRealmNode arbitraryRealm = currentZoneRealms.get(0);
        if (arbitraryRealm.isClustered())
        {
            removeAllClusterLinks(currentZoneRealms);
        }
        else
        {
            removeAllRealmLinks(currentZoneRealms);
        }
    }

    /**
     * Deregisters each cluster from every other cluster in the zone, with one call per ordered
     * pair, so three distinct clusters give six calls.
     */
    private static void removeAllClusterLinks(List<nRealmNode> currentZoneRealms) throws nUMToolMustTerminateException
    {
        boolean error = false;
        int errorCode = 0;

        // Each member realm contributes its cluster; pairs whose names match are skipped below, so
        // a cluster is never deregistered from itself.
        Set<nClusterNode> clusters = new HashSet<nClusterNode>();

        for (nRealmNode realm : currentZoneRealms)
        {
            clusters.add(realm.getCluster());
        }

        for (nClusterNode cluster : clusters)
        {
            for (nClusterNode otherCluster : clusters)
            {
                if (cluster.getName().equals(otherCluster.getName()))
                {
                    continue;
                }

                // After the first failure no further deregistration is attempted; each remaining
                // pair is only logged beneath the "also not removed" heading.
                if (error)
                {
                    logger.severe(ZoneCommon.getClusterRName(cluster) + " to " + ZoneCommon.getClusterRName(otherCluster));
                    continue;
                }

                try
                {
                    cluster.deregisterRemoteCluster(otherCluster);
                }
                catch (Exception e)
                {
                    error = true;
                    errorCode = ErrorCodes.getErrorType(e);

                    logger.severe(ErrorCodes.getDescription(errorCode));
                    logger.severe("Failed to remove cluster link from " + ZoneCommon.getClusterRName(cluster) + " to " + ZoneCommon.getClusterRName(otherCluster));
                    logger.severe("The following links were also not removed:");
                }
            }
        }

        // Exit happens only after the loops finish, so the full list of skipped links is logged
        // first; errorCode holds the code of the first failure.
        if (error)
        {
            UMToolCommon.exit(errorCode);
        }
    }

    /**
     * For every ordered pair of members, the first realm's session deletes its entry for the
     * second realm, so two members give four attempts. An entry already gone is ignored. Any other
     * failure switches the loop to logging the remaining pairs and then exits with that failure's
     * code.
     */
    private static void removeAllRealmLinks(List<nRealmNode> currentZoneRealms) throws nUMToolMustTerminateException
    {
        boolean error = false;
        int errorCode = 0;

        for (nRealmNode realm : currentZoneRealms)
        {
            for (nRealmNode otherRealm : currentZoneRealms)
            {
                if (error)
                {
                    logger.severe(ZoneCommon.getRealmRName(realm) + " to " + ZoneCommon.getRealmRName(otherRealm));
                    continue;
                }

                try
                {
                    realm.getSession().deleteRealm(otherRealm.getRealm());
                }
                catch (nRealmNotFoundException e)
                {
                    // Don't care if the realm has already disappeared
                }
                catch (Exception e)
                {
                    error = true;
                    errorCode = ErrorCodes.getErrorType(e);

                    logger.severe(ErrorCodes.getDescription(errorCode));
                    logger.severe("Failed to remove link from " + ZoneCommon.getRealmRName(realm) + " to " + ZoneCommon.getRealmRName(otherRealm));
                    logger.severe("The following links were also not removed:");
                }
            }
        }

        if (error)
        {
            UMToolCommon.exit(errorCode);
        }
    }
}
