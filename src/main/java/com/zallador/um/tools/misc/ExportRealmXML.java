/*
 * Exports a messaging realm's configuration to an XML file, run as a command-line tool through
 * UMToolCommon. initialise takes the required realm URL and file name out of the argument map. It
 * turns the remaining flags whose value is true into switches on an ImportExportParametersBuilder,
 * then opens a session and builds a realm node from it. execute asks that node for a NirvanaRealm
 * object covering the chosen sections and writes it with JAXB as indented UTF-8 XML. initialise
 * must run before execute, because execute reads the node, file name and builder that it sets;
 * close then releases the node and the session.
 */
package com.zallador.um.tools.misc;

import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zalvavio.nirvana.nAdminAPI.ImportExportParametersBuilder;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaRealm;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.nUMToolMustTerminateException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

public class ExportRealmXML implements UMToolInterface
{
    /**
     * Argument keys as they appear in the map given to initialise; RNAME and FILE_NAME are the two
     * required ones, the rest are optional export switches.
     */
    public static final String RNAME = "rname";
    public static final String FILE_NAME = "filename";
    /**
     * ALL selects every section and may not be combined with any other option, while CLUSTER adds
     * cluster data independently of the groups below.
     */
    public static final String ALL = "exportall";
    public static final String CLUSTER = "clusters";

    /**
     * Realm group: REALMALL stands for the three options after it and is rejected if any of them
     * is also given.
     */
    public static final String REALMALL = "realmall";
    public static final String REALMS = "realms";
    public static final String REALMCFG = "realmconfiguration";
    public static final String REALMACLS = "realmacls"; //RealmPermissionSet

    /**
     * Channel group: CHANNELSALL stands for the six options after it, under the same exclusion
     * rule.
     */
    public static final String CHANNELSALL = "channelsall";
    public static final String CHANNELS = "channels";
    public static final String CHANNELACLS = "channelacls";
    public static final String CHANNELPROTOBUFS = "channelprotobufs";
    public static final String CHANNELJOINS = "channeljoins";
    public static final String DURABLES = "durables";
    public static final String JNDICONFIG = "jndiconfig";

    /**
     * Interface group: INTERFACESALL stands for the three options after it.
     */
    public static final String INTERFACESALL = "interfacesall";
    public static final String INTERFACES = "interfaces";
    public static final String INTERFACEVIA = "interfacevia";
    public static final String PLUGINS = "plugins";

    /**
     * Queue group: QUEUESALL stands for the three options after it.
     */
    public static final String QUEUESALL = "queuesall";
    public static final String QUEUES = "queues";
    public static final String QUEUEACLS = "queueacls";
    public static final String QUEUEPROTOBUFS = "queueprotobufs";


    /**
     * Set by initialise; execute and close log through it, so neither may run before initialise.
     */
    private Logger logger;
    /**
     * Opened in initialise from the realm URL and closed in close.
     */
    private nSession session;
    private String fileName;
    /**
     * Built from the session's attributes in initialise; it is the object asked for the export and
     * is closed through closeNode.
     */
    private nRealmNode node;
    /**
     * Records which sections to export; a fresh builder is created on each initialise call and
     * filled in by addOptionalArguments.
     */
    private ImportExportParametersBuilder exportParameters;

    /**
     * Runs the export: gets the configuration from the realm node and marshals it into the file.
     * On any failure it logs the message and rethrows the same exception. The realm node is closed
     * whether or not the export succeeds.
     */
    @Override
    public void execute() throws Exception
    {
        Writer writer = null;
        try
        {
            // The context path is a package name, so JAXB binds the classes of that package,
            // NirvanaRealm among them, through the package's object factory or index.
            JAXBContext jaxbContext = JAXBContext.newInstance("com.zalvavio.nirvana.nAdminAPI.xml");

            // The builder filled in during initialise decides which sections the returned object
            // carries.
            NirvanaRealm configuration = node.exportConfiguration(exportParameters);
            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            // The declared encoding matches the writer's charset below, so the XML header agrees
            // with the bytes actually written.
            jaxbMarshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
            // The file is created or truncated only here, after the export call has returned, so a
            // failed export leaves an existing file as it was.
            writer = new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8");
            jaxbMarshaller.marshal(configuration, writer);

            logger.fine("Realm successfully exported to file : " + fileName);

        }
        catch (Exception e)
        {
            logger.severe(e.getMessage());
            // Rethrowing after logging keeps the failure visible to the caller of execute.
            throw e;
        }
        finally
        {
            closeNode(node);

            // writer is still null when the failure came before the file was opened, so there is
            // nothing to close.
            if(writer != null)
            {
                // Closing flushes the OutputStreamWriter's buffer, so the file can be incomplete
                // until this runs. A failure here is only logged, so it cannot replace an
                // exception already leaving the try block.
                try
                {
                    writer.close();

                }
                catch (IOException e)
                {
                    logger.severe(e.getMessage());
                }
            }
        }
    }

