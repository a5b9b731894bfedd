/*
 * Formats java.util.logging records as the localized, parameter-filled message followed by the
 * platform line separator, and appends the full stack trace when the record carries a throwable.
 */
package com.zallador.um.tools;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class CustomLogger extends Formatter
{
    @Override
    public String format(LogRecord record)
    {

        StringBuilder sb = new StringBuilder();
        sb.append(formatMessage(record)).append(System.getProperty("line.separator"));

        Throwable t = record.getThrown();
        if (null != t)
        {
            sb.append("Throwable occurred: ");
            PrintWriter pw = null;
            try
            {
                // The trace is printed into an in-memory StringWriter so it can be appended to the
                // same string. Any failure while closing the writer is ignored so that formatting
                // still returns.
                StringWriter sw = new StringWriter();
                pw = new PrintWriter(sw);
                t.printStackTrace(pw);
                sb.append(sw.toString());
            }
            finally
            {
                if (null != pw)
                {
                    try
                    {
                        pw.close();
                    }
                    catch (Exception ex)
                    {
                    }
                }
            }
        }
        return sb.toString();
    }
}
