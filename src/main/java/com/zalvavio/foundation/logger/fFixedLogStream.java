package com.zalvavio.foundation.logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The file an fLogger writes to, kept to a fixed size: once it reaches fLogger.sDefaultLogSize bytes
 * (LOGSIZE property) at the end of a line, or when rollFile is called, the roll listeners' closing
 * lines are written, the file is handed to the fLogHistoryManager, a new file is opened under the
 * same name and the listeners' opening lines start it. An existing file is appended to when the
 * stream is created.
 */
public class fFixedLogStream extends OutputStream
{
    private final File myFile;
    private final fLogger myLogger;
    private final fLogRollHandler myRollHandler;
    private volatile fLogHistoryManager myHistoryManager;
    private OutputStream myOut;
    private long mySize;
    private boolean isRolling;

    public fFixedLogStream(String fileName, fLogHistoryManager historyManager, fLogger logger, fLogRollHandler rollHandler)
        throws IOException
    {
        myFile = new File(fileName);
        myHistoryManager = historyManager;
        myLogger = logger;
        myRollHandler = rollHandler;
        open(true);
    }

    public void setLogHistoryManager(fLogHistoryManager historyManager)
    {
        myHistoryManager = historyManager;
    }

    /**
     * Rolls the file now. This runs under the logger's lock, the lock every reported line is
     * written under, so no line is split between the old and the new file.
     */
    public void rollFile()
    {
        synchronized (myLogger)
        {
            // The closing and opening lines are written through the logger, so they come back into
            // write() while this roll is still in progress; they must not start another roll.
            if (isRolling) return;
            isRolling = true;
            try
            {
                myRollHandler.writeToLog(myRollHandler.collectLogClosing());
                myOut.close();
                try
                {
                    myHistoryManager.archive(myFile);
                }
                catch (IOException ex)
                {
                    // The file could not be kept; it is emptied below rather than left to grow.
                    ex.printStackTrace();
                }
                open(false);
                myRollHandler.writeToLog(myRollHandler.collectLogOpening());
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
            finally
            {
                isRolling = false;
            }
        }
    }

    @Override
    public void write(int b) throws IOException
    {
        myOut.write(b);
        mySize++;
        if (b == '\n') checkSize();
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        myOut.write(b, off, len);
        mySize += len;
        if (len > 0 && b[off + len - 1] == '\n') checkSize();
    }

    @Override
    public void flush() throws IOException
    {
        myOut.flush();
    }

    @Override
    public void close() throws IOException
    {
        myOut.close();
    }

    private void checkSize()
    {
        // Only a thread reporting a line holds the logger's lock here; other writers (such as the
        // blank lines fLogger prints when closing) leave the roll to the next line, so the lock
        // order logger then stream is never reversed.
        if (mySize >= fLogger.sDefaultLogSize && !isRolling && Thread.holdsLock(myLogger))
        {
            rollFile();
        }
    }

    private void open(boolean append) throws IOException
    {
        myOut = new FileOutputStream(myFile, append);
        mySize = append ? myFile.length() : 0;
    }
}
