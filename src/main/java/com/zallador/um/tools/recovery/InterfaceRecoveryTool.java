/*
 * Reads and writes a realm's adapter configuration file, kept under the RealmSpecific folder of a
 * data directory, for tools that change interfaces while the realm is offline. Both
 * loadAdaptersFile and saveAdaptersFile first check the realm lock. Both then use one layout: an
 * int version, an int count, then that many driver configs serialized through fStreamHelper.
 * Loaded entries are wrapped as nDriverStatus, so findInterface can pick one by name and
 * createDefaultInterfaceName can choose an unused name. Failures print an ErrorCodes description
 * and either pass the code to UMToolCommon.exit or throw nUMToolMustTerminateException.
 */
package com.zallador.um.tools.recovery;

import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fStreamHelper;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.io.fStreamFactory;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.nAdmin.nDriverStatus;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.nUMToolMustTerminateException;
import com.zallador.um.tools.utils.InterfacesCommon;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class InterfaceRecoveryTool
{
    /**
     * Argument keys for the realm data directory and the interface name;
     * ModifyInterfaceOfflineBase lists both as required and removes them from the argument map.
     */
    public static final String DIR_NAME = "dirname";
    public static final String INTERFACE = "interface";

    /**
     * Version written first by saveAdaptersFile; loadAdaptersFile only prints a warning when a
     * file carries another value, and still reads it.
     */
    protected static final int CURRENT_VERSION = -5;
    protected static final String ADAPTER_FILE = "adapters.nst";

    protected static List<nDriverStatus> loadAdaptersFile(String dirname, String adaptersFile) throws nUMToolMustTerminateException
    {
        // The path is the data directory plus RealmSpecific plus the file name, e.g. dirname
        // "data" and "adapters.nst" give data/RealmSpecific/adapters.nst where the separator is
        // "/".
        File file = new File(dirname + "/RealmSpecific" + File.separator + adaptersFile);
        // The lock check comes before any file access, so a locked realm is reported even when the
        // file is missing.
        checkRealmLock(dirname);
        if (!file.exists())
        {
            System.out.println("Adapters configuration file does not exist.");
            int exit = ErrorCodes.FileNotFound;
            System.out.println(ErrorCodes.getDescription(exit));
            UMToolCommon.exit(exit);
        }
        List<nDriverStatus> result = new ArrayList<nDriverStatus>();
        if (file.length() == 0)
        {
            // an empty file, as AddHealthMonitorPlugin creates it, holds no interfaces yet
            return result;
        }

        FileInputStream fis = null;
        fEventInputStream eis = null;
        try
        {
            fis = fFile.openFileInputStream(file);
            eis = fStreamFactory.createInputStream(fis);
            // Header order must match saveAdaptersFile: version first, then the number of entries
            // that follow.
            int fileVersion = eis.readInt();
            int count = eis.readInt();

            if (fileVersion != InterfaceRecoveryTool.CURRENT_VERSION)
            {
                System.out.println("Unsupported version of file, will attempt reading");
            }

            // Each entry is read in its own try, so any exception from one config, not only an
            // IOException, is printed and reported with code 45.
            for (int i = 0; i < count; i++)
            {
                try
                {
                    fDriverConfig config = fStreamHelper.read(eis);
                    result.add(new nDriverStatus(config));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    System.out.println("Failed to read one");
                    int exit = 45;
                    System.out.println(ErrorCodes.getDescription(exit));
                    UMToolCommon.exit(exit);
                }
            }

        }
        catch (IOException e)
        {
            e.printStackTrace();
            System.out.println("Failed to read adapters configuration file.");
            int exit = 45;
            System.out.println(ErrorCodes.getDescription(exit));
            UMToolCommon.exit(exit);
        }
        finally
        {
            // The wrapper stream is closed before the file stream, and an IOException from closing
            // the file stream is ignored.
            if (eis != null)
            {
                eis.close();
            }
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (IOException e)
                {
                    //Nothing
                }
            }
        }

        return result;
    }

    protected static void saveAdaptersFile(String dirname, String adaptersFile, List<nDriverStatus> drivers)
    throws nUMToolMustTerminateException
    {
        File file = new File(dirname + "/RealmSpecific" + File.separator + adaptersFile);
        checkRealmLock(dirname);
        // The old file is deleted before anything is written, so a write that fails after this
        // point leaves no earlier copy under this name.
        if (file.exists())
        {
            boolean result = file.delete();
            if (!result)
            {
                System.out.println("Failed to delete old file.");
                int exit = 45;
                System.out.println(ErrorCodes.getDescription(exit));
                UMToolCommon.exit(exit);
            }
        }

        FileOutputStream fos = null;
        fEventOutputStream eos = null;
        try
        {
            fos = fFile.openFileOutputStream(file);
            eos = new fEventOutputStream(fos);
            eos.writeInt(CURRENT_VERSION);

            // The count comes from drivers.size(), followed by one fStreamHelper record per entry
            // in list order, matching the read loop in loadAdaptersFile.
            eos.writeInt(drivers.size());

            for (nDriverStatus adaptor : drivers)
            {
                fStreamHelper.write(adaptor.getConfig(), eos);
            }
            eos.flush();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            System.out.println("Failed to write adapters configuration file.");
            int exit = 45;
            System.out.println(ErrorCodes.getDescription(exit));
            UMToolCommon.exit(exit);
        }
        finally
        {
            try
            {
                if (eos != null)
                {
                    eos.close();
                }
                if (fos != null)
                {
                    fos.close();
                }
            }
            catch (IOException e)
            {
                //Nothing
            }
        }
    }

    /**
     * Returns the first entry whose config name equals interfaceName exactly, with case counting.
     * With no match it prints the InterfaceNotFound description and throws rather than returning
     * null.
     */
    protected static nDriverStatus findInterface(List<nDriverStatus> interfaces, String interfaceName) throws nUMToolMustTerminateException
    {
        for(nDriverStatus ds : interfaces)
        {
            if (ds.getConfig().getName().equals(interfaceName))
            {
                return ds;
            }
        }
        int exit = ErrorCodes.InterfaceNotFound;
        System.out.println(ErrorCodes.getDescription(exit));
        throw new nUMToolMustTerminateException(exit);
    }

    /**
     * Guard shared by load and save: when the lock file reference that nConstants gives for
     * dirname exists, it prints RealmLockDetected and passes that code to UMToolCommon.exit.
     */
    private static void checkRealmLock(String dirname) throws nUMToolMustTerminateException
    {
        if(nConstants.getNewLockFileRef(dirname).exists())
        {
            int exit = ErrorCodes.RealmLockDetected;
            System.out.println(ErrorCodes.getDescription(exit));
            UMToolCommon.exit(exit);
        }
    }

    protected static void auditLogEntry(String dirname, String toolName, String message, int level, int type)
    {
        // A new AuditLoggingOfflineTools is built on each call, pointed at
        // RealmSpecific/NirvanaAudit under the data directory.
        AuditLoggingOfflineTools auditLogger = new AuditLoggingOfflineTools(dirname + "/RealmSpecific/NirvanaAudit");
        auditLogger.log(toolName, message, level, type);
    }

    /**
     * Creates an interface name based on the current interfaces and type
     * @param currentInterfaces the currently existing interfaces
     * @param ifaceType the type of the interface
     * @return the available name
     */
    protected String createDefaultInterfaceName(List<nDriverStatus> currentInterfaces,
            InterfacesCommon.InterfaceType ifaceType)
    {
        // Any type other than the four checked below leaves the prefix empty, so the names
        // produced are plain numbers such as "0".
        String defaultNamePrefix = "";
        
        if (ifaceType == InterfacesCommon.InterfaceType.SOCKET)
        {
            defaultNamePrefix = "nsp";
        }
        else if (ifaceType == InterfacesCommon.InterfaceType.SSL)
        {
            defaultNamePrefix = "nsps";
        }
        else if (ifaceType == InterfacesCommon.InterfaceType.HTTP)
        {
            defaultNamePrefix = "nhp";
        }
        else if (ifaceType == InterfacesCommon.InterfaceType.HTTPS)
        {
            defaultNamePrefix = "nhps";
        }

        // create a decent name for the new interface
        Set<String> existingNames = new HashSet<String>();
        // Collecting the names into a set makes each candidate check a single lookup instead of a
        // pass over the list.
        for (nDriverStatus ds : currentInterfaces)
        {
            existingNames.add(ds.getConfig().getName());
        }

        // Counts up from 0 until a name is unused, so gaps are filled first: with nhp0 and nhp2
        // present an HTTP interface gets nhp1, and with none present it gets nhp0.
        int i = 0;
        String newName = defaultNamePrefix + i;
        while (existingNames.contains(newName))
        {
            newName = defaultNamePrefix + ++i;
        }

        return newName;
    }
}
