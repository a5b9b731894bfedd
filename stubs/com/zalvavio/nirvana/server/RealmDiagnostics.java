// Stand-in realm server (not the product's server): own code written from the tools' calls.
package com.zalvavio.nirvana.server;

import com.zalvavio.nirvana.base.wire.ClientDetails;
import com.zalvavio.nirvana.base.wire.ClusterInfo;
import com.zalvavio.nirvana.base.wire.ClusterOps;
import com.zalvavio.nirvana.base.wire.ConnectionInfo;
import com.zalvavio.nirvana.base.wire.DiagOps;
import com.zalvavio.nirvana.base.wire.RealmStats;
import com.zalvavio.nirvana.base.wire.Reply;
import com.zalvavio.nirvana.base.wire.Request;
import com.zalvavio.nirvana.base.wire.StoreStatus;
import com.zalvavio.nirvana.client.nIllegalArgumentException;

import java.lang.management.BufferPoolMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The realm's statistics, connections and diagnostics, taken from the server process itself
 * (Runtime, the JVM's management beans, the realm's connections and stores).
 */
final class RealmDiagnostics
{
    private final Realm myRealm;
    private final Dispatcher myDispatcher;
    private final ExecutorService myWorkers;
    private final Map<ClientLink, ClientDetails> myClients = new ConcurrentHashMap<>();

    private RealmDiagnostics(Dispatcher dispatcher, Realm realm, ExecutorService workers)
    {
        myDispatcher = dispatcher;
        myRealm = realm;
        myWorkers = workers;
    }

    /** Registers the diagnostic operations; workers is the pool the realm's requests run on. */
    static void register(Dispatcher d, Realm realm, ExecutorService workers)
    {
        RealmDiagnostics diagnostics = new RealmDiagnostics(d, realm, workers);
        d.register(DiagOps.CLIENT_DETAILS, (link, a) -> {
            diagnostics.myClients.put(link, (ClientDetails) a[0]);
            link.onClose(() -> diagnostics.myClients.remove(link));
            return null;
        });
        d.register(DiagOps.STATS, (link, a) -> diagnostics.stats());
        d.register(DiagOps.CONNECTIONS, (link, a) -> diagnostics.connections());
        d.register(DiagOps.THREAD_DUMP, (link, a) -> threadDump());
        d.register(DiagOps.DIAGNOSTIC, (link, a) -> diagnostics.diagnostic(link, (Integer) a[0]));
    }

