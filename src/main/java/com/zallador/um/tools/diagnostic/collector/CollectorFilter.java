package com.zallador.um.tools.diagnostic.collector;

/**
 * Filter interface used by diagnostic collector while running the collectors.
 */
public interface CollectorFilter {

    /**
     * Returns true if the specified collector is to be run
     *
     * @param collector the collector to decide for
     * @return true if the specified collector should be accepted, false for skipping the collector
     */
    boolean accept(Collector collector);
}
