package com.zallador.um.io;

import com.zalvavio.foundation.logger.fLogListener;
import com.zalvavio.foundation.logger.fLoggerUtils;
import com.zalvavio.foundation.logger.fLogging;
import com.zalvavio.foundation.logger.fLoggingFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.LinkedList;

/**
 * Redirects the output of the package's foundation logger to the
 * {@link #log(String)} and {@link #log(Throwable)} methods to allow 
 * consumers to dictate how the logging output behaves.  Custom listeners can 
 * be registered with the {@link #addLogListener(LogListener)} method.
 *
 */
public class Logger {
  private final static Logger logger = new Logger();

  static {
    final fLogging base = fLoggingFactory.getLogger(Logger.class.getPackage()
        .getName());
    final PrintStream logStream = new PrintStream(new EmptyOutputStream(), true);
    fLoggerUtils.redirectLogger(base, logStream);
    base.addLogListener(new InternalLogger());
  }
  
  /**
   * Returns the default Logger instance.
   * @return the Logger instance
   */
  public static  Logger getLogger() {
    return logger;
  }
  
  /**
   * Adds a new LogListener to the set of listeners that are used to log output.
   * @param listener the listener to add to the set
   */
  public void addLogListener(final LogListener listener) {
    synchronized (this.listeners) {
      this.listeners.add(listener);
    }
  }
  
  /**
   * Removes a LogListener from the set of listeners that are used to log output.
   * @param listener the listener to remove
   * @return true if the listener was found and removed
   */
  public boolean delLogListener(final LogListener listener) {
    synchronized (this.listeners) {
      return this.listeners.remove(listener);
    }
  }
  
  /**
   * Logs the string to the set of registered listeners.  If no listeners are
   * registered, uses System.out.println to do so.
   * @param message the message to log
   */
  public void log(final String message) {
    if (this.listeners.size() != 0) {
      synchronized (this.listeners) {
        for (final LogListener listener : this.listeners) {
          listener.log(message);
        }
      }
    } else {
      System.out.println(message);
    }
  }

  /**
   * Logs the throwable to the set of registered listeners.  If no listeners are
   * registered, uses the System out PrintStream to log the stack trace.
   * @param throwable the throwable to log
   */
  public void log(final Throwable throwable) {
    if (this.listeners.size() != 0) {
      synchronized (this.listeners) {
        for (final LogListener listener : this.listeners) {
          listener.log(throwable);
        }
      }
    } else {
      throwable.printStackTrace(System.out);
    }
  }

  private final LinkedList<LogListener> listeners;
  
  private static final class EmptyOutputStream extends OutputStream {
    @Override
    public void write(final int b) throws IOException {
      // Discards all output
    }
  }

  private static final class InternalLogger implements fLogListener {
    @Override
    public void report(final String message) {
      logger.log(message);
    }

    @Override
    public void report(final int level, final String message) {
      logger.log(message);
    }
  }

  private Logger() {
    this.listeners = new LinkedList<LogListener>();
  }
}
