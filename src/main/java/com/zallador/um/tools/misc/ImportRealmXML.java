/*
 * Turns option flags into an import parameter builder, connects to a realm, parses an XML realm
 * file and imports the chosen sections of it into that realm. initialise consumes the option map:
 * it removes the realm URL and file name, then hands the rest to addOptionalArguments.
 * addOptionalArguments turns each enabled option into a builder flag and rejects conflicting or
 * leftover options. initialise then opens the session and realm node that execute and close depend
 * on, so it must run first. On failure, each path logs and passes an error code from ErrorCodes,
 * or the literal 32, to UMToolCommon.exit.
 */
package com.zallador.um.tools.misc;

import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zalvavio.nirvana.nAdminAPI.ImportExportParametersBuilder;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaRealm;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaRealmParser;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.nUMToolMustTerminateException;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.SAXParseException;

/**
 * Implements UMToolInterface; the instance fields carry the connection, the parsed target and the
 * import flags from initialise to execute and close.
 */
public class ImportRealmXML implements UMToolInterface
{
    /**
     * The two required keys; initialise removes them from the map first, so every later size check
     * counts only import options.
     */
    public final static String RNAME = "rname";
    public static final String FILE_NAME = "filename";

    /**
     * Import option keys, each expecting a boolean string; the keys ending in "all" switch on a
     * whole group of the finer-grained keys that follow them.
     */
    public static final String ALL = "importall";
    public static final String CLUSTER = "clusters";
    public static final String REALMALL = "realmall";
    public static final String REALMS = "realms";
    public static final String REALMCFG = "realmconfiguration";
    public static final String REALMACLS = "realmacls";
    public static final String CHANNELSALL = "channelsall";
    public static final String CHANNELS = "channels";
    public static final String CHANNELACLS = "channelacls";
    public static final String CHANNELJOINS = "channeljoins";
    public static final String CHANNELPROTOBUFS = "channelprotobufs";
    public static final String DURABLES = "durables";
    public static final String JNDICONFIG = "jndiconfig";
    public static final String INTERFACESALL = "interfacesall";
    public static final String INTERFACES = "interfaces";
    public static final String INTERFACEVIA = "interfacevia";
    public static final String PLUGINS = "plugins";
    public static final String QUEUESALL = "queuesall";
    public static final String QUEUES = "queues";
    public static final String QUEUEACLS = "queueacls";
    public static final String QUEUEPROTOBUFS = "queueprotobufs";

    /**
     * Built in initialise from the session attributes and used by execute and close; it stays null
     * if initialise stops before that step.
     */
    private nRealmNode node = null;
    /**
     * Collects the sections to import; initialise creates it fresh and addOptionalArguments sets
     * its flags before execute passes it to importConfiguration.
     */
    private ImportExportParametersBuilder importParameters;
    private String realmUrl;

    private Logger logger;
    /**
     * Opened in initialise before the help check, so it exists on the help path even though node
     * does not.
     */
    private nSession session = null;


    /**
     * Parses the file named by fileName and applies it to the realm through node using the flags
     * in importParameters; both fields must already have been set by initialise.
     */
    public void execute() throws Exception
    {
        // SAXParseException is a subclass of Exception, so its catch has to come before the
        // general one or the code would not compile.
        try
        {
            NirvanaRealm nirvanaRealm = NirvanaRealmParser.getNirvanaRealm(fileName);
            node.importConfiguration(nirvanaRealm, importParameters);
        } catch (SAXParseException e)
        {
            // A parse failure closes node and then session before passing CorruptedFile, so that
            // case gets its own code instead of one derived from the exception.
            logger.fine("The specified XML file is corrupted and cannot be parsed.");
            node.close();
            session.close();
            UMToolCommon.exit(ErrorCodes.CorruptedFile);
        } catch (Exception e)
        {
            // Any other failure, including one raised by importConfiguration, is logged with its
            // stack trace and mapped to an exit code by ErrorCodes.getErrorType.
            logger.log(Level.SEVERE, e.getMessage(), e);
            int errorType = ErrorCodes.getErrorType(e);
            node.close();
            session.close();
            UMToolCommon.exit(errorType);
        }

        logger.fine("Realm successfully imported from file : " + fileName + " to realm : " + realmUrl);
    }


