/*
 * Command-line recovery tool that changes settings of one named interface in an offline realm's
 * adapter file. main hands an instance to UMToolCommon.executeTool. The base class loads the file,
 * backs it up and finds the interface. It then calls setOptionalArguments here with the arguments
 * left over after dirname and interface are removed. The getter methods describe the tool and its
 * arguments. getNormalisedParameter maps argument names in any case to the lowercase keys that
 * setOptionalArguments compares against.
 */
package com.zallador.um.tools.recovery;

import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.nirvana.nAdmin.nDriverStatus;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.nUMToolMustTerminateException;

import java.util.Map;

public class ModifyInterfaceOffline extends ModifyInterfaceOfflineBase implements UMToolInterface
{
    /**
     * Optional argument keys; setOptionalArguments matches each one exactly, so these are also the
     * normalised spellings returned by getNormalisedParameter.
     */
    static final String ADAPTER = "adapter";
    static final String PORT = "port";
    static final String AUTOSTART = "autostart";
    static final String CAN_ADVERTISE = "canadvertise";
    static final String AUTH_TIMEOUT = "authtimeout";
    static final String ALLOW_INTER_REALM = "interrealm";
    static final String ALLOW_CLIENT_CONNECTIONS = "clientconnections";

    public static void main(String[] args)
    {
        UMToolCommon.executeTool(new ModifyInterfaceOffline(), args, false);
    }

    @Override
    public String getToolName()
    {
        return "ModifyInterfaceOffline";
    }

    @Override
    public String getToolDescription()
    {
        return getToolName() + " modifies an interface of an offline realm";
    }

    @Override
    public String[] getToolExamples()
    {
        // Example run: sets interface nhp0 of the realm at the given data directory to port 11000.
        String usageExample1 = getToolName() + " -dirname=~/realmDirectories/realm0/data/ -interface=nhp0 -port=11000";
        return new String[]
        {
                usageExample1
        };
    }

    @Override
    public String getToolCategory()
    {
        return "9. Recovery";
    }

    @Override
    public String[] getToolArgumentsRequired()
    {
        return new String[] { DIR_NAME, INTERFACE };
    }

    @Override
    public String[] getToolArgumentsOptional()
    {
        return new String[]
        { ADAPTER, PORT, AUTOSTART, CAN_ADVERTISE, AUTH_TIMEOUT, ALLOW_INTER_REALM, ALLOW_CLIENT_CONNECTIONS };
    }

    @Override
    public String getParameterDescription(String argName)
    {
        // Matched with equals, unlike getNormalisedParameter, so only the exact lowercase key gets
        // its text; "Port" falls through to "Unknown Parameter".
        if (argName.equals(DIR_NAME))
        {
            return "Data directory of the realm to dump interfaces for.";
        }
        else if (argName.equals(INTERFACE))
        {
            return "Name of the interface to be modified.";
        }
        else if (argName.equals(ADAPTER))
        {
            return "Adapter the interface wants setting to.";
        }
        else if (argName.equals(PORT))
        {
            return "Port that the interface will be set to.";
        }
        else if (argName.equals(AUTOSTART))
        {
            return "Whether or not the interface should be autostarted when the realm starts.";
        }
        else if (argName.equals(CAN_ADVERTISE))
        {
            return "Whether or not the interface will be advertised.";
        }
        else if (argName.equals(AUTH_TIMEOUT))
        {
            return "Number of milliseconds for authorisation timeout.";
        }
        else if (argName.equals(ALLOW_INTER_REALM))
        {
            return "Whether or not this interface should be used for inter-realm communication.";
        }
        else if (argName.equals(ALLOW_CLIENT_CONNECTIONS))
        {
            return "Whether or not this interface should be used for client connections.";
        }
        else
        {
            return "Unknown Parameter";
        }
    }

    @Override
    public String getNormalisedParameter(String argName)
    {
        // Case-insensitive match that returns the canonical key, so "Port" or "PORT" gives "port".
        // Unknown names come back unchanged and later fail the exact match in
        // setOptionalArguments.
        if (argName.equalsIgnoreCase(DIR_NAME))
        {
            return DIR_NAME;
        }
        else if (argName.equalsIgnoreCase(INTERFACE))
        {
            return INTERFACE;
        }
        else if (argName.equalsIgnoreCase(ADAPTER))
        {
            return ADAPTER;
        }
        else if (argName.equalsIgnoreCase(PORT))
        {
            return PORT;
        }
        else if (argName.equalsIgnoreCase(AUTOSTART))
        {
            return AUTOSTART;
        }
        else if (argName.equalsIgnoreCase(CAN_ADVERTISE))
        {
            return CAN_ADVERTISE;
        }
        else if (argName.equalsIgnoreCase(AUTH_TIMEOUT))
        {
            return AUTH_TIMEOUT;
        }
        else if (argName.equalsIgnoreCase(ALLOW_INTER_REALM))
        {
            return ALLOW_INTER_REALM;
        }
        else if (argName.equalsIgnoreCase(ALLOW_CLIENT_CONNECTIONS))
        {
            return ALLOW_CLIENT_CONNECTIONS;
        }
        else
        {
            return argName;
        }
    }

    @Override
    protected void setOptionalArguments(nDriverStatus interfaceToModify, Map<String, String> opt)
        throws nUMToolMustTerminateException
    {
        // Every setting below is applied to this one config object, taken from interfaceToModify.
        fDriverConfig ifaceConf = interfaceToModify.getConfig();
        // Entries are applied one at a time in map order, so an unknown key or bad number is
        // reported only after earlier entries are already set on the config.
        for (Map.Entry<String, String> entry : opt.entrySet())
        {
            String key = entry.getKey();
            String value = entry.getValue();
            try
            {
                if (key.equals(ADAPTER))
                {
                    ifaceConf.setAdapter(value);
                }
                else if (key.equals(PORT))
                {
                    // Integer.parseInt accepts only a decimal int: "11000" sets port 11000, while
                    // "11k" or "" throws NumberFormatException, which is caught below.
                    ifaceConf.setPort(Integer.parseInt(value));
                }
                else if (key.equals(AUTOSTART))
                {
                    // Boolean.parseBoolean gives true only for "true" in any case; any other text,
                    // such as "yes" or "1", sets false without an error.
                    ifaceConf.setAutoStart(Boolean.parseBoolean(value));
                }
                else if (key.equals(CAN_ADVERTISE))
                {
                    ifaceConf.setAdvertise(Boolean.parseBoolean(value));
                }
                else if (key.equals(AUTH_TIMEOUT))
                {
                    ifaceConf.setAuthTimeOut(Integer.parseInt(value));
                }
                else if (key.equals(ALLOW_INTER_REALM))
                {
                    ifaceConf.setAllowInterRealm(Boolean.parseBoolean(value));
                }
                else if (key.equals(ALLOW_CLIENT_CONNECTIONS))
                {
                    ifaceConf.setAllowClientConnections(Boolean.parseBoolean(value));
                }
                else
                {
                    // Any key not listed above, including a misspelled one, ends with
                    // InvalidArgumentKeyword.
                    int exit = ErrorCodes.InvalidArgumentKeyword;
                    logger.severe(ErrorCodes.getDescription(exit));
                    UMToolCommon.exit(exit);
                }
            }
            catch (java.lang.NumberFormatException e)
            {
                // Only the two Integer.parseInt branches can throw this, and both lead to
                // IllegalArgumentType.
                int exit = ErrorCodes.IllegalArgumentType;
                logger.severe(ErrorCodes.getDescription(exit));
                UMToolCommon.exit(exit);
            }
        }
    }

}
