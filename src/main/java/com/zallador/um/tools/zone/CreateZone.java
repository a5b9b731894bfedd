/*
 * Creates a named zone and puts a set of realms into it. initialise turns a comma-separated URL
 * list into connected realm nodes and reads the zone name. execute creates the zone, links all the
 * realms to each other, then has each realm join unless it already reports a zone. The logger is
 * static so that the static helpers can report errors with it.
 */
package com.zallador.um.tools.zone;

import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nZone;
import com.zalvavio.nirvana.nAdminAPI.nZoneManager;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.nUMToolMustTerminateException;
import com.zallador.um.tools.utils.ZoneCommon;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class CreateZone implements UMToolInterface
{
    public static final String RNAMES = "rnames";
    public static final String ZONE_NAME = "zonename";
    /**
     * Static because the static helpers log through it; it is set by initialise before they run.
     */
    private static Logger logger;
    
    private List<nRealmNode> realmNodes;
    private String zoneName;

    public void execute() throws Exception
    {
        // The zone is created once, and the same nZone object is passed to every realm that joins.
        nZone newZone = nZoneManager.createZone(zoneName);
        
        ZoneCommon.linkZoneMembers(realmNodes);
        
        for (nRealmNode realm : realmNodes)
        {
            nZoneManager zoneManager = realm.getZoneManager();
            // A realm whose manager reports any zone within the polling window is left where it is
            // rather than joined to the new zone.
            if (!checkManagerInAZone(zoneManager))
            {
                zoneManager.joinZone(newZone);
            }
        }
        
        logger.fine(getToolName() + " has now executed");
    }
    
    public static void main(String[] args)
    {
        UMToolCommon.executeTool(new CreateZone(), args, false);
    }

    public void initialise(Map<String, String> inputParameters, Logger logger) throws Exception
    {
        CreateZone.logger = logger;
        // Taken before the removals so that the log shows the full argument set.
        String msg = inputParameters.toString();
        
        realmNodes = createRealmNodeList(inputParameters.remove(RNAMES));
        
        zoneName = inputParameters.remove(ZONE_NAME);
        
        // Leftover keys are unrecognised; the realm nodes already opened are closed before exiting
        // with the invalid-keyword code naming the first such key.
        if (!inputParameters.isEmpty())
        {
            ZoneCommon.closeRealmNodes(realmNodes);
            int errorCode = ErrorCodes.InvalidArgumentKeyword;
            logger.severe(ErrorCodes.getErrorContext(errorCode, inputParameters.entrySet().iterator().next().getKey()));
            UMToolCommon.exit(errorCode);
        }

        CreateZone.logger.fine("We have initialised " + getToolName() + " with: " + msg);
    }

    public void close() throws Exception
    {
        for (nRealmNode realm : realmNodes)
        {
            realm.close();
        }
    }

    public String getToolName()
    {
        return "CreateZone";
    }

    public String getToolDescription()
    {
        return getToolName() + " creates a zone with the specified name containing the specified realms";
    }

    public String[] getToolExamples()
    {
        return new String[]{getToolName() + " -" + RNAMES + "=nsp://localhost:9000,nsp://localhost:9090 -" + ZONE_NAME + "=zone0"};
    }

    public String getToolCategory()
    {
        return "7. Zone tools";
    }

    public String[] getToolArgumentsRequired()
    {
        return new String[]{RNAMES, ZONE_NAME};
    }

    public String[] getToolArgumentsOptional()
    {
        return new String[]{};
    }

    public String getParameterDescription(String parameter)
    {
        if (parameter.equals(RNAMES))
        {
            return "Comma separated list of URLs of the realms which the zone will contain";
        }
        else if (parameter.equals(ZONE_NAME))
        {
            return "Name of the zone to be created";
        }
        else
        {
            return "Unknown Parameter";
        }
    }

    public String getNormalisedParameter(String parameter)
    {
        // Matching is case-insensitive, e.g. "ZoneName" becomes "zonename"; anything else is
        // returned as given.
        if (parameter.equalsIgnoreCase(RNAMES))
        {
            return RNAMES;
        }
        else if (parameter.equalsIgnoreCase(ZONE_NAME))
        {
            return ZONE_NAME;
        }
        else
        {
            return parameter;
        }
    }
    
    private static List<nRealmNode> createRealmNodeList(String inputURLs) throws nUMToolMustTerminateException
    {
        List<nRealmNode> createdRealms  = new ArrayList<nRealmNode>();
        try
        {

            for (String urlString : inputURLs.split(","))
            {
                nSessionAttributes nsa = null;
                try
                {
                    nsa = new nSessionAttributes(urlString);
                }
                catch (nIllegalArgumentException npe)
                {
                    int errorType = ErrorCodes.getErrorType(npe);
                    logger.severe(ErrorCodes.getDescription(errorType));
                    UMToolCommon.exit(errorType);
                }
                createdRealms.add(UMToolCommon.createRealmNode(nsa));
            }
        }
        catch (nUMToolMustTerminateException e)
        {
            ZoneCommon.closeRealmNodes(createdRealms);
            UMToolCommon.exit(e.getErrorCode());
        }
        
        return createdRealms;
    }
    
    /**
     * Polls the manager for up to 500 ms from the call, returning true as soon as getZone gives a
     * non-null zone and false if none appears before the deadline. The loop does not sleep between
     * checks.
     */
    private static boolean checkManagerInAZone(nZoneManager manager) throws nSessionNotConnectedException
    {
        long endTime = System.currentTimeMillis() + 500;
        while (endTime > System.currentTimeMillis())
        {
            if (manager.getZone() != null)
            {
                return true;
            }
        }
        
        return false;
    }
}
