// Stand-in realm server (not the product's server): own code written from the tools' calls.
package com.zalvavio.nirvana.server;

import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nJoinInformation;
import com.zalvavio.nirvana.client.nStorePermission;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * What the realm remembers of a store across restarts: attributes, kind, id, permission entries,
 * durables, outgoing joins and the joins remote realms made into it.
 */
final class StoreDef implements Serializable
{
    private static final long serialVersionUID = 1L;

    final nChannelAttributes attributes;
    final boolean queue;
    final long id;
    final ArrayList<nStorePermission> permissions;
    final ArrayList<Durable> durables = new ArrayList<>();
    final ArrayList<Join> joins = new ArrayList<>();
    final ArrayList<nJoinInformation> remoteIncoming = new ArrayList<>();

    StoreDef(nChannelAttributes attributes, boolean queue, long id, ArrayList<nStorePermission> permissions)
    {
        this.attributes = attributes;
        this.queue = queue;
        this.id = id;
        this.permissions = permissions;
    }
}
