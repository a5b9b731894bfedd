/*
 * Archives an instance's UM server log and its rotated copies under the "data" archive entry, in
 * offline and live modes, and can keep only the files modified within a requested duration.
 * collect takes the log path from the LOGFILE system property, or defaults to nirvana.log in the
 * data directory, then lists every file in that directory whose name starts with the log's name,
 * filtering by age when a duration is set. The duration string is copied from the context into the
 * static logsDuration field, which getDurationinMillis reads, so collect must set the field before
 * calling the helper.
 */
package com.zallador.um.tools.diagnostic.collector.collectors.offline;

import com.zallador.um.tools.diagnostic.collector.Archiver;
import com.zallador.um.tools.diagnostic.collector.CollectorException;
import com.zallador.um.tools.diagnostic.collector.CollectorInfo;
import com.zallador.um.tools.diagnostic.collector.ExecutionMode;
import com.zallador.um.tools.diagnostic.collector.RealmServerInstanceContext;
import com.zallador.um.tools.diagnostic.collector.collectors.AbstractRealmServerInstanceCollector;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@CollectorInfo(supportedModes = {ExecutionMode.offline, ExecutionMode.live})
public class UMLogsCollector extends AbstractRealmServerInstanceCollector {

    // The field is shared by all instances of the class; each collect call overwrites it with the
    // current context's value, and null means no age filter applies.
    public static String logsDuration = null;

    public UMLogsCollector() {
    }

    public String getName() {
        return "logs";
    }

    public String getDescription() {
        return "Collects logs of an UM server instance.";
    }

    public void collect(final RealmServerInstanceContext context, final Archiver archiver) throws CollectorException {
        logsDuration = context.getLogsDuration();
        final File umLogFile;
        String umLogPath = context.getSystemProperty("LOGFILE");
        if (umLogPath != null) {
            File tempFile = new File(umLogPath);
            // A relative LOGFILE is resolved against the bin directory, not the working directory,
            // and the resolved path is logged.
            if (!tempFile.isAbsolute()) {
                tempFile = new File(context.getBinDir(), umLogPath);
                context.getLogger().info(String.format("LOGFILE property contains relative path %s.  Collect um log " +
                        "from file %s", umLogPath, tempFile.getAbsolutePath()));
            }
            umLogFile = tempFile;
        } else {
            umLogFile = new File(context.getDataDir(), "nirvana.log");
        }
        final File umLogDir = umLogFile.getParentFile();
        final File[] umLogFiles = umLogDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.startsWith(umLogFile.getName());
            }
        });
        // A null listing means the directory is missing or cannot be read, whereas an empty array
        // simply archives nothing.
        if (umLogFiles == null) {
            throw new CollectorException(String.format("Cannot package UM log files for instance %s. " +
                    "Failed to read directory: %s", context.getName(), umLogDir.getAbsolutePath()));
        }
        try {
            Long time = 0L;
            if (logsDuration != null) {
                // A format error here is a CollectorException, which the IOException catch does
                // not intercept, so it leaves collect unchanged before any file is archived.
                time = getDurationinMillis();
            }
            for (File logFile : umLogFiles) {
                if (!logFile.exists()) {
                    context.getLogger().warning("Log file does not exist: " + logFile);
                } else if (logsDuration != null) {
                    // A file is kept when it was modified at or after the cutoff, so a file
                    // modified exactly at the cutoff instant is included.
                    if (logFile.lastModified() >= time) {
                        archiver.archive(logFile, context.getArchiveEntryName("data"));
                    }
                } else {
                    archiver.archive(logFile, context.getArchiveEntryName("data"));
                }
            }
        } catch (IOException e) {
            throw new CollectorException("Failed to package UM log files for instance: " + context.getName(), e);
        }
    }

    // Returns the cutoff timestamp in epoch milliseconds, which is the current time minus the
    // requested duration, not the duration itself. Only the first "<digits>d" and the first
    // "<digits>h" token are read, in either letter case, and any other text is ignored. For "2d5h"
    // the method gets 2 days and 5 hours, which is 53 hours, and subtracts 190,800,000 ms from the
    // current time. A string with neither token, or with both values zero, is rejected. "1d30h" is
    // also rejected because hours must be 0-23 once days are given, while "30h" on its own is
    // accepted.
    private Long getDurationinMillis() throws CollectorException{
        int days = 0;
        int hours = 0;
        Pattern pd = Pattern.compile("\\d+(d|D)");
        Pattern ph = Pattern.compile("\\d+(h|H)");
        Matcher md = pd.matcher(logsDuration);
        Matcher mh = ph.matcher(logsDuration);
        if (md.find()) {
            String token = md.group();
            days = Integer.parseInt(token.substring(0, token.length() - 1));
        }
        if (mh.find()) {
            String token = mh.group();
            hours = Integer.parseInt(token.substring(0, token.length() - 1));
        }
        if (days !=0 && hours >= 24) {
            throw new CollectorException("Invalid time format. Hours should be in the range 0-23 if number of days is specified.");
        }
        if (days == 0 && hours == 0) {
                throw new CollectorException("Both days and hours cannot be 0.");
        }
        long currentTimeMillis = System.currentTimeMillis();
        Long durationMillis = TimeUnit.HOURS.toMillis(hours + (days * 24));
        return currentTimeMillis - durationMillis;
    }
}