    /**
     * Set in initialise from the FILE_NAME key and read by execute; it is null if that key was not
     * supplied.
     */
    private String fileName;


    /**
     * Builds the tool and gives the raw arguments to UMToolCommon.executeTool, which drives the
     * tool through the UMToolInterface methods.
     */
    public static void main(String[] args)
    {
        ImportRealmXML tool = new ImportRealmXML();
        UMToolCommon.executeTool(tool, args, false);
    }


    /**
     * Reads the option map, which it changes: every key it recognises and accepts is removed, so
     * the map's size shows what is still unhandled.
     */
    public void initialise(Map<String, String> map, Logger logger) throws Exception
    {
        this.logger = logger;

        importParameters = ImportExportParametersBuilder.createParametersBuilder();

        boolean printHelp = false;
        // Captured before any removals so that the final log line shows every argument as
        // supplied.
        String temp = map.toString();
        // Map.remove returns the value and drops the key at once; if a key is absent, the field
        // becomes null.
        realmUrl = map.remove(RNAME);
        fileName = map.remove(FILE_NAME);

        // Without any import option only the usage examples are shown
        if (map.size() == 0)
        {
            printHelp = true;
        } else
        {
            // Validates the remaining options against one another and turns each accepted one into
            // a builder flag.
            addOptionalArguments(map);
        }

        logger.fine("Connecting to " + realmUrl);
        session = UMToolCommon.createSession(realmUrl);

        // The help text is built only when no import option was given; with the two-element array
        // from getToolExamples shown here, the null check passes.
        if (printHelp)
        {
            StringBuilder sb = new StringBuilder();
            if (getToolExamples() != null)
            {
                sb.append("Please choose which parts of the realm will be imported with some of the optional arguments\n");
                sb.append("Examples:\n");
                for (String example : getToolExamples())
                {
                    sb.append(example).append("\n");
                }
                sb.append("\n");
            }
            logger.fine(sb.toString());
            // Exits before node is created, so the help path never builds a realm node.
            UMToolCommon.exit(ErrorCodes.NotEnoughParametersSupplied);
        }
        // Runs only after the options are accepted, so the realm node is created for a real
        // import.
        node = UMToolCommon.createRealmNode(session.getAttributes());

        this.logger.fine("We have initialised " + getToolName() + " with: " + temp);
    }


    /**
     * Closes the session through nSessionFactory first and then the realm node, the reverse of the
     * order in which initialise opened them.
     */
    public void close() throws Exception
    {
        nSessionFactory.close(session);
        node.close();
        logger.fine("We have now tidied up");
    }


    public String getToolName()
    {
        return "ImportRealmXML";
    }


    public String getToolDescription()
    {
        return getToolName() + " imports selected realm from an xml file";
    }


    /**
     * Built from the key constants, so the examples stay in step with the option names: the first
     * uses only the all-in-one key, the second combines single options.
     */
    public String[] getToolExamples()
    {
        return new String[]{
                getToolName() + " -" + RNAME + "=" + "nsp://localhost:9000" + " -" + FILE_NAME + "=test.xml -" + ALL + "=true\n \t will import all the information present in selected file\n",
                getToolName() + " -" + RNAME + "=" + "nsp://localhost:9000" + " -" + FILE_NAME + "=test.xml -" + REALMS + "=true -" + REALMCFG + "=true -" + CHANNELS + "=true -" + QUEUES + "=true\n \t will import information about realm set, realm configuration, channels and queues if present in selected file\n"};
    }


    public String getToolCategory()
    {
        return "11. Misc";
    }


