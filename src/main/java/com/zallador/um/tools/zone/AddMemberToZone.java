/*
 * Adds a realm to the zone that another realm already belongs to. initialise connects to both
 * realms given by URL, takes the zone from the member realm and lists that zone's current members.
 * execute then appends the new realm to that list, links every realm in it, makes the new realm
 * join the zone and closes all listed nodes. execute and close rely on the fields set by
 * initialise, so initialise must run first.
 */
package com.zallador.um.tools.zone;

import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nZone;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.nUMToolMustTerminateException;
import com.zallador.um.tools.utils.ZoneCommon;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class AddMemberToZone implements UMToolInterface
{
    /**
     * Argument keys; both are required, and each is removed from the parameter map as it is read.
     */
    public final static String RNAME = "rname";
    public final static String ZONE_MEMBER_RNAME = "zonememberrname";
    
    private Logger logger;
    private nRealmNode realmNode;
    private nRealmNode zoneMemberRealm;
    private List<nRealmNode> zoneMembers;
    private nZone newZone;

    public void execute() throws Exception
    {
        // The new realm is appended so that the linking below covers it alongside the existing
        // members, and so that the later close includes its node.
        zoneMembers.add(realmNode);
        
        ZoneCommon.linkZoneMembers(zoneMembers);
        
        // Joining happens only after linking, and uses the zone read from the member realm in
        // initialise.
        realmNode.getZoneManager().joinZone(newZone);
        
        ZoneCommon.closeRealmNodes(zoneMembers);
        
        logger.fine(getToolName() + " has now executed");
    }
    
    public static void main(String[] args)
    {
        UMToolCommon.executeTool(new AddMemberToZone(), args, false);
    }

    public void initialise(Map<String, String> inputParameters, Logger logger) throws Exception
    {
        this.logger = logger;
        // Captured before the removals below empty the map, so the log line shows every argument
        // given.
        String msg = inputParameters.toString();
        // Tracks the nodes opened so far, so that a termination part-way through closes only those
        // already connected.
        List<nRealmNode> createdRealms  = new ArrayList<nRealmNode>();
        
        try
        {
            realmNode = UMToolCommon.createRealmNode(new nSessionAttributes(inputParameters.remove(RNAME)));
            createdRealms.add(realmNode);
            
            zoneMemberRealm = UMToolCommon.createRealmNode(new nSessionAttributes(inputParameters.remove(ZONE_MEMBER_RNAME)));
            createdRealms.add(zoneMemberRealm);
            
            newZone = zoneMemberRealm.getZoneManager().getZone();
            // Any key still present after both removals was not recognised; the first such key is
            // reported with the invalid-keyword error code.
            if (!inputParameters.isEmpty())
            {
                int errorCode = ErrorCodes.InvalidArgumentKeyword;
                logger.severe(ErrorCodes.getErrorContext(errorCode, inputParameters.entrySet().iterator().next().getKey()));
                UMToolCommon.exit(errorCode);
            }
            
            zoneMembers = ZoneCommon.listZoneMembers(zoneMemberRealm);
            
        }
        catch (nUMToolMustTerminateException e)
        {
            ZoneCommon.closeRealmNodes(createdRealms);
            UMToolCommon.exit(e.getErrorCode());
        }
        
        this.logger.fine("We have initialised " + getToolName() + " with: " + msg);
    }

    public void close() throws Exception
    {
        // Closes the listed members, which after execute include the added realm.
        for (nRealmNode realm : zoneMembers)
        {
            realm.close();
        }
    }

    public String getToolName()
    {
        return "AddMemberToZone";
    }

    public String getToolDescription()
    {
        return getToolName() + " adds a realm to a specified realm's zone";
    }

    public String[] getToolExamples()
    {
        return new String[]{getToolName() + " -" + RNAME + "=nsp://localhost:9000 -" + ZONE_MEMBER_RNAME + "=nsp://localhost:9090"};
    }

    public String getToolCategory()
    {
        return "7. Zone tools";
    }

    public String[] getToolArgumentsRequired()
    {
        return new String[]{RNAME, ZONE_MEMBER_RNAME};
    }

    public String[] getToolArgumentsOptional()
    {
        return new String[]{};
    }

    public String getParameterDescription(String parameter)
    {
        if (parameter.equals(RNAME))
        {
            return "URL of the realm you want to add to the zone";
        }
        else if (parameter.equals(ZONE_MEMBER_RNAME))
        {
            return "URL of a realm in the zone you want to expand";
        }
        else
        {
            return "Unknown Parameter";
        }
    }

    public String getNormalisedParameter(String parameter)
    {
        // Matching ignores case, so "ZoneMemberRName" normalises to "zonememberrname"; unknown
        // names come back unchanged.
        if (parameter.equalsIgnoreCase(RNAME))
        {
            return RNAME;
        }
        else if (parameter.equalsIgnoreCase(ZONE_MEMBER_RNAME))
        {
            return ZONE_MEMBER_RNAME;
        }
        else
        {
            return parameter;
        }
    }

}