    /**
     * Entry point for running this tool on its own from the command line.
     */
    public static void main(String[] args)
    {
        UMToolCommon.executeTool(new ExportRealmXML(), args, false);
    }

    /**
     * Consumes the argument map, which is modified in place. It removes the two required keys
     * first. If nothing else is left, it takes the help path; otherwise addOptionalArguments
     * removes each option it accepts.
     */
    @Override
    public void initialise(Map<String, String> map, Logger logger) throws Exception
    {
        this.logger = logger;
        exportParameters = ImportExportParametersBuilder.createParametersBuilder();
        boolean displayhelp = false;
        // Snapshot taken before any removal, so the final debug line shows every argument as it
        // was supplied.
        String original = map.toString();
        // When a key is absent, remove returns null, and the value stays null.
        String rname = map.remove(RNAME);
        fileName = map.remove(FILE_NAME);

        // Example: with only rname and filename given, the map is empty here, no export section is
        // chosen, and the help text is printed.
        if(map.size() == 0)
        {
            displayhelp = true;
        }
        else
        {
            addOptionalArguments(map);
        }

        logger.info("Connecting to " + rname);
        // The session is opened before the help check, so a connection is attempted even when only
        // help is shown.
        session = UMToolCommon.createSession(rname);

        if(displayhelp)
        {
            StringBuilder sb = new StringBuilder();
            // getToolExamples never returns null, so the help text always lists both examples.
            if (getToolExamples() != null)
            {
                sb.append("Please choose which parts of the realm will be exported with some of the " +
                        "optional arguments\n");
                sb.append("Examples:\n");
                for (String example : getToolExamples())
                {
                    sb.append(example).append("\n");
                }
                sb.append("\n");
            }
            logger.info(sb.toString());
            // This exit code reports that no export section was chosen.
            UMToolCommon.exit(ErrorCodes.NotEnoughParametersSupplied);
        }

        // The node is built from the open session's attributes; execute exports through it, and
        // closeNode later closes it.
        node = UMToolCommon.createRealmNode(session.getAttributes());
        this.logger.fine("We have initialised " + getToolName() + " with: " + original);
    }

    /**
     * Releases the realm node first, through its cluster if it has one, and then the session.
     */
    @Override
    public void close() throws Exception
    {
        closeNode(node);
        nSessionFactory.close(session);
        logger.fine("We have now tidied up");
    }

    @Override
    public String getToolName()
    {
        return "ExportRealmXML";
    }

    @Override
    public String getToolDescription()
    {
        return getToolName() + " exports selected realm to an XML file";
    }

    @Override
    public String[] getToolExamples()
    {
        // These lines serve both the tool's usage text and the help path in initialise. The first
        // uses ALL alone, because ALL rejects any other option.
        String ex0 = getToolName() + " -" + RNAME + "=" + "nsp://localhost:9000" + " -" + FILE_NAME + "=test.xml" +
                " -" + ALL + "=true\n \t will export all the information\n";
        String ex1 = getToolName() + " -" + RNAME + "=" + "nsp://localhost:9000" + " -" + FILE_NAME + "=test.xml" +
                " -" + REALMS + "=true -" + REALMCFG + "=true -" + CHANNELS + "=true -" + QUEUES + "=true\n" +
                " \t will export information about realm set, realm configuration, channels and queues\n";
        return new String[]{ex0, ex1};
    }

    @Override
    public String getToolCategory()
    {
        return "11. Misc";
    }

    @Override
    public String[] getToolArgumentsRequired()
    {
        // initialise removes these two keys before addOptionalArguments runs, so that method never
        // sees them.
        return new String[]{RNAME, FILE_NAME};
    }