    /**
     * Only the realm URL and the file name are required; both are removed from the map by
     * initialise.
     */
    public String[] getToolArgumentsRequired()
    {
        return new String[]{RNAME, FILE_NAME};
    }


    /**
     * Lists all 21 import keys, which is every key constant except RNAME and FILE_NAME.
     */
    public String[] getToolArgumentsOptional()
    {
        return new String[]{ALL, CLUSTER, REALMALL, REALMS, REALMCFG, REALMACLS, CHANNELSALL, CHANNELS, CHANNELACLS, CHANNELJOINS, CHANNELPROTOBUFS, DURABLES, JNDICONFIG, INTERFACESALL, INTERFACES, INTERFACEVIA, PLUGINS, QUEUESALL, QUEUES, QUEUEACLS, QUEUEPROTOBUFS};
    }


    /**
     * Compares the key case-insensitively with each constant and returns the constant's lower-case
     * spelling, so "ChannelACLs" becomes "channelacls". An unknown key comes back unchanged and is
     * later flagged as a leftover. The key must not be null, because equalsIgnoreCase is called on
     * it.
     */
    public String getNormalisedParameter(String key)
    {
        if (key.equalsIgnoreCase(RNAME))
        {
            return RNAME;
        }
        if (key.equalsIgnoreCase(FILE_NAME))
        {
            return FILE_NAME;
        }

        if (key.equalsIgnoreCase(ALL))
        {
            return ALL;
        }
        if (key.equalsIgnoreCase(CLUSTER))
        {
            return CLUSTER;
        }
        if (key.equalsIgnoreCase(REALMALL))
        {
            return REALMALL;
        }
        if (key.equalsIgnoreCase(REALMS))
        {
            return REALMS;
        }
        if (key.equalsIgnoreCase(REALMCFG))
        {
            return REALMCFG;
        }
        if (key.equalsIgnoreCase(REALMACLS))
        {
            return REALMACLS;
        }
        if (key.equalsIgnoreCase(CHANNELSALL))
        {
            return CHANNELSALL;
        }
        if (key.equalsIgnoreCase(CHANNELS))
        {
            return CHANNELS;
        }
        if (key.equalsIgnoreCase(CHANNELACLS))
        {
            return CHANNELACLS;
        }
        if (key.equalsIgnoreCase(CHANNELJOINS))
        {
            return CHANNELJOINS;
        }
        if (key.equalsIgnoreCase(CHANNELPROTOBUFS))
        {
            return CHANNELPROTOBUFS;
        }
        if (key.equalsIgnoreCase(DURABLES))
        {
            return DURABLES;
        }
        if (key.equalsIgnoreCase(JNDICONFIG))
        {
            return JNDICONFIG;
        }
        if (key.equalsIgnoreCase(INTERFACESALL))
        {
            return INTERFACESALL;
        }
        if (key.equalsIgnoreCase(INTERFACES))
        {
            return INTERFACES;
        }
        if (key.equalsIgnoreCase(INTERFACEVIA))
        {
            return INTERFACEVIA;
        }
        if (key.equalsIgnoreCase(PLUGINS))
        {
            return PLUGINS;
        }
        if (key.equalsIgnoreCase(QUEUESALL))
        {
            return QUEUESALL;
        }
        if (key.equalsIgnoreCase(QUEUES))
        {
            return QUEUES;
        }
        if (key.equalsIgnoreCase(QUEUEACLS))
        {
            return QUEUEACLS;
        }
        if (key.equalsIgnoreCase(QUEUEPROTOBUFS))
        {
            return QUEUEPROTOBUFS;
        }

        // No constant matched, so the key is passed through as given.
        return key;
    }


