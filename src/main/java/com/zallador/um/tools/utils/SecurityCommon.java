package com.zallador.um.tools.utils;

import com.zalvavio.nirvana.nAdminAPI.nChannelACLEntry;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmACLEntry;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.ToolUtilsCommonBase;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.nUMToolMustTerminateException;

import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Logger;

public final class SecurityCommon extends ToolUtilsCommonBase
{
	/**
	 * <div>The acl permission details for the list permission</div>
	 */
    private static final String LIST_ACL = "canlistacl";
    /**
	 * <div>The acl permission details for the modify permission</div>
	 */
    private static final String MODIFY_ACL = "canmodifyacl";
    /**
	 * <div>The acl permission details for the full privileges permission</div>
	 */
    private static final String FULL_PRIVS = "fullprivileges";
    /**
	 * <div>The acl permission details for the read permission</div>
	 */
    private static final String CAN_READ = "canread";
    /**
	 * <div>The acl permission details for the write permission</div>
	 */
    private static final String CAN_WRITE = "canwrite";
    /**
	 * <div>The acl permission details for the purge permission</div>
	 */
    private static final String CAN_PURGE = "canpurge";
    /**
	 * <div>The acl permission details for the pop permission</div>
	 */
    private static final String CAN_POP = "canpop";
    /**
	 * <div>The acl permission details for the admin api permission</div>
	 */
    private static final String CAN_USE_ADMIN_API = "canuseadminapi";
    /**
	 * <div>The acl permission details for the realms permission</div>
	 */
    private static final String CAN_MANAGE_REALMS = "canmanagerealms";
    /**
	 * <div>The acl permission details for the joins permission</div>
	 */
    private static final String CAN_MANAGE_JOINS = "canmanagejoins";
    /**
	 * <div>The acl permission details for the channels permission</div>
	 */
    private static final String CAN_MANAGE_CHANNELS = "canmanagechannels";
    /**
	 * <div>The acl permission details for the access permission</div>
	 */
    private static final String CAN_ACCESS = "canaccess";
    /**
	 * <div>The acl permission details for can override connection count permission</div>
	 */
    private static final String CAN_OVERRIDE_CONNECTION_COUNT = "canoverrideconnectioncount";
    /**
	 * <div>The acl permission details for the can configure permission</div>
	 */
    private static final String CAN_CONFIGURE = "canconfigure";
    /**
	 * <div>The acl permission details for the can named permission</div>
	 */
    private static final String CAN_NAMED = "cannamed";
    /**
	 * <div>The acl permission details for the last EID permission</div>
	 */
    private static final String GET_LAST_EID = "cangetlasteid";

    /**
	 * Instantiating utility class
	 * @throws IllegalStateException always
	 */
    private SecurityCommon()
    {	// Private to prevent instantiation of this class
        throw new IllegalStateException("Instantiating utility class.");
    }

    /**
     * Set optional realm ACL permissions
     * 
     * @param entry
     * @param permissions
     */
    public static void setOptionalPermissions(nRealmACLEntry entry, Map<String, String> permissions) throws nUMToolMustTerminateException
    {
		Set<Entry<String, String>> entries = permissions.entrySet();
		for (Entry<String, String> elt : entries)
		{
			Boolean set = Boolean.parseBoolean(elt.getValue());
			String key = elt.getKey();
			switch (key.toLowerCase())
			{
				case LIST_ACL :
					entry.setList(set);
					break;
				case MODIFY_ACL :
					entry.setModify(set);
					break;
				case FULL_PRIVS :
					entry.setFullPrivileges(set);
					break;
				case CAN_USE_ADMIN_API :
					entry.setUseAdminAPI(set);
					break;
				case CAN_MANAGE_REALMS :
					entry.setManageRealm(set);
					break;
				case CAN_MANAGE_JOINS :
					entry.setManageJoins(set);
					break;
				case CAN_MANAGE_CHANNELS :
					entry.setManageChannels(set);
					break;
				case CAN_ACCESS :
					entry.setAccessTheRealm(set);
					break;
				case CAN_OVERRIDE_CONNECTION_COUNT :
					entry.setOverrideConnectionCount(set);
					break;
				case CAN_CONFIGURE:
					entry.setConfigureRealm(set);
					break;
				default:
					// Unsupported option
					int errorCode = ErrorCodes.InvalidArgumentKeyword;
					getLogger().severe(ErrorCodes.getErrorContext(errorCode, elt.getKey()));
					UMToolCommon.exit(errorCode);
			}
		}		
    }
    
    /**
     * Set optional queue ACL permissions
     * 
     * @param qEntry
     * @param entries
     * @throws nUMToolMustTerminateException
     */
    public static void setOptionalPermissionsQueue(nChannelACLEntry qEntry, Map<String, String> entries) throws nUMToolMustTerminateException
    {
        Set<Entry<String, String>> permissions = entries.entrySet();
        Boolean set;
        for (Entry<String, String> elt : permissions)
        {
            set = Boolean.parseBoolean(elt.getValue());
            String key = elt.getKey();
            
            if (key.equalsIgnoreCase(LIST_ACL))
            {
                qEntry.setList(set);
            }
            else if (key.equalsIgnoreCase(MODIFY_ACL))
            {
                qEntry.setModify(set);
            }
            else if (key.equalsIgnoreCase(FULL_PRIVS))
            {
                qEntry.setFullPrivileges(set);
            }
            else if (key.equalsIgnoreCase(CAN_READ))
            {
                qEntry.setRead(set);
            }
            else if (key.equalsIgnoreCase(CAN_WRITE))
            {
                qEntry.setWrite(set);
            }
            else if (key.equalsIgnoreCase(CAN_PURGE))
            {
                qEntry.setPurge(set);
            }
            else if (key.equalsIgnoreCase(CAN_POP))
            {
                qEntry.setPop(set);
            }
            else
            {
				int errorCode = ErrorCodes.InvalidArgumentKeyword;
    			getLogger().severe(ErrorCodes.getErrorContext(errorCode, elt.getKey()));
				UMToolCommon.exit(errorCode);
            }
        }
    }
    
