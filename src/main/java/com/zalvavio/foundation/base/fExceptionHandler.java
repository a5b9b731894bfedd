package com.zalvavio.foundation.base;

/**
 * Implemented by objects that want to be told of the exception that ended an underlying resource,
 * for example the exception that closed an HTTP session.
 */
public interface fExceptionHandler {

    /**
     * @param t the exception that caused the failure
     */
    void setException(Throwable t);
}
