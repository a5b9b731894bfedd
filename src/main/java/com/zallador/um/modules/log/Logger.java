package com.zallador.um.modules.log;

import com.zalvavio.foundation.logger.fLogListener;
import com.zalvavio.foundation.logger.fLoggerUtils;
import com.zalvavio.foundation.logger.fLogging;
import com.zalvavio.foundation.logger.fLoggingFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * This is a generic Logger that is-shared by the Persistence API.
 * 
 * Only one instance of this is ever used by a single application. It is static and only one instance is used. This 
 * is so that all instances of Storage and other components can be shared across the code base.
 * 
 * You can specify multiple log listeners. Each listener is notified in the order it was added.
 * If no logger have been specified messages are written to System.out.println. This includes the log messages from 
 * the Foundation API.
 * 
 * @see LogListener 
 */
public class Logger
{
    private static final Logger ourInstance = new Logger();
    private final LinkedList<LogListener> myListeners = new LinkedList<LogListener>();
    static
    {
        fLogging rootLogger = fLoggingFactory.getLogger(Logger.class.getPackage().getName());
        fLoggerUtils.redirectLogger(rootLogger, new PrintStream(new EmptyOutputStream(),true));
        rootLogger.addLogListener(new InternalLogger());
    }
    
    /**
     * Get the root logger.
     * @return the logger
     */
    public static Logger getLogger()
    {
        return ourInstance;
    }
    /**
     * Add a log listener to this class. More than one listener can be specified to a Logger. Each listener will 
     * reported to, in the order they were added. If no log listeners have been
     * specified messages will be reported to System.out.println
     * @param aLogListener the log listener to add
     */
    public void addLogListener(LogListener aLogListener)
    {
        synchronized (myListeners)
        {
            myListeners.add(aLogListener);
        }
    }
    /**
     * Remove a log listener from this class. If no entries exist in this list nothing happens.
     * @param aLogListener The log listener to remove
     * @return true if its successful.
     */
    public boolean delLogListener(LogListener aLogListener)
    {
        synchronized (myListeners)
        {
            return myListeners.remove(aLogListener);
        }
    }
    public void log(String aString)
    {
        if (myListeners.size() != 0)
        {
            synchronized (myListeners)
            {
                Iterator<LogListener> t = myListeners.iterator();
                while (t.hasNext())
                {
                    t.next().log(aString);
                }
            }
        }
        else
        {
            System.out.println(aString);
        }
    }

    public void log(Throwable aThrowable)
    {
        if (myListeners.size() != 0)
        {
            synchronized (myListeners)
            {
                Iterator<LogListener> t = myListeners.iterator();
                while (t.hasNext())
                {
                    t.next().log(aThrowable);
                }
            }
        }
        else
        {
            aThrowable.printStackTrace(System.out);
        }
    }
    
    private final static class InternalLogger implements fLogListener
    {

        public void report(String aString)
        {
            ourInstance.log(aString);
        }

        public void report(int aInt, String aString)
        {
            ourInstance.log(aString);
        }
        
    }
    
    private final static class EmptyOutputStream extends OutputStream
    {

        public void write(int b) throws IOException
        {
        }
        
    }

    private Logger()
    {
        super();
    }
}