    /**
     * Set optional channel ACL permissions
     * 
     * @param cEntry
     * @param entries
     * @throws nUMToolMustTerminateException
     */
    public static void setOptionalPermissionsChannel(nChannelACLEntry cEntry, Map<String, String> entries) throws nUMToolMustTerminateException
    {
        Set<Entry<String, String>> permissions = entries.entrySet();
        String key;
        Boolean set;
        for (Entry<String, String> elt : permissions)
        {
            key = elt.getKey();
            set = Boolean.parseBoolean(elt.getValue());
            if (key.equalsIgnoreCase(FULL_PRIVS))
            {
            	cEntry.setFullPrivileges(set);
                if (set)
                {
                	cEntry.setList(set);
                	cEntry.setModify(set);
                	cEntry.setGetLastEID(set);
                	cEntry.setRead(set);
                	cEntry.setWrite(set);
                	cEntry.setPurge(set);
                	cEntry.setUseNamedSubscription(set);
                	cEntry.setPop(set);
                }
            }
            else if (key.equalsIgnoreCase(LIST_ACL))
            {
            	cEntry.setList(set);
            }
            else if (key.equalsIgnoreCase(MODIFY_ACL))
            {
            	cEntry.setModify(set);
            }
            else if (key.equalsIgnoreCase(GET_LAST_EID))
            {
            	cEntry.setGetLastEID(set);
            }
            else if (key.equalsIgnoreCase(CAN_READ))
            {
            	cEntry.setRead(set);
            }
            else if (key.equalsIgnoreCase(CAN_WRITE))
            {
            	cEntry.setWrite(set);
            }
            else if (key.equalsIgnoreCase(CAN_PURGE))
            {
            	cEntry.setPurge(set);
            }
            else if (key.equalsIgnoreCase(CAN_NAMED))
            {
            	cEntry.setUseNamedSubscription(set);
            }
            else if (key.equalsIgnoreCase(CAN_POP))
            {
            	cEntry.setPop(set);
            }
            else
            {
				int errorCode = ErrorCodes.InvalidArgumentKeyword;
    			getLogger().severe(ErrorCodes.getErrorContext(errorCode, elt.getKey()));
				UMToolCommon.exit(errorCode);
            }
        }
    }

    /**
     * Set optional container ACL permissions
     * 
     * @param cEntry
     * @param entries
     * @throws nUMToolMustTerminateException
     */
    public static void setOptionalPermissionsContainer(nChannelACLEntry cEntry, Map<String, String> entries) throws nUMToolMustTerminateException
    {
        Set<Entry<String, String>> permissions = entries.entrySet();
        Boolean set;
        for (Entry<String, String> elt : permissions)
        {
            String key = elt.getKey();
            set = Boolean.parseBoolean(elt.getValue());
            
            if (key.equalsIgnoreCase(LIST_ACL))
            {
            	cEntry.setList(set);
            }
            else if (key.equalsIgnoreCase(MODIFY_ACL))
            {
            	cEntry.setModify(set);
            }
            else if (key.equalsIgnoreCase(FULL_PRIVS))
            {
            	cEntry.setFullPrivileges(set);
            }
            else if (key.equalsIgnoreCase(GET_LAST_EID))
            {
            	cEntry.setGetLastEID(set);
            }
            else if (key.equalsIgnoreCase(CAN_READ))
            {
            	cEntry.setRead(set);
            }
            else if (key.equalsIgnoreCase(CAN_WRITE))
            {
            	cEntry.setWrite(set);
            }
            else if (key.equalsIgnoreCase(CAN_PURGE))
            {
            	cEntry.setPurge(set);
            }
            else if (key.equalsIgnoreCase(CAN_NAMED))
            {
            	cEntry.setUseNamedSubscription(set);
            }
            else if (key.equalsIgnoreCase(CAN_POP))
            {
            	cEntry.setPop(set);
            }
            else
            {
				int errorCode = ErrorCodes.InvalidArgumentKeyword;
    			getLogger().severe(ErrorCodes.getErrorContext(errorCode, elt.getKey()));
				UMToolCommon.exit(errorCode);
            }
        }
    }

    /**
     * Get the subnode to which the provided string relates
     * 
     * @param realmNode
     * @param location
     * @throws nUMToolMustTerminateException
     */
    public static nLeafNode getNode(String location, nRealmNode realmNode, Logger logger) throws nUMToolMustTerminateException
    {
        if (location.indexOf('.') != -1)
        {
            location = location.replace('.','/');
        }
        if (logger == null)
        {
        	logger = Logger.getLogger("UMTool");
        }
        // Obtain the leaf node 
        nNode node = null;
        try
        {
            if (realmNode.isAuthorised())
            {
            	node = realmNode.findNode(location);
            }
        }
        catch (Exception ex)
        {
        	// Could not find the leaf node
        	int status = ErrorCodes.getErrorType(ex);
        	logger.severe(ErrorCodes.getDescription(status));
        	UMToolCommon.exit(status);
        }
        
        // If the resource was not found 
        if (!(node instanceof nLeafNode))
        {
        	int status = ErrorCodes.ChannelNotFound;
        	logger.severe(ErrorCodes.getDescription(status));
			UMToolCommon.exit(status); 
        }
        return (nLeafNode) node;
    }
}