    @Override
    public String[] getToolArgumentsOptional()
    {
        // Each key listed here is handled in addOptionalArguments; a key not handled there would
        // be left in the map and cause the excess-argument exit.
        return new String[]{ALL, CLUSTER,
                REALMALL, REALMS, REALMCFG, REALMACLS,
                CHANNELSALL, CHANNELS, CHANNELACLS, CHANNELPROTOBUFS, CHANNELJOINS, DURABLES, JNDICONFIG,
                INTERFACESALL, INTERFACES, INTERFACEVIA, PLUGINS,
                QUEUESALL, QUEUES, QUEUEACLS, QUEUEPROTOBUFS};
    }

    /**
     * Maps a name typed in any letter case to its constant, for example ExportAll becomes
     * exportall; any other string is returned unchanged.
     */
    @Override
    public String getNormalisedParameter(String s)
    {
        if(s.equalsIgnoreCase(RNAME))
        {
            return RNAME;
        }
        else if(s.equalsIgnoreCase(FILE_NAME))
        {
            return FILE_NAME;
        }
        else if(s.equalsIgnoreCase(ALL))
        {
            return ALL;
        }
        else if(s.equalsIgnoreCase(CLUSTER))
        {
            return CLUSTER;
        }
        else if(s.equalsIgnoreCase(REALMALL))
        {
            return REALMALL;
        }
        else if(s.equalsIgnoreCase(REALMS))
        {
            return REALMS;
        }
        else if(s.equalsIgnoreCase(REALMCFG))
        {
            return REALMCFG;
        }
        else if(s.equalsIgnoreCase(REALMACLS))
        {
            return REALMACLS;
        }
        else if(s.equalsIgnoreCase(CHANNELSALL))
        {
            return CHANNELSALL;
        }
        else if(s.equalsIgnoreCase(CHANNELS))
        {
            return CHANNELS;
        }
        else if(s.equalsIgnoreCase(CHANNELACLS))
        {
            return CHANNELACLS;
        }
        else if(s.equalsIgnoreCase(CHANNELPROTOBUFS))
        {
            return CHANNELPROTOBUFS;
        }
        else if(s.equalsIgnoreCase(CHANNELJOINS))
        {
            return CHANNELJOINS;
        }
        else if(s.equalsIgnoreCase(DURABLES))
        {
            return DURABLES;
        }
        else if(s.equalsIgnoreCase(JNDICONFIG))
        {
            return JNDICONFIG;
        }
        else if(s.equalsIgnoreCase(INTERFACESALL))
        {
            return INTERFACESALL;
        }
        else if(s.equalsIgnoreCase(INTERFACES))
        {
            return INTERFACES;
        }
        else if(s.equalsIgnoreCase(INTERFACEVIA))
        {
            return INTERFACEVIA;
        }
        else if(s.equalsIgnoreCase(PLUGINS))
        {
            return PLUGINS;
        }
        else if(s.equalsIgnoreCase(QUEUESALL))
        {
            return QUEUESALL;
        }
        else if(s.equalsIgnoreCase(QUEUES))
        {
            return QUEUES;
        }
        else if(s.equalsIgnoreCase(QUEUEACLS))
        {
            return QUEUEACLS;
        }
        else if(s.equalsIgnoreCase(QUEUEPROTOBUFS))
        {
            return QUEUEPROTOBUFS;
        }
        else
        {
            return s;
        }
    }

