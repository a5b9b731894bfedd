package com.zalvavio.foundation.logger;

import java.util.List;

/**
 * Supplies the lines written at the start of each new log file and at the end of each file that is
 * closed or rolled.
 */
public interface fLogRollListener
{
    List<String> logFileOpening();

    List<String> logFileClosing();
}
