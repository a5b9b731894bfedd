package com.zalvavio.foundation.base;

import com.zalvavio.foundation.fConstants;

import java.util.concurrent.atomic.AtomicReference;

/**
 * <p>
 * fThreadMethodAccessLogger is designed to detect multiple threads calling the
 * same object. It allows creation of logger objects to detect such conflicts
 * and is useful for thread debugging
 * <p>
 */
public class fThreadMethodAccessLogger {

    private final AtomicReference<Exception> closed;
    private final ThreadLocal<Exception> threadExceptionHolder;
    private final AtomicReference<Exception> currentActiveThreadException;

    /**
     * Default constructor
     */
    public fThreadMethodAccessLogger() {
        closed = new AtomicReference<>();
        threadExceptionHolder = new ThreadLocal<Exception>();
        currentActiveThreadException = new AtomicReference<>();
    }

    /**
     * logs a public API access if this or any other thread is currently active
     * also logs if the object has been marked as closed
     */
    public void beginAccess() {
        Exception e = new Exception("Initial Access");
        threadExceptionHolder.set(e);

        // Check if any other thread is currently actively using this
        // zalvavio.foundation object
        Exception first = currentActiveThreadException.getAndSet(e);
        if (first != null) {
            // multiple thread access detected
            first.printStackTrace(System.err);
            Exception second = new Exception("MultiThreaded access detected");
            second.printStackTrace(System.err);

            fConstants.logger.log(first);
            fConstants.logger.log(second);
        }
        // check if the object was previously closed
        if (closed.get() != null) {
            Exception close = new Exception("Access requested on a closed Object");

            fConstants.logger.log(closed.get());
            fConstants.logger.log(close);
        }
    }

    /**
     * Mark the zalvavio.foundation object as finished with by the current thread
     */
    public void completeAccess() {
        currentActiveThreadException.compareAndSet(threadExceptionHolder.get(), null);
        threadExceptionHolder.remove();
    }

    /**
     * Mark the zalvavio.foundation object as closed. Only the first call
     * succeeds; all later calls are logged as duplicate closes
     */
    public void close() {
        if (closed.compareAndSet(null, new Exception("Closed Object")) == false) {
            fConstants.logger.log("Closed called on already closed object!");
            fConstants.logger.log(closed.get());
            fConstants.logger.log(new Exception("Duplicate close"));
        }
    }
}