    private RealmStats stats()
    {
        RealmStats stats = new RealmStats();
        stats.currentConnections = myRealm.links().size();
        stats.totalConnections = myRealm.totalLinks.get();
        Runtime runtime = Runtime.getRuntime();
        stats.freeMemory = runtime.freeMemory();
        stats.totalMemory = runtime.totalMemory();
        stats.maxHeapMemory = runtime.maxMemory();
        stats.totalDirectMemory = maxDirectMemory();
        long usedDirect = 0;
        for (BufferPoolMXBean pool : ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class))
        {
            if (pool.getName().equals("direct"))
            {
                usedDirect = pool.getMemoryUsed();
            }
        }
        stats.freeDirectMemory = Math.max(0, stats.totalDirectMemory - usedDirect);
        stats.physicalMemory = -1;
        if (ManagementFactory.getOperatingSystemMXBean() instanceof com.sun.management.OperatingSystemMXBean)
        {
            stats.physicalMemory = ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getTotalMemorySize();
        }
        for (Store store : myRealm.stores())
        {
            stats.usedEventMemory += store.status(List.of()).memoryUsage;
        }
        List<RealmStats.Pool> pools = new ArrayList<>();
        if (myWorkers instanceof ThreadPoolExecutor)
        {
            ThreadPoolExecutor workers = (ThreadPoolExecutor) myWorkers;
            int size = workers.getPoolSize();
            int active = workers.getActiveCount();
            pools.add(new RealmStats.Pool("Realm worker", size - active, size, workers.getQueue().size(), workers.getTaskCount()));
            stats.queuedTasks += workers.getQueue().size();
            stats.vendedThreads += active;
            stats.tasksAdded += workers.getTaskCount();
        }
        stats.pools = pools.toArray(new RealmStats.Pool[0]);
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans())
        {
            stats.gcCount += Math.max(0, gc.getCollectionCount());
            stats.gcTimeMs += Math.max(0, gc.getCollectionTime());
        }
        return stats;
    }

    /** The JVM's direct memory limit: -XX:MaxDirectMemorySize, by default the heap's maximum. */
    private static long maxDirectMemory()
    {
        for (String argument : ManagementFactory.getRuntimeMXBean().getInputArguments())
        {
            if (argument.startsWith("-XX:MaxDirectMemorySize="))
            {
                String size = argument.substring(argument.indexOf('=') + 1).trim().toLowerCase();
                long unit = size.endsWith("k") ? 1L << 10 : size.endsWith("m") ? 1L << 20 : size.endsWith("g") ? 1L << 30 : 1;
                return Long.parseLong(unit == 1 ? size : size.substring(0, size.length() - 1)) * unit;
            }
        }
        return Runtime.getRuntime().maxMemory();
    }

    private ConnectionInfo[] connections()
    {
        List<ConnectionInfo> all = new ArrayList<>();
        for (ClientLink link : myRealm.links())
        {
            List<ConnectionInfo.Consumer> consumers = new ArrayList<>();
            for (Consumer c : link.consumers())
            {
                synchronized (c.store)
                {
                    if (c.isClosed)
                    {
                        continue;
                    }
                    // the client's listeners ask for every event there is; its reads ask for a few at a time
                    consumers.add(new ConnectionInfo.Consumer(c.id, c.store.name, c.store.queue, c.durable == null ? null : c.durable.name,
                            c.selector == null ? null : c.selector.text, c.window == Integer.MAX_VALUE, c.window, c.acked, c.rolledBack,
                            c.held(), c.lastRead));
                }
            }
            all.add(new ConnectionInfo(String.valueOf(link.id), myRealm.name, link.getSubject(), myClients.get(link),
                    consumers.toArray(new ConnectionInfo.Consumer[0])));
        }
        return all.toArray(new ConnectionInfo[0]);
    }

    private String diagnostic(ClientLink link, int code) throws Exception
    {
        switch (code)
        {
            case 5:
                return channels();
            case 6:
                return environment();
            case 7:
                return threads();
            case 8:
                return cluster(link);
            default:
                throw new nIllegalArgumentException("Unknown diagnostic request " + code + " (5 channels, 6 environment, 7 threads, 8 cluster)");
        }
    }

    private String channels()
    {
        StringBuilder text = new StringBuilder();
        text.append(String.format("%-40s %-7s %10s %10s %10s %6s %12s %12s%n", "Name", "Kind", "Events", "Published", "Consumed",
                "Conns", "Memory", "Disk"));
        for (Store store : myRealm.stores())
        {
            StoreStatus status = store.status(List.of());
            text.append(String.format("%-40s %-7s %10d %10d %10d %6d %12d %12d%n", store.name, store.queue ? "queue" : "channel",
                    status.events, status.totalPublished, status.totalConsumed, status.currentConnections, status.memoryUsage,
                    status.usedSpace));
            for (var durable : status.durables)
            {
                text.append(String.format("    durable %s (%s): %d outstanding, %d in flight, last acknowledged %d%n", durable.name,
                        durable.type, durable.outstanding, durable.inFlight, durable.lastEID));
            }
        }
        return text.toString();
    }

    /** key=value lines: the realm's own settings, then the server's system properties. */
    private String environment()
    {
        Map<String, String> values = new TreeMap<>();
        Properties properties = System.getProperties();
        for (String key : properties.stringPropertyNames())
        {
            values.put(key, properties.getProperty(key).replace("\n", "\\n").replace("\r", "\\r"));
        }
        StringBuilder text = new StringBuilder();
        text.append("REALM=").append(myRealm.name).append('\n');
        text.append("DATADIR=").append(myRealm.dataDir.getAbsolutePath()).append('\n');
        List<String> addresses = myRealm.self().getConnections();
        for (int i = 0; i < addresses.size(); i++)
        {
            text.append("ADAPTER_").append(i).append('=').append(addresses.get(i)).append('\n');
        }
        values.forEach((key, value) -> text.append(key).append('=').append(value).append('\n'));
        return text.toString();
    }

    private String threads()
    {
        StringBuilder text = new StringBuilder();
        RealmStats stats = stats();
        text.append(String.format("%-30s %6s %6s %7s %10s%n", "Pool", "Idle", "Size", "Queued", "Tasks"));
        for (RealmStats.Pool pool : stats.pools)
        {
            text.append(String.format("%-30s %6d %6d %7d %10d%n", pool.name, pool.idle, pool.size, pool.queued, pool.total));
        }
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        text.append(String.format("%nThreads: %d live (%d daemon), peak %d, %d started%n", threads.getThreadCount(),
                threads.getDaemonThreadCount(), threads.getPeakThreadCount(), threads.getTotalStartedThreadCount()));
        Map<Thread.State, Integer> states = new TreeMap<>();
        TreeSet<String> lines = new TreeSet<>();
        for (ThreadInfo info : threads.getThreadInfo(threads.getAllThreadIds()))
        {
            if (info == null)
            {
                continue;
            }
            states.merge(info.getThreadState(), 1, Integer::sum);
            long cpu = threads.isThreadCpuTimeSupported() ? threads.getThreadCpuTime(info.getThreadId()) : -1;
            lines.add(String.format("%-50s %-13s cpu %d ms", info.getThreadName(), info.getThreadState(), cpu < 0 ? -1 : cpu / 1000000));
        }
        states.forEach((state, count) -> text.append("  ").append(state).append(": ").append(count).append('\n'));
        text.append('\n');
        lines.forEach(line -> text.append(line).append('\n'));
        return text.toString();
    }

    private String cluster(ClientLink link)
    {
        Reply reply = myDispatcher.dispatch(link, new Request(0, ClusterOps.CLUSTER_GET, new Object[0]));
        if (reply.error != null)
        {
            return "Cluster state of " + myRealm.name + " not known: " + reply.error.getMessage();
        }
        ClusterInfo cluster = (ClusterInfo) reply.value;
        if (cluster == null)
        {
            return "Realm " + myRealm.name + " is not a member of a cluster";
        }
        StringBuilder text = new StringBuilder("Realm " + myRealm.name + " is a member of cluster " + cluster.name + "\n");
        for (ClusterInfo.Member member : cluster.members)
        {
            text.append("  ").append(member.name).append(' ').append(member.rname)
                    .append(member.site == null ? "" : " site " + member.site + (member.prime ? " (prime)" : "")).append('\n');
        }
        return text.toString();
    }

    /** Every thread of the process with its state, full stack and the locks it holds or waits for. */
    static String threadDump()
    {
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        StringBuilder text = new StringBuilder("Full thread dump " + System.getProperty("java.vm.name") + " ("
                + System.getProperty("java.vm.version") + "):\n");
        for (ThreadInfo info : threads.dumpAllThreads(threads.isObjectMonitorUsageSupported(), threads.isSynchronizerUsageSupported()))
        {
            text.append('\n').append('"').append(info.getThreadName()).append("\" #").append(info.getThreadId())
                    .append(info.isDaemon() ? " daemon" : "").append(" prio=").append(info.getPriority()).append('\n');
            text.append("   java.lang.Thread.State: ").append(info.getThreadState()).append('\n');
            StackTraceElement[] stack = info.getStackTrace();
            for (int i = 0; i < stack.length; i++)
            {
                text.append("\tat ").append(stack[i]).append('\n');
                if (i == 0 && info.getLockInfo() != null)
                {
                    text.append("\t- ").append(info.getThreadState() == Thread.State.BLOCKED ? "waiting to lock " : "parking to wait for ")
                            .append(info.getLockInfo()).append(info.getLockOwnerName() == null ? "" : " owned by \"" + info.getLockOwnerName() + "\"")
                            .append('\n');
                }
                for (MonitorInfo monitor : info.getLockedMonitors())
                {
                    if (monitor.getLockedStackDepth() == i)
                    {
                        text.append("\t- locked ").append(monitor).append('\n');
                    }
                }
            }
            LockInfo[] synchronizers = info.getLockedSynchronizers();
            if (synchronizers.length > 0)
            {
                text.append("\n   Locked ownable synchronizers:\n");
                for (LockInfo lock : synchronizers)
                {
                    text.append("\t- ").append(lock).append('\n');
                }
            }
        }
        return text.toString();
    }
}
