package com.zallador.um.tools.diagnostic.collector;

/**
 * Object representing mode of collection of archive content.
 */
public enum ExecutionMode {

    /**
     * The support tool is run against a running instance of the server.
     */
    live,

    /**
     * Server instance are not running.
     */
    offline
}
