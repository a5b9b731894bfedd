/*
 * Copies every file whose name ends in ".conf" from the instance's bin directory under the install
 * directory into the archive, in both offline and live runs. collect builds the directory path
 * from the install directory, a fixed subpath and the context's name. If the directory is missing,
 * or holds no matching file, it logs at INFO and returns without error. Otherwise it archives each
 * match under the same relative path, and only an IOException from archiving becomes a
 * CollectorException.
 */
package com.zallador.um.tools.diagnostic.collector.collectors.offline;

import com.zallador.um.tools.diagnostic.collector.Archiver;
import com.zallador.um.tools.diagnostic.collector.CollectorException;
import com.zallador.um.tools.diagnostic.collector.CollectorInfo;
import com.zallador.um.tools.diagnostic.collector.ExecutionMode;
import com.zallador.um.tools.diagnostic.collector.RealmServerInstanceContext;
import com.zallador.um.tools.diagnostic.collector.collectors.AbstractRealmServerInstanceCollector;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

@CollectorInfo(supportedModes = {ExecutionMode.offline, ExecutionMode.live})
public class AdminToolsConfCollector extends AbstractRealmServerInstanceCollector {


    @Override
    public String getName() {
        return "admintoolsconf";
    }

    @Override
    public String getDescription() {
        return "Collects config files from java\\instance\\bin.";
    }

    @Override
    public void collect(RealmServerInstanceContext context, Archiver archiver) throws CollectorException {
        // The parts are joined with the platform separator, so for a context named "umserver" on
        // Unix the path ends in "java/umserver/bin".
        String adminToolConfDir = context.getInstallDir() + File.separator + "UniversalMessaging" + File.separator + "java" + File.separator + context.getName() + File.separator + "bin";
        List<File> adminToolFiles = new ArrayList<File>();

        File adminTool = new File(adminToolConfDir);
        if (!adminTool.exists()) {
            context.getLogger().log(Level.INFO, "Directory does not exist: " + adminToolConfDir);
            return; //No bin directory found
        }
        File[] fileList = adminTool.listFiles();
        // Only direct children are checked, with a case-sensitive suffix match, so subdirectories
        // are not searched and a name such as "x.CONF" is skipped.
        for (File file : fileList) {
            if (file.getName().endsWith(".conf")) {
                adminToolFiles.add(file);
            }
        }
        if (adminToolFiles.size() == 0) {
            context.getLogger().log(Level.INFO, "Configuration files does not exist in directory: " + adminToolConfDir);
            return; //No .conf file found
        }
        try {
            // The entry path repeats the source path relative to the install directory, so the
            // archived files keep the same layout as on disk.
            String destFile = "UniversalMessaging" + File.separator + "java" + File.separator + context.getName() + File.separator + "bin";
            for (File file : adminToolFiles) {
                archiver.archive(file, destFile);
            }
        } catch (IOException ex) {
            throw new CollectorException("Failed to package Admin_Tools_Common.conf", ex);
        }
    }
}