    /**
     * Uses case-sensitive equals, so it expects names already normalised by
     * getNormalisedParameter; any other string gets the fallback text.
     */
    @Override
    public String getParameterDescription(String s)
    {
        if(s.equals(RNAME))
        {
            return "Connection URL to the realm you want to export";
        }
        else if(s.equals(FILE_NAME))
        {
            return "File name where the information will be exported";
        }
        else if(s.equals(ALL))
        {
            return "Export all information for the chosen realm";
        }
        else if(s.equals(CLUSTER))
        {
            return "Include Cluster information in export file";
        }
        else if(s.equals(REALMALL))
        {
            return "Export all information for realm including RealmSet, RealmConfiguration, " +
                    "RealmSchedulerSet and RealmACLS(RealmPermissionSet)";
        }
        else if(s.equals(REALMS))
        {
            return "Include RealmSet information in export file";
        }
        else if(s.equals(REALMCFG))
        {
            return "Include RealmConfiguration information in export file";
        }
        else if(s.equals(REALMACLS))
        {
            return "Include RealmACLS (RealmPermissionSet) information in export file";
        }
        else if(s.equals(CHANNELSALL))
        {
            return "Export all information for channels in the chosen realm including ChannelEntry, ChannelACLs" +
                    " (ChannelPermissionSet), ChannelJoins, DurableSet and JNDI Configuration";
        }
        else if(s.equals(CHANNELS))
        {
            return "Include ChannelEntry information in export file";
        }
        else if(s.equals(CHANNELACLS))
        {
            return "Include ChannelACLs (ChannelPermissionSet) information in export file";
        }
        else if(s.equals(CHANNELPROTOBUFS))
        {
            return "Include ChannelProtobufs information in export file";
        }
        else if(s.equals(CHANNELJOINS))
        {
            return "Include ChannelJoins information in export file";
        }
        else if(s.equals(DURABLES))
        {
            return "Include DurableSet information in export file";
        }
        else if(s.equals(JNDICONFIG))
        {
            return "Include JNDI Configuration information in export file";
        }
        else if(s.equals(INTERFACESALL))
        {
            return "Export all information for interfaces in the chosen realm including " +
                    "Interfaces, InterfaceVIA (ACLs) and Interface Plugins";
        }
        else if(s.equals(INTERFACES))
        {
            return "Include Interfaces information in export file";
        }
        else if(s.equals(INTERFACEVIA))
        {
            return "Include InterfaceVIA (ACLs) information in export file";
        }
        else if(s.equals(PLUGINS))
        {
            return "Include Interface Plugins information in export file";
        }
        else if(s.equals(QUEUESALL))
        {
            return "Export all information for interfaces in the chosen realm including QueueEntry and QueueACLs " +
                    "(QueuePermissionSet)";
        }
        else if(s.equals(QUEUES))
        {
            return "Include QueueEntry information in export file";
        }
        else if(s.equals(QUEUEACLS))
        {
            return "Include QueueACLs (QueuePermissionSet) information in export file";
        }
        else if(s.equals(QUEUEPROTOBUFS))
        {
            return "Include QueueProtobufs information in export file";
        }
        else
        {
            return "Unknown Parameter";
        }
    }

