// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

/**
 * Receives the events of an asynchronous subscription or queue reader, one call per event, on
 * the subscription's delivery thread.
 */
public interface nEventListener
{
    void go(nConsumeEvent event);
}
