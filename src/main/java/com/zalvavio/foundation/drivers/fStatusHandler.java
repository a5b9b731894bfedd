package com.zalvavio.foundation.drivers;

import java.util.Hashtable;

/**
 * Answers status requests that arrive on an HTTP interface.
 */
public interface fStatusHandler
{
    /**
     * @param request the request's header fields (and its body) by name
     * @param driver the driver the request arrived on, to answer through
     * @throws Exception if the request cannot be answered
     */
    void processRequest(Hashtable<String, Object> request, fDriver driver) throws Exception;
}
