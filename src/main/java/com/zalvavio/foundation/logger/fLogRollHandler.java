package com.zalvavio.foundation.logger;

import java.util.List;

/**
 * Lets fFixedLogStream gather the roll listeners' lines (one list per listener) when it rolls a
 * file, and have the logger write them into the file being closed or the one just opened.
 */
public interface fLogRollHandler
{
    List<List<String>> collectLogClosing();

    List<List<String>> collectLogOpening();

    void writeToLog(List<List<String>> logMsgs);
}
