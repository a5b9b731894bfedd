// Stand-in wire format between the realm admin API and the stand-in realm server (own code).
package com.zalvavio.nirvana.base.wire;

import java.io.Serializable;

/**
 * The realm server process's figures at one moment: connections, memory, threads, garbage collection.
 */
public final class RealmStats implements Serializable
{
    private static final long serialVersionUID = 1L;

    public long currentConnections;
    public long totalConnections;
    /** Heap (bytes): free and total of what the JVM has taken, the most it may take. */
    public long freeMemory;
    public long totalMemory;
    public long maxHeapMemory;
    /** Direct memory (bytes): the most the JVM may use, and what of it is not in use. */
    public long totalDirectMemory;
    public long freeDirectMemory;
    /** The machine's memory (bytes), -1 when unknown. */
    public long physicalMemory;
    /** Bytes of events the stores hold in memory. */
    public long usedEventMemory;
    /** Tasks waiting in the pools' queues, threads busy with a task, tasks ever given to the pools. */
    public long queuedTasks;
    public long vendedThreads;
    public long tasksAdded;
    public long gcCount;
    public long gcTimeMs;
    public Pool[] pools;

    /** One of the server's thread pools. */
    public static final class Pool implements Serializable
    {
        private static final long serialVersionUID = 1L;

        public final String name;
        public final int idle;
        public final int size;
        public final int queued;
        public final long total;

        public Pool(String name, int idle, int size, int queued, long total)
        {
            this.name = name;
            this.idle = idle;
            this.size = size;
            this.queued = queued;
            this.total = total;
        }
    }
}
