package com.zalvavio.foundation.logger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Keeps every rolled log file, named after the time it was rolled: "&lt;file&gt;_2024-05-01_13-45-07"
 * (LOGMANAGER DATEMANAGER, code "1"). A second roll within the same second gets "_1", "_2"... added.
 */
public class fDatedLogHistoryManager extends fLogHistoryManager
{
    @Override
    File historyFile(File logFile)
    {
        String base = logFile.getPath() + "_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
        File file = new File(base);
        for (int i = 1; file.exists(); i++)
        {
            file = new File(base + "_" + i);
        }
        return file;
    }
}
