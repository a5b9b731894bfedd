package com.zallador.um.modules.log;

/**
 * A log listener interface. Any class that implements this will be able to receive log messages. These messages
 * are reported by the Foundation API logger. Any errors that 
 * your application need to deal with will be delivered via this mechanism so you should use this to determine when 
 * something has gone wrong.
 *
 */
public interface LogListener
{
    /**
     * This will only be received when an error occurs, the normal logging will be received via the 
     * {@link #log(String)} method.
     * @param aThrowable The actual throwable that has been exeperienced
     */
    public void log(Throwable aThrowable);
    /**
     * This is a log message which contains some text about what has happened.
     * @param aLogMsg any logged messages
     */
    public void log(String aLogMsg);
}
