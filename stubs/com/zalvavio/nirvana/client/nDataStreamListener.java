// Stand-in for the realm client API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.client;

/**
 * Receives the events written to the realm's data groups, for a session created as a data
 * stream (nSessionFactory.create with a listener).
 */
public interface nDataStreamListener
{
    void onMessage(nConsumeEvent event);
}