    /**
     * Turns flags into builder switches and removes each flag it accepts, so whatever is left at
     * the end counts as invalid. A flag counts only when Boolean.parseBoolean gives true, which
     * happens only for "true" in any letter case. Example: realms=true and channels=true switch on
     * the realm set and channel entries and leave the map empty, so the method returns normally.
     */
    private void addOptionalArguments(Map<String, String> arguments) throws nUMToolMustTerminateException
    {
        if( (arguments.containsKey(ALL)) && (Boolean.parseBoolean(arguments.get(ALL))) )
        {
            //Remove ALL keyword from arguments Map
            arguments.remove(ALL);
            // Any other key left counts here whatever its value, so exportall=true together with
            // queues=false also exits with code 32.
            if(arguments.size() != 0)
            {
                logger.severe("When -" + ALL + " parameter is specified no need to specify other export options !");
                UMToolCommon.exit(32);
            }

            // enableAll covers every section, so no other flag is read on this path.
            exportParameters.enableAll(); //enable all parameters
        }
        else
        {
            //Cluster
            if( (arguments.containsKey(CLUSTER)) && (Boolean.parseBoolean(arguments.get(CLUSTER))) )
            {
                //Remove keyword from arguments Map
                arguments.remove(CLUSTER);
                exportParameters.setClusterProcessing(true);
            }

            //Realm
            if( (arguments.containsKey(REALMALL)) && (Boolean.parseBoolean(arguments.get(REALMALL))) )
            {
                // The exclusion test checks only for presence, so realmall=true next to
                // realms=false is rejected too.
                if( (arguments.containsKey(REALMS))
                        || (arguments.containsKey(REALMCFG))
                        || (arguments.containsKey(REALMACLS)) )
                {
                    logger.severe("When -" + REALMALL + " parameter is specified no need to specify other" +
                            " realm options !");
                    UMToolCommon.exit(32);
                }
                else
                {
                    //Remove ALL keyword from arguments Map
                    arguments.remove(REALMALL);
                    // Each setter returns the builder, which lets the three switches be chained;
                    // this matches passing all three realm flags as true.
                    exportParameters.setRealmsProcessing(true).setRealmCfgProcessing(true).setRealmAclProcessing(true);
                }
            }
            else
            {
                //Realm Set
                if( (arguments.containsKey(REALMS)) && (Boolean.parseBoolean(arguments.get(REALMS))) )
                {
                    //Remove keyword from arguments Map
                    arguments.remove(REALMS);
                    exportParameters.setRealmsProcessing(true);
                }

                //Realm Configuration
                if( (arguments.containsKey(REALMCFG)) && (Boolean.parseBoolean(arguments.get(REALMCFG))) )
                {
                    //Remove keyword from arguments Map
                    arguments.remove(REALMCFG);
                    exportParameters.setRealmCfgProcessing(true);
                }

                //Realm Permission Set
                if( (arguments.containsKey(REALMACLS)) && (Boolean.parseBoolean(arguments.get(REALMACLS))) )
                {
                    //Remove keyword from arguments Map
                    arguments.remove(REALMACLS);
                    exportParameters.setRealmAclProcessing(true);
                }
            }

            //Channels
            if( (arguments.containsKey(CHANNELSALL)) && (Boolean.parseBoolean(arguments.get(CHANNELSALL))) )
            {
                // Same exclusion rule as the realm group, applied to all six channel options.
                if( (arguments.containsKey(CHANNELS))
                        || (arguments.containsKey(CHANNELACLS))
                        || (arguments.containsKey(CHANNELPROTOBUFS))
                        || (arguments.containsKey(CHANNELJOINS))
                        || (arguments.containsKey(DURABLES))
                        || (arguments.containsKey(JNDICONFIG)) )
                {
                    logger.severe("When -" + CHANNELSALL + " parameter is specified no need to specify other" +
                            " channel options !");
                    UMToolCommon.exit(32);
                }
                else
                {
                    //Remove ALL keyword from arguments Map
                    arguments.remove(CHANNELSALL);

                    exportParameters.setChannelsProcessing(true)
                            .setChannelAclsProcessing(true)
                            .setChannelProtobufsProcessing(true)
                            .setJoinsProcessing(true)
                            .setDurablesProcessing(true)
                            .setJndiProcessing(true);
                }
            }
            else
            {
                //Channel Entry
                if( (arguments.containsKey(CHANNELS)) && (Boolean.parseBoolean(arguments.get(CHANNELS))) )
                {
                    //Remove keyword from arguments Map
                    arguments.remove(CHANNELS);
                    exportParameters.setChannelsProcessing(true);
                }

                //Channel Permission Set
                if( (arguments.containsKey(CHANNELACLS)) && (Boolean.parseBoolean(arguments.get(CHANNELACLS))) )
                {
                    //Remove keyword from arguments Map
                    arguments.remove(CHANNELACLS);
                    exportParameters.setChannelAclsProcessing(true);
                }

                //Channel Protobufs
                if( (arguments.containsKey(CHANNELPROTOBUFS)) && (Boolean.parseBoolean(arguments.get(CHANNELPROTOBUFS))) )
                {
                    //Remove keyword from arguments Map
                    arguments.remove(CHANNELPROTOBUFS);
                    exportParameters.setChannelProtobufsProcessing(true);
                }

                //Channel Joins
                if( (arguments.containsKey(CHANNELJOINS)) && (Boolean.parseBoolean(arguments.get(CHANNELJOINS))) )
                {
                    //Remove keyword from arguments Map
                    arguments.remove(CHANNELJOINS);
                    exportParameters.setJoinsProcessing(true);
                }

                //Durables
                if( (arguments.containsKey(DURABLES)) && (Boolean.parseBoolean(arguments.get(DURABLES))) )
                {
                    //Remove keyword from arguments Map
                    arguments.remove(DURABLES);
                    exportParameters.setDurablesProcessing(true);
                }

                //JNDI Config
                if( (arguments.containsKey(JNDICONFIG)) && (Boolean.parseBoolean(arguments.get(JNDICONFIG))) )
                {
                    //Remove keyword from arguments Map
                    arguments.remove(JNDICONFIG);
                    exportParameters.setJndiProcessing(true);
                }
            }

            //Interfaces
            if( (arguments.containsKey(INTERFACESALL)) && (Boolean.parseBoolean(arguments.get(INTERFACESALL))) )
            {
                // Same exclusion rule, applied to the three interface options.
                if( (arguments.containsKey(INTERFACES))
                        || (arguments.containsKey(INTERFACEVIA))
                        ||(arguments.containsKey(PLUGINS)) )
                {
                    logger.severe("When -" + INTERFACESALL + " parameter is specified no need to specify other" +
                            " interface options !");
                    UMToolCommon.exit(32);
                }
                else
                {
                    //Remove ALL keyword from arguments Map
                    arguments.remove(INTERFACESALL);
                    exportParameters.setInterfacesProcessing(true)
                            .setViaProcessing(true)
                            .setPluginsProcessing(true);
                }
            }
            else
            {
                //Interfaces
                if( (arguments.containsKey(INTERFACES)) && (Boolean.parseBoolean(arguments.get(INTERFACES))) )
                {
                    //Remove keyword from arguments Map
                    arguments.remove(INTERFACES);
                    exportParameters.setInterfacesProcessing(true);
                }

                //Interface VIA - ACLs
                if( (arguments.containsKey(INTERFACEVIA)) && (Boolean.parseBoolean(arguments.get(INTERFACEVIA))) )
                {
                    //Remove keyword from arguments Map
                    arguments.remove(INTERFACEVIA);
                    exportParameters.setViaProcessing(true);
                }

                //Interface Plugins
                if( (arguments.containsKey(PLUGINS)) && (Boolean.parseBoolean(arguments.get(PLUGINS))) )
                {
                    //Remove keyword from arguments Map
                    arguments.remove(PLUGINS);
                    exportParameters.setPluginsProcessing(true);
                }
            }

            //Queues
            if( (arguments.containsKey(QUEUESALL)) && (Boolean.parseBoolean(arguments.get(QUEUESALL))) )
            {
                // Same exclusion rule, applied to the three queue options.
                if( (arguments.containsKey(QUEUES))
                        || (arguments.containsKey(QUEUEACLS))
                        || (arguments.containsKey(QUEUEPROTOBUFS)) )
                {
                    logger.severe("When -" + QUEUESALL + " parameter is specified no need to specify other" +
                            " interface options !");
                    UMToolCommon.exit(32);
                }
                else
                {
                    //Remove ALL keyword from arguments Map
                    arguments.remove(QUEUESALL);
                    exportParameters.setQueuesProcessing(true)
                            .setQueueAclsProcessing(true)
                            .setQueueProtobufsProcessing(true);
                }
            }
            else
            {
                //Queue Entry
                if( (arguments.containsKey(QUEUES)) && (Boolean.parseBoolean(arguments.get(QUEUES))) )
                {
                    //Remove keyword from arguments Map
                    arguments.remove(QUEUES);
                    exportParameters.setQueuesProcessing(true);
                }

                //Queue Permission Set
                if( (arguments.containsKey(QUEUEACLS)) && (Boolean.parseBoolean(arguments.get(QUEUEACLS))) )
                {
                    //Remove keyword from arguments Map
                    arguments.remove(QUEUEACLS);
                    exportParameters.setQueueAclsProcessing(true);
                }

                //Queue Protobufs
                if( (arguments.containsKey(QUEUEPROTOBUFS)) && (Boolean.parseBoolean(arguments.get(QUEUEPROTOBUFS))) )
                {
                    //Remove keyword from arguments Map
                    arguments.remove(QUEUEPROTOBUFS);
                    exportParameters.setQueueProtobufsProcessing(true);
                }
            }
        }

        //If there are still arguments inside map
        // ( which means that non valid argument was inserted )
        // TERMINATE
        if(arguments.size() != 0)
        {
            // Keys left here include unknown names and any flag, group flags among them, whose
            // value is not true. For example, channelsall=false is never removed and ends the tool
            // with this code.
            int errorcode = ErrorCodes.ExcessiveCommandLineArguments;
            logger.severe("Wrong number or type of arguments supplied");
            UMToolCommon.exit(errorcode);
        }
    }

    /**
     * Closes the node's cluster when the node reports one, and otherwise the node itself; a null
     * node is ignored.
     */
    private void closeNode(nRealmNode node)
    {
        if(node != null)
        {
            nClusterNode cluster = node.getCluster();
            if(cluster != null)
            {
                cluster.close();
            }
            else
            {
                node.close();
            }
        }
    }
}
