// Stand-in realm server (not the product's server): own code written from the tools' calls.
package com.zalvavio.nirvana.server;

import java.io.Serializable;
import java.util.LinkedHashSet;

/**
 * A data group: its settings and the groups nested in it.
 */
final class DataGroup implements Serializable
{
    private static final long serialVersionUID = 1L;

    final String name;
    /** Conflation: null for none, else 0 (drop) or 1 (merge) over confInterval ms. */
    final Integer confAction;
    final int confInterval;
    final boolean multicast;
    final boolean dropExpired;
    final int priority;
    final LinkedHashSet<String> children = new LinkedHashSet<>();

    DataGroup(String name, Integer confAction, int confInterval, boolean multicast, boolean dropExpired, int priority)
    {
        this.name = name;
        this.confAction = confAction;
        this.confInterval = confInterval;
        this.multicast = multicast;
        this.dropExpired = dropExpired;
        this.priority = priority;
    }
}