    /**
     * Uses case-sensitive equals, so it expects a key already normalised by
     * getNormalisedParameter; "RName" yields "Unknown Parameter" while "rname" matches.
     */
    public String getParameterDescription(String key)
    {
        if (key.equals(RNAME))
        {
            return "Connection URL to the realm you want to import configuration";
        }
        if (key.equals(FILE_NAME))
        {
            return "File name from which the information will be imported";
        }
        if (key.equals(ALL))
        {
            return "Import all information for the chosen realm";
        }
        if (key.equals(CLUSTER))
        {
            return "Import Cluster information if present in file";
        }
        if (key.equals(REALMALL))
        {
            return "Import all information for realm including RealmSet, RealmConfiguration, RealmSchedulerSet and RealmACLS(RealmPermissionSet) if present in file";
        }
        if (key.equals(REALMS))
        {
            return "Import RealmSet information if present in file";
        }
        if (key.equals(REALMCFG))
        {
            return "Import RealmConfiguration information if present in file";
        }
        if (key.equals(REALMACLS))
        {
            return "Import RealmACLS(RealmPermissionSet) information if present in file";
        }
        if (key.equals(CHANNELSALL))
        {
            return "Import all information for channels including ChannelEntry, ChannelACLs (ChannelPermissionSet), ChannelJoins, DurableSet and JNDI Configuration if present in file";
        }
        if (key.equals(CHANNELS))
        {
            return "Import ChannelEntry information if present in file";
        }
        if (key.equals(CHANNELACLS))
        {
            return "Import ChannelACLS information if present in file";
        }
        if (key.equals(CHANNELJOINS))
        {
            return "Import ChannelJoins information if present in file";
        }
        if (key.equals(CHANNELPROTOBUFS))
        {
            return "Import ChannelProtobufs information if present in file";
        }
        if (key.equals(DURABLES))
        {
            return "Import DurableSet information if present in file";
        }
        if (key.equals(JNDICONFIG))
        {
            return "Import JNDI Configuration information if present in file";
        }
        if (key.equals(INTERFACESALL))
        {
            return "Import all information for interfaces including Interfaces, InterfaceVIA (ACLs) and Interface Plugins if present in file";
        }
        if (key.equals(INTERFACES))
        {
            return "Import Interfaces information if present in file";
        }
        if (key.equals(INTERFACEVIA))
        {
            return "Import InterfaceVIA (ACLs) information if present in file";
        }
        if (key.equals(PLUGINS))
        {
            return "Import Interface Plugins information if present in file";
        }
        if (key.equals(QUEUESALL))
        {
            return "Import all information for interfaces including QueueEntry and QueueACLs (QueuePermissionSet) if present in file";
        }
        if (key.equals(QUEUES))
        {
            return "Import QueueEntry information if present in file";
        }
        if (key.equals(QUEUEACLS))
        {
            return "Import QueueACLs (QueuePermissionSet) information if present in file";
        }
        if (key.equals(QUEUEPROTOBUFS))
        {
            return "Import QueueProtobufs information if present in file";
        }

        return "Unknown Parameter";
    }


