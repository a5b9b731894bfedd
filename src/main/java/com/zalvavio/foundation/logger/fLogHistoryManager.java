package com.zalvavio.foundation.logger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Decides what becomes of a log file when fFixedLogStream rolls it. This plain manager (LOGMANAGER
 * OLDMANAGER, code "0") keeps only the last rolled file, as "&lt;file&gt;.old".
 */
public class fLogHistoryManager
{
    /**
     * Moves the closed log file out of the way so that a new one can be opened under its name.
     */
    void archive(File logFile) throws IOException
    {
        Files.move(logFile.toPath(), historyFile(logFile).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * @return where the rolled file is kept
     */
    File historyFile(File logFile)
    {
        return new File(logFile.getPath() + ".old");
    }
}
