// Stand-in for the realm admin API: own code written from the tools' calls, not the product's.
package com.zalvavio.nirvana.nAdminAPI;

/**
 * Told of connections as they come and go: given to nRealmNode.addConnectionListener (the
 * realm's connections) or nLeafNode.addListener (the consumers of a channel or queue). add is
 * called first for each connection there already is.
 */
public interface nConnectionListener
{
    void add(nConnectionDetails details);

    void del(nConnectionDetails details);
}
