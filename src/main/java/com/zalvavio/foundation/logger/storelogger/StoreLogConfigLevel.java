package com.zalvavio.foundation.logger.storelogger;

/**
 * Levels of store event tracing: OFF, INFO (index and consumer changes worth noting) and TRACE
 * (every event added, delivered or removed).
 */
public enum StoreLogConfigLevel
{
    OFF, INFO, TRACE
}
