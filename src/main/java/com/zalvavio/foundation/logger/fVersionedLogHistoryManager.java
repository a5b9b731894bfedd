package com.zalvavio.foundation.logger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Keeps the last fLogger.sRolledLogFileDepth rolled files (LogFileDepth property) as numbered
 * versions, "&lt;file&gt;.1" the newest (LOGMANAGER NUMBERMANAGER, code "2"). On each roll the versions
 * move up by one and the one beyond the depth is deleted; with a depth below 1 nothing is kept.
 */
public class fVersionedLogHistoryManager extends fLogHistoryManager
{
    @Override
    void archive(File logFile) throws IOException
    {
        int depth = fLogger.sRolledLogFileDepth;
        if (depth < 1)
        {
            Files.deleteIfExists(logFile.toPath());
            return;
        }
        String name = logFile.getPath();
        Files.deleteIfExists(Paths.get(name + "." + depth));
        for (int i = depth - 1; i >= 1; i--)
        {
            Path version = Paths.get(name + "." + i);
            if (Files.exists(version))
            {
                Files.move(version, Paths.get(name + "." + (i + 1)));
            }
        }
        Files.move(logFile.toPath(), Paths.get(name + ".1"));
    }
}
