package com.zalvavio.foundation.drivers.handlers;

import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fServerDriver;

/**
 * Receives the connections a server driver accepts, once each has logged in.
 */
public interface fAcceptHandler
{
    /**
     * @param driver the newly connected and authenticated driver
     * @param server the server driver that accepted it
     */
    void accept(fDriver driver, fServerDriver server);
}