    /**
     * Consumes each option whose value Boolean.parseBoolean reads as true, which means only "true"
     * in any letter case. Any other value, such as "false", "yes" or null, leaves the key in the
     * map. So "-channels=false" is rejected at the end as an excess argument instead of being
     * ignored.
     */
    private void addOptionalArguments(Map<String, String> map) throws nUMToolMustTerminateException
    {
        // Only a true ALL takes this branch; "importall=false" falls through, stays in the map and
        // triggers the leftover error at the end.
        if (map.containsKey(ALL) && Boolean.parseBoolean(map.get(ALL)))
        {
            map.remove(ALL);
            // ALL is removed first, so any key still present means another import option was
            // combined with it, and the exit code is 32.
            if (map.size() != 0)
            {
                logger.severe("When -" + ALL + " parameter is specified no need to specify other import options !");
                UMToolCommon.exit(32);
            }
            // enableAll sets the whole builder at once, which is why no group check runs on this
            // branch.
            importParameters.enableAll();
        } else
        {
            // The cluster flag belongs to no group, so it is checked on its own whatever the group
            // options are.
            if (map.containsKey(CLUSTER))
            {
                if (Boolean.parseBoolean(map.get(CLUSTER)))
                {
                    map.remove(CLUSTER);
                    importParameters.setClusterProcessing(true);
                }
            }

            // The group check tests whether a sub-key is present at all, not what its value is, so
            // "realmall=true" with "realms=false" still exits with 32.
            if (map.containsKey(REALMALL) && Boolean.parseBoolean(map.get(REALMALL)))
            {
                if (!map.containsKey(REALMS) && !map.containsKey(REALMCFG) && !map.containsKey(REALMACLS))
                {
                    map.remove(REALMALL);
                    // The three setters chain, so each set-method returns the builder.
                    importParameters.setRealmsProcessing(true).setRealmCfgProcessing(true).setRealmAclProcessing(true);
                } else
                {
                    logger.severe("When -" + REALMALL + " parameter is specified no need to specify other realm options !");
                    UMToolCommon.exit(32);
                }
            } else
            {
                // Without a true REALMALL, each realm sub-option is judged separately, and a
                // non-true REALMALL value stays in the map for the leftover check.
                if (map.containsKey(REALMS))
                {
                    if (Boolean.parseBoolean(map.get(REALMS)))
                    {
                        map.remove(REALMS);
                        importParameters.setRealmsProcessing(true);
                    }
                }
                if (map.containsKey(REALMCFG))
                {
                    if (Boolean.parseBoolean(map.get(REALMCFG)))
                    {
                        map.remove(REALMCFG);
                        importParameters.setRealmCfgProcessing(true);
                    }
                }
                if (map.containsKey(REALMACLS))
                {
                    if (Boolean.parseBoolean(map.get(REALMACLS)))
                    {
                        map.remove(REALMACLS);
                        importParameters.setRealmAclProcessing(true);
                    }
                }
            }

            // Same pattern for channels, with six sub-keys; any of them present next to a true
            // CHANNELSALL exits with 32.
            if (map.containsKey(CHANNELSALL) && Boolean.parseBoolean(map.get(CHANNELSALL)))
            {
                if (!map.containsKey(CHANNELS) && !map.containsKey(CHANNELACLS) && !map.containsKey(CHANNELJOINS) && !map.containsKey(DURABLES) && !map.containsKey(JNDICONFIG) && !map.containsKey(CHANNELPROTOBUFS))
                {
                    map.remove(CHANNELSALL);
                    // Turns on the same six flags that the individual channel keys below can set
                    // one by one.
                    importParameters.setChannelsProcessing(true).setChannelAclsProcessing(true).setJoinsProcessing(true).setDurablesProcessing(true).setJndiProcessing(true).setChannelProtobufsProcessing(true);
                } else
                {
                    logger.severe("When -" + CHANNELSALL + " parameter is specified no need to specify other channel options !");
                    UMToolCommon.exit(32);
                }
            } else
            {
                if (map.containsKey(CHANNELS))
                {
                    if (Boolean.parseBoolean(map.get(CHANNELS)))
                    {
                        map.remove(CHANNELS);
                        importParameters.setChannelsProcessing(true);
                    }
                }
                if (map.containsKey(CHANNELACLS))
                {
                    if (Boolean.parseBoolean(map.get(CHANNELACLS)))
                    {
                        map.remove(CHANNELACLS);
                        importParameters.setChannelAclsProcessing(true);
                    }
                }
                if (map.containsKey(CHANNELJOINS))
                {
                    if (Boolean.parseBoolean(map.get(CHANNELJOINS)))
                    {
                        map.remove(CHANNELJOINS);
                        importParameters.setJoinsProcessing(true);
                    }
                }
                if (map.containsKey(CHANNELPROTOBUFS))
                {
                    if (Boolean.parseBoolean(map.get(CHANNELPROTOBUFS)))
                    {
                        map.remove(CHANNELPROTOBUFS);
                        importParameters.setChannelProtobufsProcessing(true);
                    }
                }
                if (map.containsKey(DURABLES))
                {
                    if (Boolean.parseBoolean(map.get(DURABLES)))
                    {
                        map.remove(DURABLES);
                        importParameters.setDurablesProcessing(true);
                    }
                }
                if (map.containsKey(JNDICONFIG))
                {
                    if (Boolean.parseBoolean(map.get(JNDICONFIG)))
                    {
                        map.remove(JNDICONFIG);
                        importParameters.setJndiProcessing(true);
                    }
                }
            }

            // Interface group: INTERFACES, INTERFACEVIA and PLUGINS each conflict with a true
            // INTERFACESALL.
            if (map.containsKey(INTERFACESALL) && Boolean.parseBoolean(map.get(INTERFACESALL)))
            {
                if (!map.containsKey(INTERFACES) && !map.containsKey(INTERFACEVIA) && !map.containsKey(PLUGINS))
                {
                    map.remove(INTERFACESALL);
                    importParameters.setInterfacesProcessing(true).setViaProcessing(true).setPluginsProcessing(true);
                } else
                {
                    logger.severe("When -" + INTERFACESALL + " parameter is specified no need to specify other interface options !");
                    UMToolCommon.exit(32);
                }
            } else
            {
                if (map.containsKey(INTERFACES))
                {
                    if (Boolean.parseBoolean(map.get(INTERFACES)))
                    {
                        map.remove(INTERFACES);
                        importParameters.setInterfacesProcessing(true);
                    }
                }
                if (map.containsKey(INTERFACEVIA))
                {
                    if (Boolean.parseBoolean(map.get(INTERFACEVIA)))
                    {
                        map.remove(INTERFACEVIA);
                        importParameters.setViaProcessing(true);
                    }
                }
                if (map.containsKey(PLUGINS))
                {
                    if (Boolean.parseBoolean(map.get(PLUGINS)))
                    {
                        map.remove(PLUGINS);
                        importParameters.setPluginsProcessing(true);
                    }
                }
            }

            // Queue group: QUEUES, QUEUEACLS and QUEUEPROTOBUFS each conflict with a true
            // QUEUESALL.
            if (map.containsKey(QUEUESALL) && Boolean.parseBoolean(map.get(QUEUESALL)))
            {
                if (!map.containsKey(QUEUES) && !map.containsKey(QUEUEACLS) && !map.containsKey(QUEUEPROTOBUFS))
                {
                    map.remove(QUEUESALL);
                    // Sets all three queue flags in one chained call, matching the three
                    // individual queue keys below.
                    importParameters.setQueuesProcessing(true).setQueueAclsProcessing(true).setQueueProtobufsProcessing(true);
                } else
                {
                    logger.severe("When -" + QUEUESALL + " parameter is specified no need to specify other interface options !");
                    UMToolCommon.exit(32);
                }
            } else
            {
                if (map.containsKey(QUEUES))
                {
                    if (Boolean.parseBoolean(map.get(QUEUES)))
                    {
                        map.remove(QUEUES);
                        importParameters.setQueuesProcessing(true);
                    }
                }
                if (map.containsKey(QUEUEACLS))
                {
                    if (Boolean.parseBoolean(map.get(QUEUEACLS)))
                    {
                        map.remove(QUEUEACLS);
                        importParameters.setQueueAclsProcessing(true);
                    }
                }
                if (map.containsKey(QUEUEPROTOBUFS))
                {
                    if (Boolean.parseBoolean(map.get(QUEUEPROTOBUFS)))
                    {
                        map.remove(QUEUEPROTOBUFS);
                        importParameters.setQueueProtobufsProcessing(true);
                    }
                }
            }
        }

        // Any argument left over was not recognised or not enabled
        if (map.size() != 0)
        {
            // For example, with {channels=true, durables=no}, channels is consumed but durables
            // stays behind because "no" is not true, so the size is 1 and this code is used.
            int errorCode = ErrorCodes.ExcessiveCommandLineArguments;
            logger.severe("Wrong number or type of arguments supplied");
            UMToolCommon.exit(errorCode);
        }
    }
}
