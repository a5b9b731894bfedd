/*
 * Shared flow for tools that edit one interface of an offline realm. initialise splits the data
 * directory and interface name from the argument map. execute then loads the adapter file, saves a
 * timestamped backup, finds the interface, lets the subclass apply its settings, writes an audit
 * entry and saves the file. Subclasses supply setOptionalArguments and the tool's descriptive
 * methods.
 */
package com.zallador.um.tools.recovery;

import com.zalvavio.nirvana.nAdmin.nDriverStatus;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.nUMToolMustTerminateException;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public abstract class ModifyInterfaceOfflineBase extends InterfaceRecoveryTool implements UMToolInterface
{
    public static final String ADAPTER = "adapter";
    public static final String PORT = "port";
    public static final String AUTOSTART = "autostart";

    private String dirName;
    private String interfaceName;
    private Map<String, String> optArgs;
    protected Logger logger;

    @Override
    public void execute() throws Exception
    {
        List<nDriverStatus> interfaces = loadAdaptersFile(dirName,  ADAPTER_FILE);
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        // The backup name is the adapter file name, a fixed suffix and the current local time in
        // yyyy-MM-dd-HH-mm-ss form, so runs in different seconds get separate backups.
        String backupFile = ADAPTER_FILE + "_BACKUP_BEFORE_MODIFICATION_" + dateFormat.format(new Date());
        // The backup is written before findInterface, so it exists even when the named interface
        // is absent.
        saveAdaptersFile(dirName, backupFile, interfaces);
        nDriverStatus interfaceToModify = findInterface(interfaces, interfaceName);
        setOptionalArguments(interfaceToModify, optArgs);
        // The audit text uses interfaceToModify.toString() after the settings are applied but
        // before the file is saved.
        auditLogEntry(dirName, getToolName(), "Interface modified into " + ADAPTER_FILE + " -> " + interfaceToModify.toString(), 2, 2);

        saveAdaptersFile(dirName, ADAPTER_FILE, interfaces);
        logger.fine(getToolName() + " has now executed");
    }

    @Override
    public void initialise(Map<String, String> configuration, Logger log) throws Exception
    {
        // Captured before the removals below, so the log line shows every argument that was
        // passed.
        String passedArguments = configuration.toString();
        // remove takes the two required values out of the caller's map, so that same map, holding
        // only the remaining entries, becomes the optional arguments.
        this.dirName = configuration.remove(DIR_NAME);
        this.interfaceName = configuration.remove(INTERFACE);
        this.optArgs = configuration;
        this.logger = log;
        this.logger.fine("We have initialised " + getToolName() + " with: " + passedArguments);
    }

    @Override
    public void close() throws Exception
    {
        //nothing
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

    /**
     * Does the actual modification of the interface
     *
     * @param interfaceToModify the interface that we will be modifying
     * @param opt the arguments that we should be setting to the interface
     * @throws nUMToolMustTerminateException if the tool has produced a fatal statement
     */
    protected abstract void setOptionalArguments(nDriverStatus interfaceToModify, Map<String, String> opt)
        throws nUMToolMustTerminateException;

}
