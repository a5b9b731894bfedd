// Stand-in realm server (not the product's server): own code written from the tools' calls.
package com.zalvavio.nirvana.server;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.io.fStreamFactory;
import com.zalvavio.nirvana.base.wire.ClusterInfo;
import com.zalvavio.nirvana.base.wire.ClusterOps;
import com.zalvavio.nirvana.base.wire.Ops;
import com.zalvavio.nirvana.base.wire.RealmConnection;
import com.zalvavio.nirvana.client.nBaseClientException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The cluster this realm belongs to, kept in RealmSpecific/cluster.nst in the format
 * ModifyPrimeFlagOffline reads and writes: the cluster name, a member count, then per member
 * nClusterMember's external form (name, rname, has-site flag, site name when it has one, prime flag).
 * Every member keeps the whole cluster; the admin API updates them all together. Also the realm's
 * zone (zone.state) and the forgetting of remote realms. While the realm is in a cluster, the
 * stores and durables made or deleted on it are made or deleted on the other members too.
 */
final class RealmCluster
{
    static final String CLUSTER_FILE = "cluster.nst";
    /** The name of the realm's zone (UTF-8), absent when it is in none. */
    static final String ZONE_FILE = "zone.state";
    /** The remote clusters linked to this realm's (serialised map of name to ClusterInfo). */
    static final String REMOTE_FILE = "remoteclusters.state";
    /** The changes every member of a cluster makes alike. */
    private static final String[] REPLICATED = {Ops.STORE_CREATE, Ops.STORE_DELETE, Ops.DURABLE_ADD, Ops.DURABLE_DELETE};

    private final File myFile;

    private RealmCluster(Realm realm)
    {
        myFile = new File(new File(realm.dataDir, "RealmSpecific"), CLUSTER_FILE);
    }

    static void register(Dispatcher d, Realm realm)
    {
        RealmCluster cluster = new RealmCluster(realm);
        d.register(ClusterOps.CLUSTER_GET, (link, a) -> cluster.load());
        d.register(ClusterOps.CLUSTER_SET, (link, a) -> {
            cluster.save((ClusterInfo) a[0]);
            return null;
        });
        File remote = new File(new File(realm.dataDir, "RealmSpecific"), REMOTE_FILE);
        d.register(ClusterOps.REMOTE_CLUSTERS_GET, (link, a) -> {
            if (!remote.exists())
            {
                return new TreeMap<String, ClusterInfo>();
            }
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(remote)))
            {
                return in.readObject();
            }
        });
        d.register(ClusterOps.REMOTE_CLUSTERS_SET, (link, a) -> {
            Files.createDirectories(remote.getParentFile().toPath());
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(remote)))
            {
                out.writeObject(a[0]);
            }
            return null;
        });
        File zone = new File(realm.dataDir, ZONE_FILE);
        d.register(ClusterOps.ZONE_GET, (link, a) -> zone.exists() ? Files.readString(zone.toPath(), StandardCharsets.UTF_8) : null);
        d.register(ClusterOps.ZONE_SET, (link, a) -> {
            if (a[0] == null)
            {
                Files.deleteIfExists(zone.toPath());
            }
            else
            {
                Files.writeString(zone.toPath(), (String) a[0], StandardCharsets.UTF_8);
            }
            return null;
        });
        d.register(ClusterOps.REALM_DELETE, (link, a) -> {
            realm.removeRealm((String) a[0]);
            return null;
        });
        d.register(Ops.CLUSTERED, (link, a) -> cluster.load() != null);
        Map<String, Dispatcher.Handler> local = new HashMap<>();
        for (String op : REPLICATED)
        {
            Dispatcher.Handler handler = d.handler(op);
            local.put(op, handler);
            d.replace(op, (link, a) -> {
                Object result = handler.handle(link, a);
                cluster.forward(realm, link, op, a);
                return result;
            });
        }
        d.register(ClusterOps.CLUSTER_APPLY, (link, a) -> local.get((String) a[0]).handle(link, (Object[]) a[1]));
    }

    /** Makes the change op made here on the cluster's other members, as the same subject. */
    private void forward(Realm realm, ClientLink link, String op, Object[] args) throws IOException
    {
        ClusterInfo info = load();
        if (info == null)
        {
            return;
        }
        for (ClusterInfo.Member member : info.members)
        {
            if (member.name.equals(realm.name))
            {
                continue;
            }
            try
            {
                RealmConnection peer = RealmConnection.open(List.of(member.rname));
                try
                {
                    peer.call(Ops.SESSION_OPEN, 0, link.getSubject());
                    peer.call(ClusterOps.CLUSTER_APPLY, 0, op, args);
                }
                finally
                {
                    peer.close();
                }
            }
            catch (nBaseClientException e)
            {
                System.err.println("Realm: cluster member " + member.name + " did not take " + op + ": " + e.getMessage());
            }
        }
    }

    /** The cluster as the file has it now (it may have been edited offline), or null. */
    private synchronized ClusterInfo load() throws IOException
    {
        if (!myFile.exists())
        {
            return null;
        }
        try (FileInputStream file = new FileInputStream(myFile))
        {
            fEventInputStream in = fStreamFactory.createInputStream(file);
            ClusterInfo info = new ClusterInfo(in.readString());
            int count = in.readInt();
            for (int i = 0; i < count; i++)
            {
                ClusterInfo.Member member = new ClusterInfo.Member(in.readString(), in.readString());
                member.site = in.readBoolean() ? in.readString() : null;
                member.prime = in.readBoolean();
                info.members.add(member);
            }
            return info;
        }
    }

    private synchronized void save(ClusterInfo info) throws IOException
    {
        if (info == null)
        {
            Files.deleteIfExists(myFile.toPath());
            return;
        }
        Files.createDirectories(myFile.getParentFile().toPath());
        File temp = new File(myFile.getPath() + ".tmp");
        try (FileOutputStream file = new FileOutputStream(temp))
        {
            fEventOutputStream out = new fEventOutputStream(file);
            out.writeString(info.name);
            out.writeInt(info.members.size());
            for (ClusterInfo.Member member : info.members)
            {
                out.writeString(member.name);
                out.writeString(member.rname);
                out.writeBoolean(member.site != null);
                if (member.site != null)
                {
                    out.writeString(member.site);
                }
                out.writeBoolean(member.prime);
            }
            out.flush();
        }
        Files.move(temp.toPath(), myFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
